/*
 * Assigns a fixed integer id to each string, plural and drawable key, and keeps name arrays so
 * that any id can be turned back into its key name. Each id is a file-private base plus an offset.
 * That offset is also the position of the same name in the matching array, so the constants and
 * the arrays must change together. String ids start at SID_BASE, plural ids at PID_BASE, and
 * drawable ids (also reused by the mipmap constants) at DID_BASE, with the bases 0x10000 apart.
 * New string keys go at the end of both lists, not in sorted place, so the ids already handed out
 * never move.
 */
package com.velnovel.app

/**
 * Start of the string id range, 2130771968 in decimal. The base is private to this file, so other
 * files only ever see the finished sums. For example, R.string.error_http__d is SID_BASE + 243,
 * which is 0x7F0100F3, or 2130772211.
 */
private const val SID_BASE = 0x7F010000
/**
 * Start of the plural id range, exactly 0x10000 above SID_BASE. String offsets must therefore stay
 * below 65536, or a string id would equal a plural id. With 1112 strings in use, 64424 slots
 * remain before that happens.
 */
private const val PID_BASE = 0x7F020000
/**
 * Start of the drawable id range, a further 0x10000 up, 2130903040 in decimal. Adding the small
 * offsets used here cannot overflow Int: Int.MAX_VALUE is 2147483647, which leaves 16580607 of
 * headroom above this base.
 */
private const val DID_BASE = 0x7F030000

/**
 * The members of the nested objects are const val, so Kotlin inlines each value into every caller
 * at compile time. Changing or renumbering a constant therefore takes effect only where callers
 * are recompiled, and reading R.string.x by itself does not initialise R. The three name arrays
 * are ordinary vals and are built when R is first initialised.
 */
object R {

    // id = SID_BASE + index in stringNames (sortiert)
    object string {
        /**
         * Offset 0, so this id equals SID_BASE itself, 0x7F010000, the smallest string id. It
         * opens the 15 a11y_ keys at offsets 0 to 14. These sort ahead of about_ because the digit
         * '1' (0x31) comes before 'b' (0x62) in plain character order, and that order decides
         * every position up to offset 1094.
         */
        const val a11y_backspace: Int = SID_BASE + 0
        const val a11y_clear_logs: Int = SID_BASE + 1
        const val a11y_collapsed: Int = SID_BASE + 2
        const val a11y_decrease: Int = SID_BASE + 3
        const val a11y_enter_code: Int = SID_BASE + 4
        const val a11y_expanded: Int = SID_BASE + 5
        const val a11y_hint_cancel: Int = SID_BASE + 6
        const val a11y_hint_connect: Int = SID_BASE + 7
        const val a11y_hint_disconnect: Int = SID_BASE + 8
        const val a11y_hint_force_disconnect: Int = SID_BASE + 9
        const val a11y_increase: Int = SID_BASE + 10
        const val a11y_more: Int = SID_BASE + 11
        const val a11y_move_down: Int = SID_BASE + 12
        const val a11y_move_up: Int = SID_BASE + 13
        /**
         * Offset 14, 0x7F01000E, the last a11y_ key in the sorted block. a11y_question would sort
         * right after it at offset 15. Putting it there would move every entry from about_build
         * (15) through x_settings_label (1110) up by one, 1096 ids in all, so it sits at offset
         * 1111 instead.
         */
        const val a11y_pin_digits: Int = SID_BASE + 14
        /**
         * about_ keys fill offsets 15 to 35, which is 21 entries from 0x7F01000F to 0x7F010023.
         * about_developer (17) comes before about_developer_name (18) because a name that is a
         * prefix of another sorts first.
         */
        const val about_build: Int = SID_BASE + 15
        const val about_description: Int = SID_BASE + 16
        const val about_developer: Int = SID_BASE + 17
        const val about_developer_name: Int = SID_BASE + 18
        const val about_device_id: Int = SID_BASE + 19
        const val about_github: Int = SID_BASE + 20
        const val about_hwid_copied: Int = SID_BASE + 21
        const val about_made_with: Int = SID_BASE + 22
        const val about_privacy: Int = SID_BASE + 23
        const val about_protocols: Int = SID_BASE + 24
        const val about_rate_app: Int = SID_BASE + 25
        const val about_reset_confirm: Int = SID_BASE + 26
        const val about_reset_done: Int = SID_BASE + 27
        const val about_reset_message: Int = SID_BASE + 28
        const val about_reset_settings: Int = SID_BASE + 29
        const val about_share_app: Int = SID_BASE + 30
        const val about_telegram: Int = SID_BASE + 31
        const val about_title: Int = SID_BASE + 32
        const val about_version: Int = SID_BASE + 33
        const val about_website: Int = SID_BASE + 34
        const val about_xray_core: Int = SID_BASE + 35
        /**
         * alert_ keys fill offsets 36 to 49, 14 entries. Their ids run from 0x7F010024 to
         * 0x7F010031, and each position in stringNames must hold the same name in this order.
         */
        const val alert_add: Int = SID_BASE + 36
        const val alert_cancel: Int = SID_BASE + 37
        const val alert_close: Int = SID_BASE + 38
        const val alert_copied: Int = SID_BASE + 39
        const val alert_delete: Int = SID_BASE + 40
        const val alert_done: Int = SID_BASE + 41
        const val alert_error: Int = SID_BASE + 42
        const val alert_invalid_config: Int = SID_BASE + 43
        const val alert_no_server: Int = SID_BASE + 44
        const val alert_ok: Int = SID_BASE + 45
        const val alert_remove: Int = SID_BASE + 46
        const val alert_save: Int = SID_BASE + 47
        const val alert_select_first: Int = SID_BASE + 48
        const val alert_vpn_error: Int = SID_BASE + 49
        /**
         * apns_ keys fill offsets 50 to 59, ten entries. apns_status (54) comes before
         * apns_status_blocked (55), apns_status_desc (56) and apns_status_direct (57) under the
         * shorter-prefix-first rule.
         */
        const val apns_auto: Int = SID_BASE + 50
        const val apns_auto_sub: Int = SID_BASE + 51
        const val apns_direct: Int = SID_BASE + 52
        const val apns_direct_sub: Int = SID_BASE + 53
        const val apns_status: Int = SID_BASE + 54
        const val apns_status_blocked: Int = SID_BASE + 55
        const val apns_status_desc: Int = SID_BASE + 56
        const val apns_status_direct: Int = SID_BASE + 57
        const val apns_via_vpn: Int = SID_BASE + 58
        const val apns_via_vpn_sub: Int = SID_BASE + 59
        /**
         * Offset 60, 0x7F01003C. app_name and app_title (61) come before apps_kind_hint (62)
         * because '_' (0x5F) sorts below 's' (0x73). Any re-sort must use plain character order
         * like this, not an order that skips separators.
         */
        const val app_name: Int = SID_BASE + 60
        const val app_title: Int = SID_BASE + 61
        /**
         * Offset 62. apps_mode, now at 1095, would sort just after this key, at offset 63. It was
         * put at the end so that auto_connect_always and everything after it kept their ids.
         */
        const val apps_kind_hint: Int = SID_BASE + 62
        /**
         * auto_connect_ keys fill offsets 63 to 66, with auto_connect_off (65) ahead of
         * auto_connect_wifi_only (66) by letter. These four sort ahead of auto_server_ because 'c'
         * comes before 's'.
         */
        const val auto_connect_always: Int = SID_BASE + 63
        const val auto_connect_cellular_only: Int = SID_BASE + 64
        const val auto_connect_off: Int = SID_BASE + 65
        const val auto_connect_wifi_only: Int = SID_BASE + 66
        /**
         * auto_server_ keys fill offsets 67 to 78, 12 entries starting at 0x7F010043. They come
         * before autoconnect_type_ (79 to 81) because "auto_" has '_' (0x5F) where "autoc" has 'c'
         * (0x63), and '_' is lower.
         */
        const val auto_server_cancel: Int = SID_BASE + 67
        const val auto_server_confirm_title: Int = SID_BASE + 68
        const val auto_server_connect: Int = SID_BASE + 69
        const val auto_server_connect_question: Int = SID_BASE + 70
        const val auto_server_dont_ask: Int = SID_BASE + 71
        const val auto_server_found: Int = SID_BASE + 72
        const val auto_server_help: Int = SID_BASE + 73
        const val auto_server_not_found: Int = SID_BASE + 74
        const val auto_server_scanning: Int = SID_BASE + 75
        const val auto_server_searching: Int = SID_BASE + 76
        const val auto_server_title: Int = SID_BASE + 77
        const val auto_server_toggle: Int = SID_BASE + 78
        /**
         * autoconnect_type_ keys fill offsets 79 to 81. The three suffixes last, lowest and random
         * are in plain letter order, not in any order of meaning.
         */
        const val autoconnect_type_last: Int = SID_BASE + 79
        const val autoconnect_type_lowest: Int = SID_BASE + 80
        const val autoconnect_type_random: Int = SID_BASE + 81
        /**
         * Offsets 82 to 84 hold cat_ keys, and offsets 85 to 87 hold common_ keys. Both groups are
         * small, so sorting slips are easy to spot here: each name at position n in stringNames
         * must be the one declared with SID_BASE + n.
         */
        const val cat_network_desc: Int = SID_BASE + 82
        const val cat_push_desc: Int = SID_BASE + 83
        const val cat_routing_desc: Int = SID_BASE + 84
        const val common_back: Int = SID_BASE + 85
        const val common_cancel: Int = SID_BASE + 86
        const val common_save: Int = SID_BASE + 87
        /**
         * decoy_ keys fill offsets 88 to 132, 45 entries from 0x7F010058 to 0x7F010084. Inside the
         * decoy_c_ run, decoy_c_title (92) comes before decoy_c_tokyo (93) because "ti" sorts
         * below "to". The title key is placed by its letters, not by its role.
         */
        const val decoy_c_dubai: Int = SID_BASE + 88
        const val decoy_c_london: Int = SID_BASE + 89
        const val decoy_c_moscow: Int = SID_BASE + 90
        const val decoy_c_ny: Int = SID_BASE + 91
        const val decoy_c_title: Int = SID_BASE + 92
        const val decoy_c_tokyo: Int = SID_BASE + 93
        /**
         * Offset 94. decoy_calc_error comes after all the decoy_c_ keys because at the sixth
         * character "decoy_c_" has '_' (0x5F) and "decoy_ca" has 'a' (0x61). The underscore wins.
         */
        const val decoy_calc_error: Int = SID_BASE + 94
        const val decoy_cancel: Int = SID_BASE + 95
        const val decoy_f_budget: Int = SID_BASE + 96
        const val decoy_f_contract: Int = SID_BASE + 97
        const val decoy_f_documents: Int = SID_BASE + 98
        const val decoy_f_downloads: Int = SID_BASE + 99
        const val decoy_f_items: Int = SID_BASE + 100
        const val decoy_f_kb: Int = SID_BASE + 101
        const val decoy_f_mb: Int = SID_BASE + 102
        const val decoy_f_notes: Int = SID_BASE + 103
        const val decoy_f_title: Int = SID_BASE + 104
        /**
         * Offsets 105 to 112 pair decoy_nN_b with decoy_nN_t for N from 1 to 4. Within each pair,
         * b sorts before t.
         */
        const val decoy_n1_b: Int = SID_BASE + 105
        const val decoy_n1_t: Int = SID_BASE + 106
        const val decoy_n2_b: Int = SID_BASE + 107
        const val decoy_n2_t: Int = SID_BASE + 108
        const val decoy_n3_b: Int = SID_BASE + 109
        const val decoy_n3_t: Int = SID_BASE + 110
        const val decoy_n4_b: Int = SID_BASE + 111
        const val decoy_n4_t: Int = SID_BASE + 112
        const val decoy_new_note: Int = SID_BASE + 113
        const val decoy_pin_title: Int = SID_BASE + 114
        /**
         * Offsets 115 to 120. The digits '1' to '5' (0x31 to 0x35) put decoy_r_1 through decoy_r_5
         * ahead of decoy_r_title, and decoy_t_1 to decoy_t_title (122 to 127) follow the same
         * pattern.
         */
        const val decoy_r_1: Int = SID_BASE + 115
        const val decoy_r_2: Int = SID_BASE + 116
        const val decoy_r_3: Int = SID_BASE + 117
        const val decoy_r_4: Int = SID_BASE + 118
        const val decoy_r_5: Int = SID_BASE + 119
        const val decoy_r_title: Int = SID_BASE + 120
        const val decoy_secret_hint: Int = SID_BASE + 121
        const val decoy_t_1: Int = SID_BASE + 122
        const val decoy_t_2: Int = SID_BASE + 123
        const val decoy_t_3: Int = SID_BASE + 124
        const val decoy_t_4: Int = SID_BASE + 125
        const val decoy_t_5: Int = SID_BASE + 126
        const val decoy_t_title: Int = SID_BASE + 127
        const val decoy_title: Int = SID_BASE + 128
        const val decoy_w_city: Int = SID_BASE + 129
        const val decoy_w_cond: Int = SID_BASE + 130
        const val decoy_w_hilo: Int = SID_BASE + 131
        const val decoy_w_now: Int = SID_BASE + 132
        /**
         * desc_ keys fill offsets 133 to 192, 60 entries from 0x7F010085 to 0x7F0100C0. They are
         * one of the largest prefix groups, so inserting a key in sorted place anywhere here would
         * shift at least the 920 ids from offset 192 upward.
         */
        const val desc_accent: Int = SID_BASE + 133
        const val desc_adaptive_dpi: Int = SID_BASE + 134
        const val desc_advanced: Int = SID_BASE + 135
        const val desc_apns_mode: Int = SID_BASE + 136
        const val desc_app_autostart: Int = SID_BASE + 137
        const val desc_auto_connect: Int = SID_BASE + 138
        const val desc_auto_connect_mode: Int = SID_BASE + 139
        const val desc_auto_fix: Int = SID_BASE + 140
        const val desc_auto_reconnect: Int = SID_BASE + 141
        const val desc_bypass_lan: Int = SID_BASE + 142
        const val desc_connect_timeout: Int = SID_BASE + 143
        const val desc_direct_probes: Int = SID_BASE + 144
        const val desc_dns: Int = SID_BASE + 145
        /**
         * Offsets 145 and 146. desc_dns comes before desc_dns_from_json because it is a prefix of
         * it. The shorter name always takes the lower offset.
         */
        const val desc_dns_from_json: Int = SID_BASE + 146
        const val desc_exclude_countries: Int = SID_BASE + 147
        const val desc_excluded_routes: Int = SID_BASE + 148
        const val desc_fingerprint: Int = SID_BASE + 149
        /**
         * Offsets 150 to 155. desc_frag_packets and desc_frag_profile come before desc_fragment
         * because "desc_frag_" has '_' where "desc_fragm" has 'm', and '_' is lower.
         */
        const val desc_frag_packets: Int = SID_BASE + 150
        const val desc_frag_profile: Int = SID_BASE + 151
        const val desc_fragment: Int = SID_BASE + 152
        const val desc_fragment_interval: Int = SID_BASE + 153
        const val desc_fragment_length: Int = SID_BASE + 154
        const val desc_fragment_maxsplit: Int = SID_BASE + 155
        const val desc_group_by_country: Int = SID_BASE + 156
        const val desc_group_mode: Int = SID_BASE + 157
        const val desc_home_region: Int = SID_BASE + 158
        const val desc_ipv6: Int = SID_BASE + 159
        const val desc_keep_alive: Int = SID_BASE + 160
        const val desc_kill_switch: Int = SID_BASE + 161
        const val desc_language: Int = SID_BASE + 162
        const val desc_log_level: Int = SID_BASE + 163
        const val desc_mode: Int = SID_BASE + 164
        const val desc_mtu: Int = SID_BASE + 165
        const val desc_mux: Int = SID_BASE + 166
        const val desc_mux_concurrency: Int = SID_BASE + 167
        const val desc_mux_quic: Int = SID_BASE + 168
        const val desc_mux_xudp: Int = SID_BASE + 169
        const val desc_noises: Int = SID_BASE + 170
        const val desc_noises_delay: Int = SID_BASE + 171
        const val desc_noises_value: Int = SID_BASE + 172
        const val desc_obfuscation: Int = SID_BASE + 173
        const val desc_ping_display: Int = SID_BASE + 174
        const val desc_ping_method: Int = SID_BASE + 175
        const val desc_ping_on_open: Int = SID_BASE + 176
        const val desc_ping_timeout: Int = SID_BASE + 177
        const val desc_ping_url: Int = SID_BASE + 178
        const val desc_power_save: Int = SID_BASE + 179
        const val desc_routing_mode: Int = SID_BASE + 180
        const val desc_sidebar_hide: Int = SID_BASE + 181
        const val desc_skip_dead: Int = SID_BASE + 182
        const val desc_sniffing: Int = SID_BASE + 183
        const val desc_sniffing_route: Int = SID_BASE + 184
        const val desc_sort_order: Int = SID_BASE + 185
        const val desc_stealth: Int = SID_BASE + 186
        const val desc_sub_auto_all: Int = SID_BASE + 187
        const val desc_sub_timeout: Int = SID_BASE + 188
        const val desc_sub_update_open: Int = SID_BASE + 189
        const val desc_theme: Int = SID_BASE + 190
        const val desc_verify_conn: Int = SID_BASE + 191
        const val desc_warp: Int = SID_BASE + 192
        /**
         * desktop_ keys fill offsets 193 to 199, seven entries. They come after desc_ because
         * "desk" sorts above "desc" ('k' after 'c').
         */
        const val desktop_copied: Int = SID_BASE + 193
        const val desktop_helper_failed: Int = SID_BASE + 194
        const val desktop_helper_install: Int = SID_BASE + 195
        const val desktop_helper_prompt: Int = SID_BASE + 196
        const val desktop_helper_text: Int = SID_BASE + 197
        const val desktop_helper_title: Int = SID_BASE + 198
        const val desktop_qr_unavailable: Int = SID_BASE + 199
        /**
         * diag2_ keys fill offsets 200 to 217, 18 entries starting at 0x7F0100C8. They come before
         * the diag_ keys because '2' (0x32) sorts below '_' (0x5F). A re-sort that ignored plain
         * character order would swap the two groups and remap 31 ids.
         */
        const val diag2_act_ignore: Int = SID_BASE + 200
        const val diag2_act_restart: Int = SID_BASE + 201
        const val diag2_act_switch: Int = SID_BASE + 202
        const val diag2_act_tune: Int = SID_BASE + 203
        const val diag2_device: Int = SID_BASE + 204
        const val diag2_device_msg: Int = SID_BASE + 205
        const val diag2_handshake: Int = SID_BASE + 206
        const val diag2_handshake_msg: Int = SID_BASE + 207
        const val diag2_healthy: Int = SID_BASE + 208
        const val diag2_healthy_msg: Int = SID_BASE + 209
        const val diag2_no_egress: Int = SID_BASE + 210
        const val diag2_no_egress_msg: Int = SID_BASE + 211
        const val diag2_no_network: Int = SID_BASE + 212
        const val diag2_no_network_msg: Int = SID_BASE + 213
        const val diag2_restricted: Int = SID_BASE + 214
        const val diag2_restricted_msg: Int = SID_BASE + 215
        const val diag2_server_unreachable: Int = SID_BASE + 216
        const val diag2_server_unreachable_msg: Int = SID_BASE + 217
        /**
         * diag_ keys fill offsets 218 to 230, 13 entries starting at 0x7F0100DA, directly after
         * the last diag2_ key.
         */
        const val diag_accessible: Int = SID_BASE + 218
        const val diag_blocked: Int = SID_BASE + 219
        const val diag_conn_title: Int = SID_BASE + 220
        const val diag_dead_tunnel: Int = SID_BASE + 221
        const val diag_dpi: Int = SID_BASE + 222
        const val diag_enable_frag: Int = SID_BASE + 223
        const val diag_no_internet: Int = SID_BASE + 224
        const val diag_not_connected: Int = SID_BASE + 225
        const val diag_server_blocked: Int = SID_BASE + 226
        const val diag_start: Int = SID_BASE + 227
        const val diag_subtitle: Int = SID_BASE + 228
        const val diag_title: Int = SID_BASE + 229
        const val diag_try_warp: Int = SID_BASE + 230
        /**
         * Offset 231, a single disguise_ key, followed by dnsfix_ at offsets 232 to 235. "dis"
         * sorts before "dns" because 'i' comes before 'n'.
         */
        const val disguise_off: Int = SID_BASE + 231
        const val dnsfix_keep: Int = SID_BASE + 232
        const val dnsfix_msg: Int = SID_BASE + 233
        const val dnsfix_switch: Int = SID_BASE + 234
        const val dnsfix_title: Int = SID_BASE + 235
        const val empty_add_server: Int = SID_BASE + 236
        const val empty_protocols: Int = SID_BASE + 237
        /**
         * error_ keys fill offsets 238 to 251, 14 entries from 0x7F0100EE to 0x7F0100FB.
         * error_build_awg, error_build_hy2 and error_build_xray are ordered by their fourth word's
         * letters.
         */
        const val error_build_awg: Int = SID_BASE + 238
        const val error_build_hy2: Int = SID_BASE + 239
        const val error_build_xray: Int = SID_BASE + 240
        const val error_device_limit: Int = SID_BASE + 241
        const val error_empty_subscription: Int = SID_BASE + 242
        /**
         * Offset 243 gives 0x7F0100F3. Going back the other way, 0x7F0100F3 minus 0x7F010000 is
         * 0xF3, which is 243, and stringNames[243] holds "error_http__d".
         */
        const val error_http__d: Int = SID_BASE + 243
        const val error_invalid_response: Int = SID_BASE + 244
        const val error_invalid_url: Int = SID_BASE + 245
        const val error_save_config: Int = SID_BASE + 246
        const val error_tunnel_config: Int = SID_BASE + 247
        const val error_tunnel_crashed: Int = SID_BASE + 248
        const val error_tunnel_generic: Int = SID_BASE + 249
        const val error_tunnel_proxy: Int = SID_BASE + 250
        const val error_tunnel_xray: Int = SID_BASE + 251
        const val exclude_empty: Int = SID_BASE + 252
        const val exclude_none: Int = SID_BASE + 253
        const val excluded_routes_clear: Int = SID_BASE + 254
        /**
         * Offset 255 gives 0x7F0100FF, and the next key, exit_in_home at offset 256, gives
         * 0x7F010100. The offset is added as a whole number, so the id's third byte simply carries
         * over.
         */
        const val excluded_routes_clear_msg: Int = SID_BASE + 255
        const val exit_in_home: Int = SID_BASE + 256
        const val failover_all_down: Int = SID_BASE + 257
        const val failover_switched: Int = SID_BASE + 258
        const val form_export_json: Int = SID_BASE + 259
        const val form_invalid: Int = SID_BASE + 260
        const val fp_random: Int = SID_BASE + 261
        /**
         * frag_ keys fill offsets 262 to 266. Their suffixes aggressive, custom, iran, off and
         * russia are in letter order, so frag_off does not sit at the start.
         */
        const val frag_aggressive: Int = SID_BASE + 262
        const val frag_custom: Int = SID_BASE + 263
        const val frag_iran: Int = SID_BASE + 264
        const val frag_off: Int = SID_BASE + 265
        const val frag_russia: Int = SID_BASE + 266
        /**
         * geo_ keys fill offsets 267 to 278, 12 entries starting at 0x7F01010B. geo_update_hint,
         * now at 1096, would sort between geo_title (273) and geo_update_now (274), because 'h'
         * comes before 'n'.
         */
        const val geo_change_urls: Int = SID_BASE + 267
        const val geo_codes_used: Int = SID_BASE + 268
        const val geo_default: Int = SID_BASE + 269
        const val geo_explain: Int = SID_BASE + 270
        const val geo_not_downloaded: Int = SID_BASE + 271
        const val geo_skipped: Int = SID_BASE + 272
        const val geo_title: Int = SID_BASE + 273
        /**
         * Offset 274. geo_update_now comes before geo_updated (275) and geo_updated_ok (276)
         * because "geo_update_" has '_' where "geo_updated" has 'd', and '_' is lower.
         */
        const val geo_update_now: Int = SID_BASE + 274
        const val geo_updated: Int = SID_BASE + 275
        const val geo_updated_ok: Int = SID_BASE + 276
        const val geo_updating: Int = SID_BASE + 277
        const val geo_urls_hint: Int = SID_BASE + 278
        /**
         * globe_ keys fill offsets 279 to 287, nine entries from 0x7F010117 to 0x7F01011F.
         */
        const val globe_connect: Int = SID_BASE + 279
        const val globe_countries: Int = SID_BASE + 280
        const val globe_fastest: Int = SID_BASE + 281
        const val globe_hint: Int = SID_BASE + 282
        const val globe_list_header: Int = SID_BASE + 283
        const val globe_no_servers: Int = SID_BASE + 284
        const val globe_ping: Int = SID_BASE + 285
        const val globe_servers: Int = SID_BASE + 286
        const val globe_title: Int = SID_BASE + 287
        /**
         * group_ keys fill offsets 288 to 292, starting at 0x7F010120. The plural key
         * group_servers shares the prefix but has an id in the PID_BASE range, so it never
         * collides with these.
         */
        const val group_auto: Int = SID_BASE + 288
        const val group_country: Int = SID_BASE + 289
        const val group_flat: Int = SID_BASE + 290
        const val group_members: Int = SID_BASE + 291
        const val group_subscription: Int = SID_BASE + 292
        /**
         * Offsets 293 to 302 hold small groups in this order: hammer_, hint_, home_region_auto,
         * hwid_locked, import_ and json_auto_of. "home" sorts before "hwid" because 'o' comes
         * before 'w'.
         */
        const val hammer_import_failed: Int = SID_BASE + 293
        const val hammer_import_success: Int = SID_BASE + 294
        const val hint_add_server: Int = SID_BASE + 295
        const val hint_switch_mode: Int = SID_BASE + 296
        const val hint_tap_to_connect: Int = SID_BASE + 297
        const val home_region_auto: Int = SID_BASE + 298
        const val hwid_locked: Int = SID_BASE + 299
        const val import_invalid: Int = SID_BASE + 300
        const val import_success: Int = SID_BASE + 301
        const val json_auto_of: Int = SID_BASE + 302
        const val keep_alive_off: Int = SID_BASE + 303
        const val keep_alive_on: Int = SID_BASE + 304
        const val keys_hide: Int = SID_BASE + 305
        const val keys_show: Int = SID_BASE + 306
        const val keys_title: Int = SID_BASE + 307
        /**
         * lang_ keys fill offsets 308 to 313, starting at 0x7F010134. lang_system falls between
         * lang_ru and lang_zh by letter, not at either end of the group.
         */
        const val lang_en: Int = SID_BASE + 308
        const val lang_es: Int = SID_BASE + 309
        const val lang_fa: Int = SID_BASE + 310
        const val lang_ru: Int = SID_BASE + 311
        const val lang_system: Int = SID_BASE + 312
        const val lang_zh: Int = SID_BASE + 313
        const val link_import_msg: Int = SID_BASE + 314
        const val link_import_title: Int = SID_BASE + 315
        /**
         * localfix_ keys fill offsets 316 to 321, six entries. They come after link_import_ (314,
         * 315) and before lock_ (322, 323), because "loca" sorts below "lock".
         */
        const val localfix_disable: Int = SID_BASE + 316
        const val localfix_frag: Int = SID_BASE + 317
        const val localfix_keep: Int = SID_BASE + 318
        const val localfix_msg: Int = SID_BASE + 319
        const val localfix_title: Int = SID_BASE + 320
        const val localfix_warp: Int = SID_BASE + 321
        const val lock_hint: Int = SID_BASE + 322
        const val lock_title: Int = SID_BASE + 323
        const val logs_export: Int = SID_BASE + 324
        const val logs_filter_all: Int = SID_BASE + 325
        const val logs_search: Int = SID_BASE + 326
        /**
         * mode_ keys fill offsets 327 to 331. mode_expert_short (329) directly follows mode_expert
         * (328), and mode_simple_short follows mode_simple in the same way.
         */
        const val mode_country_none: Int = SID_BASE + 327
        const val mode_expert: Int = SID_BASE + 328
        const val mode_expert_short: Int = SID_BASE + 329
        const val mode_simple: Int = SID_BASE + 330
        const val mode_simple_short: Int = SID_BASE + 331
        const val mux_quic_allow: Int = SID_BASE + 332
        const val mux_quic_reject: Int = SID_BASE + 333
        const val mux_quic_skip: Int = SID_BASE + 334
        /**
         * noises_type_ keys fill offsets 335 to 339, with suffixes array, base64, hex, rand and
         * str in letter order.
         */
        const val noises_type_array: Int = SID_BASE + 335
        const val noises_type_base64: Int = SID_BASE + 336
        const val noises_type_hex: Int = SID_BASE + 337
        const val noises_type_rand: Int = SID_BASE + 338
        const val noises_type_str: Int = SID_BASE + 339
        /**
         * notif_ keys fill offsets 340 to 346. notif_sub_expire (344) comes before
         * notif_sub_expire_body and notif_sub_expire_title, since it is a prefix of both.
         */
        const val notif_channel_subs: Int = SID_BASE + 340
        const val notif_channel_updates: Int = SID_BASE + 341
        const val notif_sub_added_body: Int = SID_BASE + 342
        const val notif_sub_added_title: Int = SID_BASE + 343
        const val notif_sub_expire: Int = SID_BASE + 344
        const val notif_sub_expire_body: Int = SID_BASE + 345
        const val notif_sub_expire_title: Int = SID_BASE + 346
        /**
         * obf_ keys fill offsets 347 to 352. The _d suffix on some names is part of the key as
         * written, and it takes part in the sort like any other character.
         */
        const val obf_custom: Int = SID_BASE + 347
        const val obf_hint: Int = SID_BASE + 348
        const val obf_noise_d: Int = SID_BASE + 349
        const val obf_off: Int = SID_BASE + 350
        const val obf_salamander_d: Int = SID_BASE + 351
        const val obf_sudoku_d: Int = SID_BASE + 352
        /**
         * onboard_ keys fill offsets 353 to 358, followed by outline_ at 359 to 361. "onb" sorts
         * before "out" because 'n' comes before 'u'.
         */
        const val onboard_privacy: Int = SID_BASE + 353
        const val onboard_servers: Int = SID_BASE + 354
        const val onboard_speed: Int = SID_BASE + 355
        const val onboard_start: Int = SID_BASE + 356
        const val onboard_tagline: Int = SID_BASE + 357
        const val onboard_vpn_note: Int = SID_BASE + 358
        const val outline_fetch_failed: Int = SID_BASE + 359
        const val outline_fetching: Int = SID_BASE + 360
        const val outline_prefix_note: Int = SID_BASE + 361
        /**
         * panel_ keys fill offsets 362 to 380, 19 entries starting at 0x7F01016A. panel_report
         * (366) is followed by its seven panel_report_ variants up to offset 373.
         */
        const val panel_help: Int = SID_BASE + 362
        const val panel_help_desc: Int = SID_BASE + 363
        const val panel_help_on: Int = SID_BASE + 364
        const val panel_renew: Int = SID_BASE + 365
        const val panel_report: Int = SID_BASE + 366
        const val panel_report_failed: Int = SID_BASE + 367
        const val panel_report_hint: Int = SID_BASE + 368
        const val panel_report_needs_consent: Int = SID_BASE + 369
        const val panel_report_preview: Int = SID_BASE + 370
        const val panel_report_send: Int = SID_BASE + 371
        const val panel_report_sent: Int = SID_BASE + 372
        const val panel_report_too_many: Int = SID_BASE + 373
        const val panel_reserve_active: Int = SID_BASE + 374
        const val panel_status: Int = SID_BASE + 375
        const val panel_status_active: Int = SID_BASE + 376
        const val panel_status_disabled: Int = SID_BASE + 377
        const val panel_status_expired: Int = SID_BASE + 378
        const val panel_status_limited: Int = SID_BASE + 379
        const val panel_unsigned: Int = SID_BASE + 380
        /**
         * ping_ keys fill offsets 381 to 390, ten entries starting at 0x7F01017D.
         */
        const val ping_button: Int = SID_BASE + 381
        const val ping_checking: Int = SID_BASE + 382
        const val ping_display_icon: Int = SID_BASE + 383
        const val ping_display_time: Int = SID_BASE + 384
        const val ping_fair: Int = SID_BASE + 385
        const val ping_good: Int = SID_BASE + 386
        const val ping_poor: Int = SID_BASE + 387
        const val ping_timeout: Int = SID_BASE + 388
        const val ping_unverified: Int = SID_BASE + 389
        const val ping_url_default: Int = SID_BASE + 390
        /**
         * qr_ keys fill offsets 391 to 396, and quality_ keys follow at 397 to 400. "qr" sorts
         * before "qu" because 'r' comes before 'u'.
         */
        const val qr_add_as_sub: Int = SID_BASE + 391
        const val qr_camera_denied: Int = SID_BASE + 392
        const val qr_camera_error: Int = SID_BASE + 393
        const val qr_hint: Int = SID_BASE + 394
        const val qr_title: Int = SID_BASE + 395
        const val qr_url_detected: Int = SID_BASE + 396
        const val quality_excellent: Int = SID_BASE + 397
        const val quality_fair: Int = SID_BASE + 398
        const val quality_good: Int = SID_BASE + 399
        const val quality_poor: Int = SID_BASE + 400
        /**
         * route_ keys fill offsets 401 to 433, 33 entries starting at 0x7F010191. They come before
         * routing_ because "route" has 'e' where "routi" has 'i'.
         */
        const val route_apps_all: Int = SID_BASE + 401
        const val route_apps_except: Int = SID_BASE + 402
        const val route_apps_only: Int = SID_BASE + 403
        const val route_card_title: Int = SID_BASE + 404
        const val route_conflict_combine: Int = SID_BASE + 405
        const val route_conflict_keep_apps: Int = SID_BASE + 406
        const val route_conflict_keep_sites: Int = SID_BASE + 407
        const val route_conflict_text: Int = SID_BASE + 408
        const val route_conflict_title: Int = SID_BASE + 409
        const val route_fix_add_browser: Int = SID_BASE + 410
        const val route_fix_all_apps: Int = SID_BASE + 411
        const val route_order: Int = SID_BASE + 412
        const val route_result_all: Int = SID_BASE + 413
        const val route_result_apps_except: Int = SID_BASE + 414
        const val route_result_apps_only: Int = SID_BASE + 415
        const val route_result_sites_except: Int = SID_BASE + 416
        const val route_result_sites_except_apps: Int = SID_BASE + 417
        const val route_result_sites_only: Int = SID_BASE + 418
        const val route_result_sites_only_apps: Int = SID_BASE + 419
        const val route_short: Int = SID_BASE + 420
        const val route_short_apps_all: Int = SID_BASE + 421
        const val route_short_apps_except: Int = SID_BASE + 422
        const val route_short_apps_only: Int = SID_BASE + 423
        const val route_short_sites_all: Int = SID_BASE + 424
        const val route_short_sites_except: Int = SID_BASE + 425
        const val route_short_sites_only: Int = SID_BASE + 426
        const val route_sites_all: Int = SID_BASE + 427
        const val route_sites_except: Int = SID_BASE + 428
        const val route_sites_only: Int = SID_BASE + 429
        const val route_warn_apps_empty: Int = SID_BASE + 430
        const val route_warn_browser: Int = SID_BASE + 431
        const val route_warn_sites_empty: Int = SID_BASE + 432
        const val route_warn_sites_only: Int = SID_BASE + 433
        /**
         * routing_ keys fill offsets 434 to 450, 17 entries starting at 0x7F0101B2.
         */
        const val routing_add_rule: Int = SID_BASE + 434
        const val routing_block_domains: Int = SID_BASE + 435
        const val routing_block_ips: Int = SID_BASE + 436
        const val routing_bypass_lan: Int = SID_BASE + 437
        const val routing_bypass_lan_cn: Int = SID_BASE + 438
        const val routing_cdn_add: Int = SID_BASE + 439
        const val routing_cdn_added: Int = SID_BASE + 440
        const val routing_cdn_presets: Int = SID_BASE + 441
        const val routing_custom: Int = SID_BASE + 442
        const val routing_custom_rules: Int = SID_BASE + 443
        const val routing_direct_domains: Int = SID_BASE + 444
        const val routing_direct_ips: Int = SID_BASE + 445
        const val routing_domain_placeholder: Int = SID_BASE + 446
        const val routing_ip_placeholder: Int = SID_BASE + 447
        const val routing_mode: Int = SID_BASE + 448
        const val routing_proxy_all: Int = SID_BASE + 449
        /**
         * Offset 450 gives 0x7F0101C2. Turning it back, 0x1C2 is 450, and stringNames[450] holds
         * "routing_rules_count__d".
         */
        const val routing_rules_count__d: Int = SID_BASE + 450
        /**
         * rules_ keys fill offsets 451 to 456, and safety_ keys follow at 457 to 462.
         */
        const val rules_add: Int = SID_BASE + 451
        const val rules_empty: Int = SID_BASE + 452
        const val rules_hint_domain: Int = SID_BASE + 453
        const val rules_hint_ip: Int = SID_BASE + 454
        const val rules_no_geo_msg: Int = SID_BASE + 455
        const val rules_no_geo_title: Int = SID_BASE + 456
        const val safety_channel: Int = SID_BASE + 457
        const val safety_choose_server: Int = SID_BASE + 458
        const val safety_dismiss: Int = SID_BASE + 459
        const val safety_notice: Int = SID_BASE + 460
        const val safety_notice_detail: Int = SID_BASE + 461
        const val safety_try_again: Int = SID_BASE + 462
        /**
         * scope_ keys fill offsets 463 to 480, 18 entries starting at 0x7F0101CF. scope_p_fast,
         * scope_p_fast_d and the other scope_p_ keys sort after scope_none because 'p' comes after
         * 'n'.
         */
        const val scope_all: Int = SID_BASE + 463
        const val scope_budget: Int = SID_BASE + 464
        const val scope_button: Int = SID_BASE + 465
        const val scope_keys: Int = SID_BASE + 466
        const val scope_limit: Int = SID_BASE + 467
        const val scope_minutes: Int = SID_BASE + 468
        const val scope_none: Int = SID_BASE + 469
        const val scope_p_fast: Int = SID_BASE + 470
        const val scope_p_fast_d: Int = SID_BASE + 471
        const val scope_p_full: Int = SID_BASE + 472
        const val scope_p_full_d: Int = SID_BASE + 473
        const val scope_p_normal: Int = SID_BASE + 474
        const val scope_p_normal_d: Int = SID_BASE + 475
        const val scope_preset: Int = SID_BASE + 476
        const val scope_sub: Int = SID_BASE + 477
        const val scope_subs: Int = SID_BASE + 478
        const val scope_summary: Int = SID_BASE + 479
        /**
         * Offset 480. The tail key search, now at 1098, would sort directly after this one at
         * offset 481, because "sea" sorts above "sco" and below "sen". Inserting it there would
         * have renumbered every send_tv_ key and everything after them.
         */
        const val scope_title: Int = SID_BASE + 480
        /**
         * send_tv_ keys fill offsets 481 to 529, 49 entries from 0x7F0101E1 to 0x7F010211.
         */
        const val send_tv_choose: Int = SID_BASE + 481
        const val send_tv_code_body: Int = SID_BASE + 482
        const val send_tv_code_hint: Int = SID_BASE + 483
        const val send_tv_code_need_tv: Int = SID_BASE + 484
        const val send_tv_code_title: Int = SID_BASE + 485
        const val send_tv_confirm_body: Int = SID_BASE + 486
        const val send_tv_confirm_title: Int = SID_BASE + 487
        const val send_tv_counts: Int = SID_BASE + 488
        const val send_tv_desc: Int = SID_BASE + 489
        const val send_tv_differ: Int = SID_BASE + 490
        const val send_tv_done: Int = SID_BASE + 491
        const val send_tv_done_failed: Int = SID_BASE + 492
        const val send_tv_fail_busy: Int = SID_BASE + 493
        const val send_tv_fail_code: Int = SID_BASE + 494
        const val send_tv_fail_key: Int = SID_BASE + 495
        /**
         * send_tv_fail_ variants fill offsets 493 to 505. send_tv_fail_log_denied and
         * send_tv_fail_log_unsupported sort ahead of send_tv_fail_payload because 'l' comes before
         * 'p'.
         */
        const val send_tv_fail_log_denied: Int = SID_BASE + 496
        const val send_tv_fail_log_unsupported: Int = SID_BASE + 497
        const val send_tv_fail_payload: Int = SID_BASE + 498
        const val send_tv_fail_protocol: Int = SID_BASE + 499
        const val send_tv_fail_rejected: Int = SID_BASE + 500
        const val send_tv_fail_sas: Int = SID_BASE + 501
        const val send_tv_fail_timeout: Int = SID_BASE + 502
        const val send_tv_fail_tried: Int = SID_BASE + 503
        const val send_tv_fail_unreachable: Int = SID_BASE + 504
        const val send_tv_fail_version: Int = SID_BASE + 505
        const val send_tv_found: Int = SID_BASE + 506
        const val send_tv_from_cache: Int = SID_BASE + 507
        const val send_tv_get_log: Int = SID_BASE + 508
        const val send_tv_get_log_desc: Int = SID_BASE + 509
        const val send_tv_log_done: Int = SID_BASE + 510
        const val send_tv_log_pick_tv: Int = SID_BASE + 511
        /**
         * Offset 512 gives 0x7F010200. Nothing special happens at this round number; the id is
         * still just SID_BASE plus the offset.
         */
        const val send_tv_log_save: Int = SID_BASE + 512
        const val send_tv_log_share: Int = SID_BASE + 513
        const val send_tv_log_waiting: Int = SID_BASE + 514
        const val send_tv_log_waiting_hint: Int = SID_BASE + 515
        const val send_tv_manual_keys: Int = SID_BASE + 516
        const val send_tv_match: Int = SID_BASE + 517
        const val send_tv_none: Int = SID_BASE + 518
        const val send_tv_none_imported: Int = SID_BASE + 519
        const val send_tv_nothing: Int = SID_BASE + 520
        const val send_tv_scan: Int = SID_BASE + 521
        const val send_tv_searching: Int = SID_BASE + 522
        const val send_tv_send: Int = SID_BASE + 523
        const val send_tv_sending: Int = SID_BASE + 524
        const val send_tv_sub_servers: Int = SID_BASE + 525
        const val send_tv_title: Int = SID_BASE + 526
        const val send_tv_to: Int = SID_BASE + 527
        const val send_tv_too_big: Int = SID_BASE + 528
        const val send_tv_try_again: Int = SID_BASE + 529
        /**
         * server_ keys fill offsets 530 to 532 and come before servers_ because "server_" has '_'
         * where "servers" has 's'.
         */
        const val server_change: Int = SID_BASE + 530
        const val server_searching_short: Int = SID_BASE + 531
        const val server_select: Int = SID_BASE + 532
        /**
         * servers_ keys fill offsets 533 to 565, 33 entries from 0x7F010215 to 0x7F010235.
         */
        const val servers_add_server: Int = SID_BASE + 533
        const val servers_add_subscription: Int = SID_BASE + 534
        const val servers_add_url: Int = SID_BASE + 535
        const val servers_add_warp: Int = SID_BASE + 536
        const val servers_added: Int = SID_BASE + 537
        const val servers_address: Int = SID_BASE + 538
        const val servers_all: Int = SID_BASE + 539
        const val servers_already_exists: Int = SID_BASE + 540
        const val servers_best_server: Int = SID_BASE + 541
        const val servers_clipboard_empty: Int = SID_BASE + 542
        const val servers_copy_config: Int = SID_BASE + 543
        const val servers_count_suffix: Int = SID_BASE + 544
        const val servers_export_all: Int = SID_BASE + 545
        const val servers_favorite: Int = SID_BASE + 546
        const val servers_favorites: Int = SID_BASE + 547
        const val servers_import_clipboard: Int = SID_BASE + 548
        /**
         * Offset 549. servers_import_file comes before servers_import_file_failed (550) as its
         * prefix, and both come before servers_imported__d (551) because "servers_import_" has '_'
         * where "servers_imported" has 'e'.
         */
        const val servers_import_file: Int = SID_BASE + 549
        const val servers_import_file_failed: Int = SID_BASE + 550
        /**
         * Offset 551 gives 0x7F010227. Turning it back, 0x227 is 551, and stringNames[551] holds
         * "servers_imported__d".
         */
        const val servers_imported__d: Int = SID_BASE + 551
        const val servers_info: Int = SID_BASE + 552
        const val servers_invalid_url: Int = SID_BASE + 553
        const val servers_name: Int = SID_BASE + 554
        const val servers_no_valid_urls: Int = SID_BASE + 555
        const val servers_paste_url: Int = SID_BASE + 556
        const val servers_protocol: Int = SID_BASE + 557
        const val servers_quick_connect: Int = SID_BASE + 558
        const val servers_scan_qr: Int = SID_BASE + 559
        const val servers_title: Int = SID_BASE + 560
        const val servers_transport: Int = SID_BASE + 561
        const val servers_unfavorite: Int = SID_BASE + 562
        const val servers_unrecognized_qr: Int = SID_BASE + 563
        const val servers_unsupported: Int = SID_BASE + 564
        const val servers_url_placeholder: Int = SID_BASE + 565
        /**
         * set_ keys fill offsets 566 to 584, 19 entries starting at 0x7F010236. They come before
         * settings_ because "set_" has '_' where "sett" has 't'.
         */
        const val set_accent: Int = SID_BASE + 566
        const val set_app_autostart: Int = SID_BASE + 567
        const val set_autoconnect_type: Int = SID_BASE + 568
        const val set_direct_probes: Int = SID_BASE + 569
        const val set_dns_from_json: Int = SID_BASE + 570
        const val set_excluded_routes: Int = SID_BASE + 571
        const val set_frag_packets: Int = SID_BASE + 572
        const val set_mux_quic: Int = SID_BASE + 573
        const val set_mux_xudp: Int = SID_BASE + 574
        const val set_noises: Int = SID_BASE + 575
        const val set_noises_delay: Int = SID_BASE + 576
        const val set_noises_type: Int = SID_BASE + 577
        const val set_noises_value: Int = SID_BASE + 578
        const val set_ping_display: Int = SID_BASE + 579
        const val set_ping_on_open: Int = SID_BASE + 580
        const val set_ping_timeout: Int = SID_BASE + 581
        const val set_ping_url: Int = SID_BASE + 582
        const val set_sub_auto_all: Int = SID_BASE + 583
        const val set_sub_update_open: Int = SID_BASE + 584
        /**
         * settings_ keys fill offsets 585 to 647, 63 entries from 0x7F010249 to 0x7F010287.
         */
        const val settings_about: Int = SID_BASE + 585
        const val settings_adaptive_dpi: Int = SID_BASE + 586
        const val settings_advanced: Int = SID_BASE + 587
        const val settings_apns_mode: Int = SID_BASE + 588
        const val settings_app: Int = SID_BASE + 589
        const val settings_auto_connect: Int = SID_BASE + 590
        const val settings_auto_connect_mode: Int = SID_BASE + 591
        const val settings_auto_fix: Int = SID_BASE + 592
        const val settings_auto_reconnect: Int = SID_BASE + 593
        const val settings_bypass_lan: Int = SID_BASE + 594
        const val settings_cat_antiblock: Int = SID_BASE + 595
        const val settings_cat_push: Int = SID_BASE + 596
        const val settings_cat_tunnel: Int = SID_BASE + 597
        const val settings_categories: Int = SID_BASE + 598
        const val settings_connect_timeout: Int = SID_BASE + 599
        const val settings_custom_value: Int = SID_BASE + 600
        const val settings_debug: Int = SID_BASE + 601
        const val settings_dns: Int = SID_BASE + 602
        const val settings_dns_custom: Int = SID_BASE + 603
        const val settings_exclude_countries: Int = SID_BASE + 604
        const val settings_export: Int = SID_BASE + 605
        const val settings_fingerprint: Int = SID_BASE + 606
        const val settings_frag_profile: Int = SID_BASE + 607
        const val settings_fragment: Int = SID_BASE + 608
        const val settings_fragment_interval: Int = SID_BASE + 609
        const val settings_fragment_length: Int = SID_BASE + 610
        const val settings_fragment_maxsplit: Int = SID_BASE + 611
        const val settings_group_by_country: Int = SID_BASE + 612
        const val settings_group_mode: Int = SID_BASE + 613
        const val settings_home_region: Int = SID_BASE + 614
        const val settings_import: Int = SID_BASE + 615
        const val settings_ipv6: Int = SID_BASE + 616
        const val settings_keep_alive: Int = SID_BASE + 617
        const val settings_kill_switch: Int = SID_BASE + 618
        const val settings_language: Int = SID_BASE + 619
        const val settings_log_level: Int = SID_BASE + 620
        const val settings_logs: Int = SID_BASE + 621
        const val settings_mtu: Int = SID_BASE + 622
        const val settings_mux: Int = SID_BASE + 623
        const val settings_mux_concurrency: Int = SID_BASE + 624
        const val settings_network: Int = SID_BASE + 625
        const val settings_obfuscation: Int = SID_BASE + 626
        const val settings_ping: Int = SID_BASE + 627
        const val settings_ping_method: Int = SID_BASE + 628
        const val settings_power_save: Int = SID_BASE + 629
        const val settings_privacy: Int = SID_BASE + 630
        const val settings_protocols: Int = SID_BASE + 631
        const val settings_protocols_value: Int = SID_BASE + 632
        const val settings_reapplying: Int = SID_BASE + 633
        const val settings_routing: Int = SID_BASE + 634
        /**
         * Offset 635. settings_send_hwid comes before settings_send_hwid_desc (636) as its prefix.
         * The same holds for settings_sniffing before settings_sniffing_route_only (638, 639).
         */
        const val settings_send_hwid: Int = SID_BASE + 635
        const val settings_send_hwid_desc: Int = SID_BASE + 636
        const val settings_skip_dead: Int = SID_BASE + 637
        const val settings_sniffing: Int = SID_BASE + 638
        const val settings_sniffing_route_only: Int = SID_BASE + 639
        const val settings_sort_order: Int = SID_BASE + 640
        const val settings_stealth: Int = SID_BASE + 641
        const val settings_subscriptions: Int = SID_BASE + 642
        const val settings_theme: Int = SID_BASE + 643
        const val settings_title: Int = SID_BASE + 644
        const val settings_verify_conn: Int = SID_BASE + 645
        const val settings_warp: Int = SID_BASE + 646
        const val settings_xray_core: Int = SID_BASE + 647
        /**
         * sidebar_ keys fill offsets 648 to 653, and simple_ keys follow at 654 to 656. "sid"
         * sorts before "sim" because 'd' comes before 'm'.
         */
        const val sidebar_collapse: Int = SID_BASE + 648
        const val sidebar_disconnect: Int = SID_BASE + 649
        const val sidebar_hide: Int = SID_BASE + 650
        const val sidebar_servers: Int = SID_BASE + 651
        const val sidebar_show_all: Int = SID_BASE + 652
        const val sidebar_show_menu: Int = SID_BASE + 653
        const val simple_paste: Int = SID_BASE + 654
        const val simple_sub_refreshing: Int = SID_BASE + 655
        const val simple_sub_updated: Int = SID_BASE + 656
        /**
         * sites_ keys fill offsets 657 to 681, 25 entries starting at 0x7F010291. The tail keys
         * sites_covers, sites_covers_all and sites_ip_entry (1099 to 1101) would sort inside this
         * range, but they sit at the end so that later ids stay fixed.
         */
        const val sites_add: Int = SID_BASE + 657
        const val sites_applies_hint: Int = SID_BASE + 658
        const val sites_empty: Int = SID_BASE + 659
        const val sites_invalid: Int = SID_BASE + 660
        const val sites_kind_hint: Int = SID_BASE + 661
        const val sites_mode_all: Int = SID_BASE + 662
        const val sites_mode_all_desc: Int = SID_BASE + 663
        const val sites_mode_except: Int = SID_BASE + 664
        const val sites_mode_except_desc: Int = SID_BASE + 665
        const val sites_mode_only: Int = SID_BASE + 666
        const val sites_mode_only_desc: Int = SID_BASE + 667
        const val sites_own: Int = SID_BASE + 668
        const val sites_placeholder: Int = SID_BASE + 669
        const val sites_popular: Int = SID_BASE + 670
        const val sites_preview_domain: Int = SID_BASE + 671
        const val sites_preview_guess: Int = SID_BASE + 672
        const val sites_preview_invalid: Int = SID_BASE + 673
        const val sites_preview_ip: Int = SID_BASE + 674
        const val sites_preview_preset: Int = SID_BASE + 675
        const val sites_related_add: Int = SID_BASE + 676
        const val sites_related_hint: Int = SID_BASE + 677
        const val sites_row_desc: Int = SID_BASE + 678
        const val sites_skipped: Int = SID_BASE + 679
        const val sites_subdomains_hint: Int = SID_BASE + 680
        const val sites_title: Int = SID_BASE + 681
        /**
         * smartping_ keys fill offsets 682 to 709, 28 entries starting at 0x7F0102AA. Four more
         * smartping_ keys live in the appended tail at 1102 to 1105.
         */
        const val smartping_bad_host: Int = SID_BASE + 682
        const val smartping_cancelling: Int = SID_BASE + 683
        const val smartping_checking_server: Int = SID_BASE + 684
        const val smartping_connect_best: Int = SID_BASE + 685
        const val smartping_copy_logs: Int = SID_BASE + 686
        const val smartping_done: Int = SID_BASE + 687
        const val smartping_go_settings: Int = SID_BASE + 688
        const val smartping_how_step1: Int = SID_BASE + 689
        const val smartping_how_step2: Int = SID_BASE + 690
        const val smartping_how_step3: Int = SID_BASE + 691
        const val smartping_how_title: Int = SID_BASE + 692
        const val smartping_no_profile: Int = SID_BASE + 693
        const val smartping_no_profile_desc: Int = SID_BASE + 694
        const val smartping_no_servers: Int = SID_BASE + 695
        const val smartping_none_accessible: Int = SID_BASE + 696
        const val smartping_phase1: Int = SID_BASE + 697
        const val smartping_phase2: Int = SID_BASE + 698
        const val smartping_pinging_progress: Int = SID_BASE + 699
        const val smartping_progress: Int = SID_BASE + 700
        const val smartping_remove_template: Int = SID_BASE + 701
        const val smartping_save_invalid: Int = SID_BASE + 702
        const val smartping_save_template: Int = SID_BASE + 703
        const val smartping_saved_title: Int = SID_BASE + 704
        const val smartping_saved_toast: Int = SID_BASE + 705
        const val smartping_start: Int = SID_BASE + 706
        const val smartping_subtitle: Int = SID_BASE + 707
        const val smartping_title: Int = SID_BASE + 708
        const val smartping_unverified: Int = SID_BASE + 709
        /**
         * sort_ keys fill offsets 710 to 718. sort_offer_action through sort_offer_msg (712 to
         * 715) come before sort_ping because 'o' comes before 'p'.
         */
        const val sort_country: Int = SID_BASE + 710
        const val sort_name: Int = SID_BASE + 711
        const val sort_offer_action: Int = SID_BASE + 712
        const val sort_offer_done: Int = SID_BASE + 713
        const val sort_offer_later: Int = SID_BASE + 714
        const val sort_offer_msg: Int = SID_BASE + 715
        const val sort_ping: Int = SID_BASE + 716
        const val sort_title: Int = SID_BASE + 717
        const val sort_without: Int = SID_BASE + 718
        /**
         * Offsets 719 to 722 hold speed_format, start_key_prefix and the two stats_ keys. "spe"
         * sorts before "sta", and "star" sorts before "stat".
         */
        const val speed_format: Int = SID_BASE + 719
        const val start_key_prefix: Int = SID_BASE + 720
        const val stats_speed: Int = SID_BASE + 721
        const val stats_total: Int = SID_BASE + 722
        /**
         * status_ keys fill offsets 723 to 735, 13 entries starting at 0x7F0102D3.
         */
        const val status_connect_timeout: Int = SID_BASE + 723
        const val status_connected: Int = SID_BASE + 724
        const val status_connecting: Int = SID_BASE + 725
        const val status_disconnected: Int = SID_BASE + 726
        const val status_disconnecting: Int = SID_BASE + 727
        const val status_finding_best: Int = SID_BASE + 728
        const val status_network_changed: Int = SID_BASE + 729
        const val status_no_traffic: Int = SID_BASE + 730
        const val status_no_traffic_switching: Int = SID_BASE + 731
        const val status_reconnecting: Int = SID_BASE + 732
        const val status_retry_failed: Int = SID_BASE + 733
        const val status_tap_to_cancel: Int = SID_BASE + 734
        const val status_tap_to_connect: Int = SID_BASE + 735
        /**
         * stealth_ keys fill offsets 736 to 751, 16 entries starting at 0x7F0102E0. Three more
         * stealth_ keys were added at 1106 to 1108 rather than among these.
         */
        const val stealth_change_pin: Int = SID_BASE + 736
        const val stealth_confirm_pin: Int = SID_BASE + 737
        const val stealth_desc: Int = SID_BASE + 738
        const val stealth_disable: Int = SID_BASE + 739
        const val stealth_enable: Int = SID_BASE + 740
        const val stealth_enabled_msg: Int = SID_BASE + 741
        const val stealth_enabled_title: Int = SID_BASE + 742
        const val stealth_hold_section: Int = SID_BASE + 743
        const val stealth_on_msg: Int = SID_BASE + 744
        const val stealth_on_short: Int = SID_BASE + 745
        const val stealth_pin_changed: Int = SID_BASE + 746
        const val stealth_pin_mismatch: Int = SID_BASE + 747
        const val stealth_pin_section: Int = SID_BASE + 748
        const val stealth_pin_short: Int = SID_BASE + 749
        const val stealth_set_pin: Int = SID_BASE + 750
        const val stealth_unlock_note: Int = SID_BASE + 751
        /**
         * sub_ keys fill offsets 752 to 813, 62 entries from 0x7F0102F0 to 0x7F01032D.
         */
        const val sub_active_until: Int = SID_BASE + 752
        const val sub_add: Int = SID_BASE + 753
        const val sub_add_fetch: Int = SID_BASE + 754
        /**
         * Offset 755 gives 0x7F0102F3. Turning it back, 0x2F3 is 755, and stringNames[755] holds
         * "sub_added__d".
         */
        const val sub_added__d: Int = SID_BASE + 755
        const val sub_already_added: Int = SID_BASE + 756
        const val sub_autoupdate: Int = SID_BASE + 757
        const val sub_blocked_connect: Int = SID_BASE + 758
        const val sub_bootstrap: Int = SID_BASE + 759
        const val sub_copy_url: Int = SID_BASE + 760
        const val sub_decrypt_failed: Int = SID_BASE + 761
        const val sub_delete: Int = SID_BASE + 762
        const val sub_delete_confirm_msg: Int = SID_BASE + 763
        const val sub_delete_confirm_title: Int = SID_BASE + 764
        const val sub_edit_name: Int = SID_BASE + 765
        const val sub_edit_url: Int = SID_BASE + 766
        const val sub_expire_in: Int = SID_BASE + 767
        /**
         * Offset 768 gives 0x7F010300, where the id's low byte wraps back to zero.
         */
        const val sub_expired: Int = SID_BASE + 768
        const val sub_expired_banner: Int = SID_BASE + 769
        const val sub_expires: Int = SID_BASE + 770
        const val sub_fetch_failed: Int = SID_BASE + 771
        const val sub_fetching: Int = SID_BASE + 772
        const val sub_hide_url: Int = SID_BASE + 773
        const val sub_hwid_enable_and_retry: Int = SID_BASE + 774
        const val sub_hwid_max_devices: Int = SID_BASE + 775
        const val sub_hwid_not_supported: Int = SID_BASE + 776
        const val sub_hwid_required_message: Int = SID_BASE + 777
        const val sub_hwid_required_title: Int = SID_BASE + 778
        const val sub_import_partial: Int = SID_BASE + 779
        const val sub_name_placeholder: Int = SID_BASE + 780
        const val sub_never: Int = SID_BASE + 781
        const val sub_no_subscription: Int = SID_BASE + 782
        const val sub_paste_url: Int = SID_BASE + 783
        const val sub_refill_in: Int = SID_BASE + 784
        const val sub_refresh_all: Int = SID_BASE + 785
        const val sub_refresh_now: Int = SID_BASE + 786
        const val sub_refreshing: Int = SID_BASE + 787
        const val sub_remove_message: Int = SID_BASE + 788
        const val sub_remove_title: Int = SID_BASE + 789
        const val sub_renew: Int = SID_BASE + 790
        const val sub_reorder: Int = SID_BASE + 791
        const val sub_reorder_hint: Int = SID_BASE + 792
        const val sub_reorder_title: Int = SID_BASE + 793
        /**
         * Offset 794 gives 0x7F01031A. sub_servers__d comes before sub_servers_label (795) because
         * after the shared "sub_servers_" the next characters are '_' (0x5F) and 'l' (0x6C).
         */
        const val sub_servers__d: Int = SID_BASE + 794
        const val sub_servers_label: Int = SID_BASE + 795
        const val sub_show_url: Int = SID_BASE + 796
        const val sub_state_device_limit: Int = SID_BASE + 797
        const val sub_state_disabled: Int = SID_BASE + 798
        const val sub_state_expired: Int = SID_BASE + 799
        const val sub_state_generic: Int = SID_BASE + 800
        const val sub_state_hwid_required: Int = SID_BASE + 801
        const val sub_state_limited: Int = SID_BASE + 802
        const val sub_state_no_hosts: Int = SID_BASE + 803
        const val sub_subscription: Int = SID_BASE + 804
        const val sub_tap_to_add: Int = SID_BASE + 805
        const val sub_timeout: Int = SID_BASE + 806
        const val sub_timeout_seconds: Int = SID_BASE + 807
        const val sub_unreachable: Int = SID_BASE + 808
        const val sub_updated: Int = SID_BASE + 809
        const val sub_url_copied: Int = SID_BASE + 810
        const val sub_url_hidden: Int = SID_BASE + 811
        const val sub_url_shown: Int = SID_BASE + 812
        const val sub_usage: Int = SID_BASE + 813
        /**
         * switch_ keys fill offsets 814 to 819. switch_reconnect (815) comes before
         * switch_reconnect_always (816) as its prefix.
         */
        const val switch_message: Int = SID_BASE + 814
        const val switch_reconnect: Int = SID_BASE + 815
        const val switch_reconnect_always: Int = SID_BASE + 816
        const val switch_select_only: Int = SID_BASE + 817
        const val switch_switching: Int = SID_BASE + 818
        const val switch_title: Int = SID_BASE + 819
        /**
         * tab_ keys fill offsets 820 to 824, and theme_ keys follow at 825 to 827. "ta" sorts
         * before "th" because 'a' comes before 'h'.
         */
        const val tab_connect: Int = SID_BASE + 820
        const val tab_connect_short: Int = SID_BASE + 821
        const val tab_more_short: Int = SID_BASE + 822
        const val tab_ping_short: Int = SID_BASE + 823
        const val tab_settings: Int = SID_BASE + 824
        const val theme_dark: Int = SID_BASE + 825
        const val theme_light: Int = SID_BASE + 826
        const val theme_system: Int = SID_BASE + 827
        /**
         * tv_ keys fill offsets 828 to 1021, 194 entries from 0x7F01033C to 0x7F0103FD. That is
         * about 17 percent of all 1112 string ids.
         */
        const val tv_act_actions: Int = SID_BASE + 828
        const val tv_act_fav: Int = SID_BASE + 829
        const val tv_act_sort: Int = SID_BASE + 830
        const val tv_act_unfav: Int = SID_BASE + 831
        const val tv_add_from_phone: Int = SID_BASE + 832
        const val tv_apps_desc_all: Int = SID_BASE + 833
        const val tv_apps_desc_except: Int = SID_BASE + 834
        const val tv_apps_desc_only: Int = SID_BASE + 835
        const val tv_apps_direct: Int = SID_BASE + 836
        const val tv_apps_empty_warn: Int = SID_BASE + 837
        const val tv_apps_hint: Int = SID_BASE + 838
        const val tv_apps_kind_hint: Int = SID_BASE + 839
        const val tv_apps_loading: Int = SID_BASE + 840
        const val tv_apps_mode_all: Int = SID_BASE + 841
        const val tv_apps_mode_except: Int = SID_BASE + 842
        const val tv_apps_mode_only: Int = SID_BASE + 843
        const val tv_apps_none: Int = SID_BASE + 844
        const val tv_apps_row_desc: Int = SID_BASE + 845
        const val tv_apps_row_title: Int = SID_BASE + 846
        const val tv_apps_show_all: Int = SID_BASE + 847
        const val tv_apps_show_selected: Int = SID_BASE + 848
        const val tv_apps_suggest: Int = SID_BASE + 849
        const val tv_apps_suggest_done: Int = SID_BASE + 850
        const val tv_apps_suggest_none: Int = SID_BASE + 851
        const val tv_apps_title: Int = SID_BASE + 852
        const val tv_apps_via: Int = SID_BASE + 853
        const val tv_auto_always: Int = SID_BASE + 854
        const val tv_auto_hint: Int = SID_BASE + 855
        const val tv_back: Int = SID_BASE + 856
        const val tv_best_badge: Int = SID_BASE + 857
        const val tv_best_now: Int = SID_BASE + 858
        const val tv_ble_on: Int = SID_BASE + 859
        const val tv_cancel: Int = SID_BASE + 860
        const val tv_checking: Int = SID_BASE + 861
        const val tv_choose_other: Int = SID_BASE + 862
        const val tv_code_label: Int = SID_BASE + 863
        const val tv_connect: Int = SID_BASE + 864
        const val tv_enter_link: Int = SID_BASE + 865
        const val tv_err_empty: Int = SID_BASE + 866
        const val tv_err_fetch: Int = SID_BASE + 867
        const val tv_err_internal: Int = SID_BASE + 868
        const val tv_err_link: Int = SID_BASE + 869
        const val tv_err_timeout: Int = SID_BASE + 870
        const val tv_err_url: Int = SID_BASE + 871
        const val tv_fail_bad_code: Int = SID_BASE + 872
        const val tv_fail_generic: Int = SID_BASE + 873
        const val tv_fail_payload: Int = SID_BASE + 874
        const val tv_fav_add: Int = SID_BASE + 875
        const val tv_fav_remove: Int = SID_BASE + 876
        const val tv_found_hint: Int = SID_BASE + 877
        const val tv_found_servers: Int = SID_BASE + 878
        const val tv_found_wifi: Int = SID_BASE + 879
        const val tv_from_cache: Int = SID_BASE + 880
        const val tv_help_hotspot: Int = SID_BASE + 881
        /**
         * Offset 882. tv_hint_press_ok sits between tv_help_hotspot and tv_home_all_btn because
         * "hel", "hin" and "hom" are in letter order.
         */
        const val tv_hint_press_ok: Int = SID_BASE + 882
        const val tv_home_all_btn: Int = SID_BASE + 883
        const val tv_home_all_title: Int = SID_BASE + 884
        const val tv_home_edit: Int = SID_BASE + 885
        const val tv_home_except_title: Int = SID_BASE + 886
        const val tv_home_mode: Int = SID_BASE + 887
        const val tv_home_only_title: Int = SID_BASE + 888
        const val tv_import_file: Int = SID_BASE + 889
        const val tv_import_none_title: Int = SID_BASE + 890
        const val tv_import_partial: Int = SID_BASE + 891
        const val tv_info_address: Int = SID_BASE + 892
        const val tv_info_ping: Int = SID_BASE + 893
        const val tv_info_protocol: Int = SID_BASE + 894
        const val tv_info_source: Int = SID_BASE + 895
        const val tv_log_diag_title: Int = SID_BASE + 896
        const val tv_log_empty: Int = SID_BASE + 897
        const val tv_log_hint: Int = SID_BASE + 898
        const val tv_log_keys: Int = SID_BASE + 899
        const val tv_log_keys_empty: Int = SID_BASE + 900
        const val tv_log_lines: Int = SID_BASE + 901
        const val tv_log_newer: Int = SID_BASE + 902
        const val tv_log_older: Int = SID_BASE + 903
        const val tv_log_page: Int = SID_BASE + 904
        const val tv_log_pair_hint: Int = SID_BASE + 905
        const val tv_log_refresh: Int = SID_BASE + 906
        const val tv_log_req_allow: Int = SID_BASE + 907
        const val tv_log_req_body: Int = SID_BASE + 908
        const val tv_log_req_deny: Int = SID_BASE + 909
        const val tv_log_req_title: Int = SID_BASE + 910
        const val tv_log_row: Int = SID_BASE + 911
        const val tv_log_row_desc: Int = SID_BASE + 912
        const val tv_log_send_phone: Int = SID_BASE + 913
        const val tv_log_sent_body: Int = SID_BASE + 914
        const val tv_log_sent_title: Int = SID_BASE + 915
        const val tv_log_title: Int = SID_BASE + 916
        const val tv_menu_delete: Int = SID_BASE + 917
        const val tv_menu_delete_confirm: Int = SID_BASE + 918
        const val tv_menu_delete_yes: Int = SID_BASE + 919
        const val tv_menu_info: Int = SID_BASE + 920
        const val tv_mode_active: Int = SID_BASE + 921
        const val tv_mode_auto: Int = SID_BASE + 922
        const val tv_mode_auto_d: Int = SID_BASE + 923
        const val tv_mode_auto_t: Int = SID_BASE + 924
        const val tv_mode_cinema_d: Int = SID_BASE + 925
        const val tv_mode_cinema_t: Int = SID_BASE + 926
        const val tv_mode_country_d: Int = SID_BASE + 927
        const val tv_mode_country_now: Int = SID_BASE + 928
        const val tv_mode_country_pick: Int = SID_BASE + 929
        const val tv_mode_country_t: Int = SID_BASE + 930
        const val tv_mode_manual_d: Int = SID_BASE + 931
        const val tv_mode_manual_t: Int = SID_BASE + 932
        const val tv_modes_title: Int = SID_BASE + 933
        /**
         * Offset 934 gives 0x7F0103A6. tv_ms is a distinct key from unit_ms at offset 1023; the
         * two share a suffix but have different ids.
         */
        const val tv_ms: Int = SID_BASE + 934
        const val tv_nav_apps: Int = SID_BASE + 935
        const val tv_nav_servers: Int = SID_BASE + 936
        const val tv_no_best: Int = SID_BASE + 937
        const val tv_off: Int = SID_BASE + 938
        const val tv_on: Int = SID_BASE + 939
        const val tv_pair_sub: Int = SID_BASE + 940
        const val tv_pair_title: Int = SID_BASE + 941
        const val tv_quick: Int = SID_BASE + 942
        const val tv_received_from: Int = SID_BASE + 943
        const val tv_receiving: Int = SID_BASE + 944
        const val tv_sas_accept: Int = SID_BASE + 945
        const val tv_sas_body: Int = SID_BASE + 946
        const val tv_sas_reject: Int = SID_BASE + 947
        const val tv_sas_title: Int = SID_BASE + 948
        const val tv_server_busy: Int = SID_BASE + 949
        const val tv_set_all: Int = SID_BASE + 950
        const val tv_set_alwayson: Int = SID_BASE + 951
        const val tv_set_boot: Int = SID_BASE + 952
        const val tv_set_boot_desc: Int = SID_BASE + 953
        const val tv_set_kill: Int = SID_BASE + 954
        const val tv_set_kill_desc: Int = SID_BASE + 955
        const val tv_sites_desc: Int = SID_BASE + 956
        const val tv_sites_title: Int = SID_BASE + 957
        const val tv_sort_later: Int = SID_BASE + 958
        const val tv_sort_nothing: Int = SID_BASE + 959
        const val tv_sort_offer: Int = SID_BASE + 960
        const val tv_sort_yes: Int = SID_BASE + 961
        const val tv_speed_4k_no: Int = SID_BASE + 962
        const val tv_speed_4k_ok: Int = SID_BASE + 963
        const val tv_speed_again: Int = SID_BASE + 964
        const val tv_speed_anyway: Int = SID_BASE + 965
        const val tv_speed_battery: Int = SID_BASE + 966
        const val tv_speed_busy: Int = SID_BASE + 967
        const val tv_speed_err: Int = SID_BASE + 968
        const val tv_speed_mbit: Int = SID_BASE + 969
        const val tv_speed_metered: Int = SID_BASE + 970
        const val tv_speed_no_server: Int = SID_BASE + 971
        const val tv_speed_run: Int = SID_BASE + 972
        const val tv_speed_running: Int = SID_BASE + 973
        const val tv_speed_title: Int = SID_BASE + 974
        const val tv_speed_via: Int = SID_BASE + 975
        const val tv_srv_empty: Int = SID_BASE + 976
        const val tv_srv_hint: Int = SID_BASE + 977
        const val tv_srv_tab_fav: Int = SID_BASE + 978
        const val tv_srv_tab_mine: Int = SID_BASE + 979
        const val tv_status_connecting: Int = SID_BASE + 980
        const val tv_status_off: Int = SID_BASE + 981
        const val tv_status_on: Int = SID_BASE + 982
        const val tv_step1: Int = SID_BASE + 983
        const val tv_step2: Int = SID_BASE + 984
        const val tv_step3: Int = SID_BASE + 985
        const val tv_sub_added: Int = SID_BASE + 986
        const val tv_subs_all_confirm1: Int = SID_BASE + 987
        const val tv_subs_all_confirm2: Int = SID_BASE + 988
        const val tv_subs_all_yes: Int = SID_BASE + 989
        const val tv_subs_busy: Int = SID_BASE + 990
        const val tv_subs_busy_all: Int = SID_BASE + 991
        const val tv_subs_button: Int = SID_BASE + 992
        const val tv_subs_close: Int = SID_BASE + 993
        const val tv_subs_continue: Int = SID_BASE + 994
        const val tv_subs_delete: Int = SID_BASE + 995
        const val tv_subs_delete_all: Int = SID_BASE + 996
        const val tv_subs_delete_confirm: Int = SID_BASE + 997
        const val tv_subs_delete_yes: Int = SID_BASE + 998
        const val tv_subs_deleted: Int = SID_BASE + 999
        const val tv_subs_empty: Int = SID_BASE + 1000
        const val tv_subs_expired: Int = SID_BASE + 1001
        const val tv_subs_from_phone: Int = SID_BASE + 1002
        const val tv_subs_hint: Int = SID_BASE + 1003
        const val tv_subs_never: Int = SID_BASE + 1004
        const val tv_subs_refresh: Int = SID_BASE + 1005
        const val tv_subs_refresh_failed: Int = SID_BASE + 1006
        const val tv_subs_refreshed: Int = SID_BASE + 1007
        const val tv_subs_refreshing: Int = SID_BASE + 1008
        const val tv_subs_rename: Int = SID_BASE + 1009
        const val tv_subs_rename_title: Int = SID_BASE + 1010
        const val tv_subs_servers: Int = SID_BASE + 1011
        const val tv_subs_title: Int = SID_BASE + 1012
        const val tv_subs_traffic: Int = SID_BASE + 1013
        const val tv_subs_until: Int = SID_BASE + 1014
        const val tv_subs_updated: Int = SID_BASE + 1015
        const val tv_subs_url_hidden: Int = SID_BASE + 1016
        const val tv_subs_url_hide: Int = SID_BASE + 1017
        const val tv_subs_url_show: Int = SID_BASE + 1018
        const val tv_unreachable: Int = SID_BASE + 1019
        const val tv_waiting: Int = SID_BASE + 1020
        const val tv_working: Int = SID_BASE + 1021
        /**
         * unit_ keys fill offsets 1022 and 1023. unit_ms at 1023 gives 0x7F0103FF.
         */
        const val unit_days_short: Int = SID_BASE + 1022
        const val unit_ms: Int = SID_BASE + 1023
        /**
         * Offset 1024 gives 0x7F010400. update_ keys fill offsets 1024 to 1036, 13 entries.
         */
        const val update_check: Int = SID_BASE + 1024
        const val update_check_failed: Int = SID_BASE + 1025
        const val update_checking: Int = SID_BASE + 1026
        const val update_downloading: Int = SID_BASE + 1027
        const val update_failed: Int = SID_BASE + 1028
        const val update_installing: Int = SID_BASE + 1029
        const val update_notif: Int = SID_BASE + 1030
        const val update_permission: Int = SID_BASE + 1031
        const val update_permission_open: Int = SID_BASE + 1032
        const val update_to: Int = SID_BASE + 1033
        const val update_uptodate: Int = SID_BASE + 1034
        const val update_verify_failed: Int = SID_BASE + 1035
        const val update_whats_new: Int = SID_BASE + 1036
        /**
         * vpn_profile_ keys fill offsets 1037 to 1045, nine entries starting at 0x7F01040D.
         */
        const val vpn_profile_config: Int = SID_BASE + 1037
        const val vpn_profile_corp: Int = SID_BASE + 1038
        const val vpn_profile_custom: Int = SID_BASE + 1039
        const val vpn_profile_default: Int = SID_BASE + 1040
        const val vpn_profile_name: Int = SID_BASE + 1041
        const val vpn_profile_neutral: Int = SID_BASE + 1042
        const val vpn_profile_note: Int = SID_BASE + 1043
        const val vpn_profile_section: Int = SID_BASE + 1044
        const val vpn_profile_work: Int = SID_BASE + 1045
        /**
         * Offset 1046. warn_all_home comes before the warp_ keys because "warn" sorts below "warp"
         * ('n' before 'p').
         */
        const val warn_all_home: Int = SID_BASE + 1046
        /**
         * warp_ keys fill offsets 1047 to 1061, 15 entries starting at 0x7F010417.
         */
        const val warp_added: Int = SID_BASE + 1047
        const val warp_any_server: Int = SID_BASE + 1048
        const val warp_detour_needs_xray: Int = SID_BASE + 1049
        const val warp_detour_title: Int = SID_BASE + 1050
        const val warp_failed: Int = SID_BASE + 1051
        const val warp_generating: Int = SID_BASE + 1052
        const val warp_needs_xray: Int = SID_BASE + 1053
        const val warp_off: Int = SID_BASE + 1054
        const val warp_only: Int = SID_BASE + 1055
        const val warp_only_server_moot: Int = SID_BASE + 1056
        const val warp_over_proxy: Int = SID_BASE + 1057
        const val warp_region_warn_enable: Int = SID_BASE + 1058
        const val warp_region_warn_msg: Int = SID_BASE + 1059
        const val warp_region_warn_title: Int = SID_BASE + 1060
        const val warp_via_proxy: Int = SID_BASE + 1061
        /**
         * x_ keys fill offsets 1062 to 1094, 33 entries starting at 0x7F010426. 'x' sorts above
         * every other first letter used here, so these close the sorted block.
         */
        const val x_always_on: Int = SID_BASE + 1062
        const val x_always_on_desc: Int = SID_BASE + 1063
        const val x_edit: Int = SID_BASE + 1064
        const val x_form: Int = SID_BASE + 1065
        const val x_link: Int = SID_BASE + 1066
        const val x_lock_bio_hint: Int = SID_BASE + 1067
        const val x_lock_bio_prompt: Int = SID_BASE + 1068
        const val x_lock_bio_use_pin: Int = SID_BASE + 1069
        const val x_lock_biometrics: Int = SID_BASE + 1070
        const val x_lock_biometrics_desc: Int = SID_BASE + 1071
        const val x_onboard_vpn_note: Int = SID_BASE + 1072
        const val x_password: Int = SID_BASE + 1073
        const val x_pause: Int = SID_BASE + 1074
        const val x_pause_desc: Int = SID_BASE + 1075
        const val x_pause_for: Int = SID_BASE + 1076
        const val x_pause_hour: Int = SID_BASE + 1077
        const val x_pause_minutes: Int = SID_BASE + 1078
        const val x_pause_resume: Int = SID_BASE + 1079
        const val x_pause_state: Int = SID_BASE + 1080
        const val x_pause_until: Int = SID_BASE + 1081
        const val x_per_app: Int = SID_BASE + 1082
        const val x_per_app_all: Int = SID_BASE + 1083
        const val x_per_app_all_desc: Int = SID_BASE + 1084
        const val x_per_app_desc: Int = SID_BASE + 1085
        const val x_per_app_except: Int = SID_BASE + 1086
        const val x_per_app_except_desc: Int = SID_BASE + 1087
        const val x_per_app_only: Int = SID_BASE + 1088
        const val x_per_app_only_desc: Int = SID_BASE + 1089
        const val x_per_app_system: Int = SID_BASE + 1090
        const val x_port: Int = SID_BASE + 1091
        const val x_share: Int = SID_BASE + 1092
        const val x_show_qr: Int = SID_BASE + 1093
        /**
         * Offset 1094 gives 0x7F010446, the last key of the alphabetised block. Every key after it
         * was appended in a later order.
         */
        const val x_support: Int = SID_BASE + 1094
        // Appended after the sorted block so that the existing ids keep their values.
        const val apps_mode: Int = SID_BASE + 1095
        /**
         * Offset 1096. The keys from apps_mode (1095) through x_settings_label (1110) are in
         * letter order among themselves. They do not continue the order of the block above, so the
         * array as a whole is not sorted.
         */
        const val geo_update_hint: Int = SID_BASE + 1096
        const val log_only_errors: Int = SID_BASE + 1097
        /**
         * Offset 1098 gives 0x7F01044A. stringNames[1098] must hold "search", matching this
         * position in the appended tail.
         */
        const val search: Int = SID_BASE + 1098
        /**
         * Offsets 1099 and 1100. sites_covers comes before sites_covers_all as its prefix, and
         * sites_ip_entry follows at 1101.
         */
        const val sites_covers: Int = SID_BASE + 1099
        const val sites_covers_all: Int = SID_BASE + 1100
        const val sites_ip_entry: Int = SID_BASE + 1101
        /**
         * Offsets 1102 to 1105 hold smartping_budget_desc, smartping_budget_off,
         * smartping_limit_desc and smartping_url_hint, in letter order within the tail.
         */
        const val smartping_budget_desc: Int = SID_BASE + 1102
        const val smartping_budget_off: Int = SID_BASE + 1103
        const val smartping_limit_desc: Int = SID_BASE + 1104
        const val smartping_url_hint: Int = SID_BASE + 1105
        /**
         * Offsets 1106 to 1108 are stealth_ keys. stealth_bio_to_disable sorts before
         * stealth_change_pin_sub and stealth_set_pin_sub.
         */
        const val stealth_bio_to_disable: Int = SID_BASE + 1106
        const val stealth_change_pin_sub: Int = SID_BASE + 1107
        const val stealth_set_pin_sub: Int = SID_BASE + 1108
        /**
         * Offset 1109. This key and x_settings_label (1110) close the part of the tail that is in
         * letter order.
         */
        const val x_lock_adjust_threshold_label: Int = SID_BASE + 1109
        const val x_settings_label: Int = SID_BASE + 1110
        /**
         * Offset 1111 gives 0x7F010457, or 2130773079, the highest string id. It breaks even the
         * tail's letter order, coming after x_settings_label. It is also why stringNames has 1112
         * entries with the last at position 1111.
         */
        const val a11y_question: Int = SID_BASE + 1111
    }

    /**
     * Plural ids, two entries starting at 0x7F020000. Their names sit in pluralNames at the same
     * offsets.
     */
    object plurals {
        /**
         * PID_BASE + 0, which is 0x7F020000. Its name prefix matches the string group_ keys, but
         * the separate base keeps this id 0x10000 clear of R.string.group_auto at 0x7F010120.
         */
        const val group_servers: Int = PID_BASE + 0
        /**
         * PID_BASE + 1, which is 0x7F020001. pluralNames[1] must be "link_import_start_keys". The
         * string keys link_import_msg and link_import_title sit at 0x7F01013A and 0x7F01013B in
         * the other range.
         */
        const val link_import_start_keys: Int = PID_BASE + 1
    }

    /**
     * Drawable ids, counted from DID_BASE. Their names are kept in drawableNames at the same
     * offsets.
     */
    object drawable {
        /**
         * DID_BASE + 0, which is 0x7F030000. The two mipmap constants below carry this same value.
         */
        const val app_icon: Int = DID_BASE + 0
        /**
         * DID_BASE + 1, which is 0x7F030001. drawableNames[1] must be "worldmap".
         */
        const val worldmap: Int = DID_BASE + 1
    }

    /**
     * Has no base or names array of its own. Both members reuse the drawable range at offset 0.
     */
    object mipmap {
        /**
         * Equal to drawable.app_icon (0x7F030000), so comparing ids cannot tell the two apart.
         * Position 0 of drawableNames, "app_icon", is the only name that offset has.
         */
        const val ic_launcher: Int = DID_BASE + 0
        /**
         * Also DID_BASE + 0. Three constants therefore share 0x7F030000: drawable.app_icon,
         * mipmap.ic_launcher and this one.
         */
        const val ic_launcher_foreground: Int = DID_BASE + 0
    }

    /**
     * Key names in id order, so that a string id turns back into a name as stringNames[id -
     * SID_BASE]. It holds 1112 entries at positions 0 to 1111. Adding a key means appending both a
     * constant and a name at the same next position. Removing or inserting a name mid-array would
     * shift every later position away from its constant. This is a plain val array, because Kotlin
     * does not allow arrays as const.
     */
    val stringNames = arrayOf(
        "a11y_backspace",  // SID_BASE + 0
        "a11y_clear_logs",  // SID_BASE + 1
        "a11y_collapsed",  // SID_BASE + 2
        "a11y_decrease",  // SID_BASE + 3
        "a11y_enter_code",  // SID_BASE + 4
        "a11y_expanded",  // SID_BASE + 5
        "a11y_hint_cancel",  // SID_BASE + 6
        "a11y_hint_connect",  // SID_BASE + 7
        "a11y_hint_disconnect",  // SID_BASE + 8
        "a11y_hint_force_disconnect",  // SID_BASE + 9
        "a11y_increase",  // SID_BASE + 10
        "a11y_more",  // SID_BASE + 11
        "a11y_move_down",  // SID_BASE + 12
        "a11y_move_up",  // SID_BASE + 13
        "a11y_pin_digits",  // SID_BASE + 14
        "about_build",  // SID_BASE + 15
        "about_description",  // SID_BASE + 16
        "about_developer",  // SID_BASE + 17
        "about_developer_name",  // SID_BASE + 18
        "about_device_id",  // SID_BASE + 19
        "about_github",  // SID_BASE + 20
        "about_hwid_copied",  // SID_BASE + 21
        "about_made_with",  // SID_BASE + 22
        "about_privacy",  // SID_BASE + 23
        "about_protocols",  // SID_BASE + 24
        "about_rate_app",  // SID_BASE + 25
        "about_reset_confirm",  // SID_BASE + 26
        "about_reset_done",  // SID_BASE + 27
        "about_reset_message",  // SID_BASE + 28
        "about_reset_settings",  // SID_BASE + 29
        "about_share_app",  // SID_BASE + 30
        "about_telegram",  // SID_BASE + 31
        "about_title",  // SID_BASE + 32
        "about_version",  // SID_BASE + 33
        "about_website",  // SID_BASE + 34
        "about_xray_core",  // SID_BASE + 35
        "alert_add",  // SID_BASE + 36
        "alert_cancel",  // SID_BASE + 37
        "alert_close",  // SID_BASE + 38
        "alert_copied",  // SID_BASE + 39
        "alert_delete",  // SID_BASE + 40
        "alert_done",  // SID_BASE + 41
        "alert_error",  // SID_BASE + 42
        "alert_invalid_config",  // SID_BASE + 43
        "alert_no_server",  // SID_BASE + 44
        "alert_ok",  // SID_BASE + 45
        "alert_remove",  // SID_BASE + 46
        "alert_save",  // SID_BASE + 47
        "alert_select_first",  // SID_BASE + 48
        "alert_vpn_error",  // SID_BASE + 49
        "apns_auto",  // SID_BASE + 50
        "apns_auto_sub",  // SID_BASE + 51
        "apns_direct",  // SID_BASE + 52
        "apns_direct_sub",  // SID_BASE + 53
        "apns_status",  // SID_BASE + 54
        "apns_status_blocked",  // SID_BASE + 55
        "apns_status_desc",  // SID_BASE + 56
        "apns_status_direct",  // SID_BASE + 57
        "apns_via_vpn",  // SID_BASE + 58
        "apns_via_vpn_sub",  // SID_BASE + 59
        "app_name",  // SID_BASE + 60
        "app_title",  // SID_BASE + 61
        "apps_kind_hint",  // SID_BASE + 62
        "auto_connect_always",  // SID_BASE + 63
        "auto_connect_cellular_only",  // SID_BASE + 64
        "auto_connect_off",  // SID_BASE + 65
        "auto_connect_wifi_only",  // SID_BASE + 66
        "auto_server_cancel",  // SID_BASE + 67
        "auto_server_confirm_title",  // SID_BASE + 68
        "auto_server_connect",  // SID_BASE + 69
        "auto_server_connect_question",  // SID_BASE + 70
        "auto_server_dont_ask",  // SID_BASE + 71
        "auto_server_found",  // SID_BASE + 72
        "auto_server_help",  // SID_BASE + 73
        "auto_server_not_found",  // SID_BASE + 74
        "auto_server_scanning",  // SID_BASE + 75
        "auto_server_searching",  // SID_BASE + 76
        "auto_server_title",  // SID_BASE + 77
        "auto_server_toggle",  // SID_BASE + 78
        "autoconnect_type_last",  // SID_BASE + 79
        "autoconnect_type_lowest",  // SID_BASE + 80
        "autoconnect_type_random",  // SID_BASE + 81
        "cat_network_desc",  // SID_BASE + 82
        "cat_push_desc",  // SID_BASE + 83
        "cat_routing_desc",  // SID_BASE + 84
        "common_back",  // SID_BASE + 85
        "common_cancel",  // SID_BASE + 86
        "common_save",  // SID_BASE + 87
        "decoy_c_dubai",  // SID_BASE + 88
        "decoy_c_london",  // SID_BASE + 89
        "decoy_c_moscow",  // SID_BASE + 90
        "decoy_c_ny",  // SID_BASE + 91
        "decoy_c_title",  // SID_BASE + 92
        "decoy_c_tokyo",  // SID_BASE + 93
        "decoy_calc_error",  // SID_BASE + 94
        "decoy_cancel",  // SID_BASE + 95
        "decoy_f_budget",  // SID_BASE + 96
        "decoy_f_contract",  // SID_BASE + 97
        "decoy_f_documents",  // SID_BASE + 98
        "decoy_f_downloads",  // SID_BASE + 99
        "decoy_f_items",  // SID_BASE + 100
        "decoy_f_kb",  // SID_BASE + 101
        "decoy_f_mb",  // SID_BASE + 102
        "decoy_f_notes",  // SID_BASE + 103
        "decoy_f_title",  // SID_BASE + 104
        "decoy_n1_b",  // SID_BASE + 105
        "decoy_n1_t",  // SID_BASE + 106
        "decoy_n2_b",  // SID_BASE + 107
        "decoy_n2_t",  // SID_BASE + 108
        "decoy_n3_b",  // SID_BASE + 109
        "decoy_n3_t",  // SID_BASE + 110
        "decoy_n4_b",  // SID_BASE + 111
        "decoy_n4_t",  // SID_BASE + 112
        "decoy_new_note",  // SID_BASE + 113
        "decoy_pin_title",  // SID_BASE + 114
        "decoy_r_1",  // SID_BASE + 115
        "decoy_r_2",  // SID_BASE + 116
        "decoy_r_3",  // SID_BASE + 117
        "decoy_r_4",  // SID_BASE + 118
        "decoy_r_5",  // SID_BASE + 119
        "decoy_r_title",  // SID_BASE + 120
        "decoy_secret_hint",  // SID_BASE + 121
        "decoy_t_1",  // SID_BASE + 122
        "decoy_t_2",  // SID_BASE + 123
        "decoy_t_3",  // SID_BASE + 124
        "decoy_t_4",  // SID_BASE + 125
        "decoy_t_5",  // SID_BASE + 126
        "decoy_t_title",  // SID_BASE + 127
        "decoy_title",  // SID_BASE + 128
        "decoy_w_city",  // SID_BASE + 129
        "decoy_w_cond",  // SID_BASE + 130
        "decoy_w_hilo",  // SID_BASE + 131
        "decoy_w_now",  // SID_BASE + 132
        "desc_accent",  // SID_BASE + 133
        "desc_adaptive_dpi",  // SID_BASE + 134
        "desc_advanced",  // SID_BASE + 135
        "desc_apns_mode",  // SID_BASE + 136
        "desc_app_autostart",  // SID_BASE + 137
        "desc_auto_connect",  // SID_BASE + 138
        "desc_auto_connect_mode",  // SID_BASE + 139
        "desc_auto_fix",  // SID_BASE + 140
        "desc_auto_reconnect",  // SID_BASE + 141
        "desc_bypass_lan",  // SID_BASE + 142
        "desc_connect_timeout",  // SID_BASE + 143
        "desc_direct_probes",  // SID_BASE + 144
        "desc_dns",  // SID_BASE + 145
        "desc_dns_from_json",  // SID_BASE + 146
        "desc_exclude_countries",  // SID_BASE + 147
        "desc_excluded_routes",  // SID_BASE + 148
        "desc_fingerprint",  // SID_BASE + 149
        "desc_frag_packets",  // SID_BASE + 150
        "desc_frag_profile",  // SID_BASE + 151
        "desc_fragment",  // SID_BASE + 152
        "desc_fragment_interval",  // SID_BASE + 153
        "desc_fragment_length",  // SID_BASE + 154
        "desc_fragment_maxsplit",  // SID_BASE + 155
        "desc_group_by_country",  // SID_BASE + 156
        "desc_group_mode",  // SID_BASE + 157
        "desc_home_region",  // SID_BASE + 158
        "desc_ipv6",  // SID_BASE + 159
        "desc_keep_alive",  // SID_BASE + 160
        "desc_kill_switch",  // SID_BASE + 161
        "desc_language",  // SID_BASE + 162
        "desc_log_level",  // SID_BASE + 163
        "desc_mode",  // SID_BASE + 164
        "desc_mtu",  // SID_BASE + 165
        "desc_mux",  // SID_BASE + 166
        "desc_mux_concurrency",  // SID_BASE + 167
        "desc_mux_quic",  // SID_BASE + 168
        "desc_mux_xudp",  // SID_BASE + 169
        "desc_noises",  // SID_BASE + 170
        "desc_noises_delay",  // SID_BASE + 171
        "desc_noises_value",  // SID_BASE + 172
        "desc_obfuscation",  // SID_BASE + 173
        "desc_ping_display",  // SID_BASE + 174
        "desc_ping_method",  // SID_BASE + 175
        "desc_ping_on_open",  // SID_BASE + 176
        "desc_ping_timeout",  // SID_BASE + 177
        "desc_ping_url",  // SID_BASE + 178
        "desc_power_save",  // SID_BASE + 179
        "desc_routing_mode",  // SID_BASE + 180
        "desc_sidebar_hide",  // SID_BASE + 181
        "desc_skip_dead",  // SID_BASE + 182
        "desc_sniffing",  // SID_BASE + 183
        "desc_sniffing_route",  // SID_BASE + 184
        "desc_sort_order",  // SID_BASE + 185
        "desc_stealth",  // SID_BASE + 186
        "desc_sub_auto_all",  // SID_BASE + 187
        "desc_sub_timeout",  // SID_BASE + 188
        "desc_sub_update_open",  // SID_BASE + 189
        "desc_theme",  // SID_BASE + 190
        "desc_verify_conn",  // SID_BASE + 191
        "desc_warp",  // SID_BASE + 192
        "desktop_copied",  // SID_BASE + 193
        "desktop_helper_failed",  // SID_BASE + 194
        "desktop_helper_install",  // SID_BASE + 195
        "desktop_helper_prompt",  // SID_BASE + 196
        "desktop_helper_text",  // SID_BASE + 197
        "desktop_helper_title",  // SID_BASE + 198
        "desktop_qr_unavailable",  // SID_BASE + 199
        "diag2_act_ignore",  // SID_BASE + 200
        "diag2_act_restart",  // SID_BASE + 201
        "diag2_act_switch",  // SID_BASE + 202
        "diag2_act_tune",  // SID_BASE + 203
        "diag2_device",  // SID_BASE + 204
        "diag2_device_msg",  // SID_BASE + 205
        "diag2_handshake",  // SID_BASE + 206
        "diag2_handshake_msg",  // SID_BASE + 207
        "diag2_healthy",  // SID_BASE + 208
        "diag2_healthy_msg",  // SID_BASE + 209
        "diag2_no_egress",  // SID_BASE + 210
        "diag2_no_egress_msg",  // SID_BASE + 211
        "diag2_no_network",  // SID_BASE + 212
        "diag2_no_network_msg",  // SID_BASE + 213
        "diag2_restricted",  // SID_BASE + 214
        "diag2_restricted_msg",  // SID_BASE + 215
        "diag2_server_unreachable",  // SID_BASE + 216
        "diag2_server_unreachable_msg",  // SID_BASE + 217
        "diag_accessible",  // SID_BASE + 218
        "diag_blocked",  // SID_BASE + 219
        "diag_conn_title",  // SID_BASE + 220
        "diag_dead_tunnel",  // SID_BASE + 221
        "diag_dpi",  // SID_BASE + 222
        "diag_enable_frag",  // SID_BASE + 223
        "diag_no_internet",  // SID_BASE + 224
        "diag_not_connected",  // SID_BASE + 225
        "diag_server_blocked",  // SID_BASE + 226
        "diag_start",  // SID_BASE + 227
        "diag_subtitle",  // SID_BASE + 228
        "diag_title",  // SID_BASE + 229
        "diag_try_warp",  // SID_BASE + 230
        "disguise_off",  // SID_BASE + 231
        "dnsfix_keep",  // SID_BASE + 232
        "dnsfix_msg",  // SID_BASE + 233
        "dnsfix_switch",  // SID_BASE + 234
        "dnsfix_title",  // SID_BASE + 235
        "empty_add_server",  // SID_BASE + 236
        "empty_protocols",  // SID_BASE + 237
        "error_build_awg",  // SID_BASE + 238
        "error_build_hy2",  // SID_BASE + 239
        "error_build_xray",  // SID_BASE + 240
        "error_device_limit",  // SID_BASE + 241
        "error_empty_subscription",  // SID_BASE + 242
        "error_http__d",  // SID_BASE + 243
        "error_invalid_response",  // SID_BASE + 244
        "error_invalid_url",  // SID_BASE + 245
        "error_save_config",  // SID_BASE + 246
        "error_tunnel_config",  // SID_BASE + 247
        "error_tunnel_crashed",  // SID_BASE + 248
        "error_tunnel_generic",  // SID_BASE + 249
        "error_tunnel_proxy",  // SID_BASE + 250
        "error_tunnel_xray",  // SID_BASE + 251
        "exclude_empty",  // SID_BASE + 252
        "exclude_none",  // SID_BASE + 253
        "excluded_routes_clear",  // SID_BASE + 254
        "excluded_routes_clear_msg",  // SID_BASE + 255
        "exit_in_home",  // SID_BASE + 256
        "failover_all_down",  // SID_BASE + 257
        "failover_switched",  // SID_BASE + 258
        "form_export_json",  // SID_BASE + 259
        "form_invalid",  // SID_BASE + 260
        "fp_random",  // SID_BASE + 261
        "frag_aggressive",  // SID_BASE + 262
        "frag_custom",  // SID_BASE + 263
        "frag_iran",  // SID_BASE + 264
        "frag_off",  // SID_BASE + 265
        "frag_russia",  // SID_BASE + 266
        "geo_change_urls",  // SID_BASE + 267
        "geo_codes_used",  // SID_BASE + 268
        "geo_default",  // SID_BASE + 269
        "geo_explain",  // SID_BASE + 270
        "geo_not_downloaded",  // SID_BASE + 271
        "geo_skipped",  // SID_BASE + 272
        "geo_title",  // SID_BASE + 273
        "geo_update_now",  // SID_BASE + 274
        "geo_updated",  // SID_BASE + 275
        "geo_updated_ok",  // SID_BASE + 276
        "geo_updating",  // SID_BASE + 277
        "geo_urls_hint",  // SID_BASE + 278
        "globe_connect",  // SID_BASE + 279
        "globe_countries",  // SID_BASE + 280
        "globe_fastest",  // SID_BASE + 281
        "globe_hint",  // SID_BASE + 282
        "globe_list_header",  // SID_BASE + 283
        "globe_no_servers",  // SID_BASE + 284
        "globe_ping",  // SID_BASE + 285
        "globe_servers",  // SID_BASE + 286
        "globe_title",  // SID_BASE + 287
        "group_auto",  // SID_BASE + 288
        "group_country",  // SID_BASE + 289
        "group_flat",  // SID_BASE + 290
        "group_members",  // SID_BASE + 291
        "group_subscription",  // SID_BASE + 292
        "hammer_import_failed",  // SID_BASE + 293
        "hammer_import_success",  // SID_BASE + 294
        "hint_add_server",  // SID_BASE + 295
        "hint_switch_mode",  // SID_BASE + 296
        "hint_tap_to_connect",  // SID_BASE + 297
        "home_region_auto",  // SID_BASE + 298
        "hwid_locked",  // SID_BASE + 299
        "import_invalid",  // SID_BASE + 300
        "import_success",  // SID_BASE + 301
        "json_auto_of",  // SID_BASE + 302
        "keep_alive_off",  // SID_BASE + 303
        "keep_alive_on",  // SID_BASE + 304
        "keys_hide",  // SID_BASE + 305
        "keys_show",  // SID_BASE + 306
        "keys_title",  // SID_BASE + 307
        "lang_en",  // SID_BASE + 308
        "lang_es",  // SID_BASE + 309
        "lang_fa",  // SID_BASE + 310
        "lang_ru",  // SID_BASE + 311
        "lang_system",  // SID_BASE + 312
        "lang_zh",  // SID_BASE + 313
        "link_import_msg",  // SID_BASE + 314
        "link_import_title",  // SID_BASE + 315
        "localfix_disable",  // SID_BASE + 316
        "localfix_frag",  // SID_BASE + 317
        "localfix_keep",  // SID_BASE + 318
        "localfix_msg",  // SID_BASE + 319
        "localfix_title",  // SID_BASE + 320
        "localfix_warp",  // SID_BASE + 321
        "lock_hint",  // SID_BASE + 322
        "lock_title",  // SID_BASE + 323
        "logs_export",  // SID_BASE + 324
        "logs_filter_all",  // SID_BASE + 325
        "logs_search",  // SID_BASE + 326
        "mode_country_none",  // SID_BASE + 327
        "mode_expert",  // SID_BASE + 328
        "mode_expert_short",  // SID_BASE + 329
        "mode_simple",  // SID_BASE + 330
        "mode_simple_short",  // SID_BASE + 331
        "mux_quic_allow",  // SID_BASE + 332
        "mux_quic_reject",  // SID_BASE + 333
        "mux_quic_skip",  // SID_BASE + 334
        "noises_type_array",  // SID_BASE + 335
        "noises_type_base64",  // SID_BASE + 336
        "noises_type_hex",  // SID_BASE + 337
        "noises_type_rand",  // SID_BASE + 338
        "noises_type_str",  // SID_BASE + 339
        "notif_channel_subs",  // SID_BASE + 340
        "notif_channel_updates",  // SID_BASE + 341
        "notif_sub_added_body",  // SID_BASE + 342
        "notif_sub_added_title",  // SID_BASE + 343
        "notif_sub_expire",  // SID_BASE + 344
        "notif_sub_expire_body",  // SID_BASE + 345
        "notif_sub_expire_title",  // SID_BASE + 346
        "obf_custom",  // SID_BASE + 347
        "obf_hint",  // SID_BASE + 348
        "obf_noise_d",  // SID_BASE + 349
        "obf_off",  // SID_BASE + 350
        "obf_salamander_d",  // SID_BASE + 351
        "obf_sudoku_d",  // SID_BASE + 352
        "onboard_privacy",  // SID_BASE + 353
        "onboard_servers",  // SID_BASE + 354
        "onboard_speed",  // SID_BASE + 355
        "onboard_start",  // SID_BASE + 356
        "onboard_tagline",  // SID_BASE + 357
        "onboard_vpn_note",  // SID_BASE + 358
        "outline_fetch_failed",  // SID_BASE + 359
        "outline_fetching",  // SID_BASE + 360
        "outline_prefix_note",  // SID_BASE + 361
        "panel_help",  // SID_BASE + 362
        "panel_help_desc",  // SID_BASE + 363
        "panel_help_on",  // SID_BASE + 364
        "panel_renew",  // SID_BASE + 365
        "panel_report",  // SID_BASE + 366
        "panel_report_failed",  // SID_BASE + 367
        "panel_report_hint",  // SID_BASE + 368
        "panel_report_needs_consent",  // SID_BASE + 369
        "panel_report_preview",  // SID_BASE + 370
        "panel_report_send",  // SID_BASE + 371
        "panel_report_sent",  // SID_BASE + 372
        "panel_report_too_many",  // SID_BASE + 373
        "panel_reserve_active",  // SID_BASE + 374
        "panel_status",  // SID_BASE + 375
        "panel_status_active",  // SID_BASE + 376
        "panel_status_disabled",  // SID_BASE + 377
        "panel_status_expired",  // SID_BASE + 378
        "panel_status_limited",  // SID_BASE + 379
        "panel_unsigned",  // SID_BASE + 380
        "ping_button",  // SID_BASE + 381
        "ping_checking",  // SID_BASE + 382
        "ping_display_icon",  // SID_BASE + 383
        "ping_display_time",  // SID_BASE + 384
        "ping_fair",  // SID_BASE + 385
        "ping_good",  // SID_BASE + 386
        "ping_poor",  // SID_BASE + 387
        "ping_timeout",  // SID_BASE + 388
        "ping_unverified",  // SID_BASE + 389
        "ping_url_default",  // SID_BASE + 390
        "qr_add_as_sub",  // SID_BASE + 391
        "qr_camera_denied",  // SID_BASE + 392
        "qr_camera_error",  // SID_BASE + 393
        "qr_hint",  // SID_BASE + 394
        "qr_title",  // SID_BASE + 395
        "qr_url_detected",  // SID_BASE + 396
        "quality_excellent",  // SID_BASE + 397
        "quality_fair",  // SID_BASE + 398
        "quality_good",  // SID_BASE + 399
        "quality_poor",  // SID_BASE + 400
        "route_apps_all",  // SID_BASE + 401
        "route_apps_except",  // SID_BASE + 402
        "route_apps_only",  // SID_BASE + 403
        "route_card_title",  // SID_BASE + 404
        "route_conflict_combine",  // SID_BASE + 405
        "route_conflict_keep_apps",  // SID_BASE + 406
        "route_conflict_keep_sites",  // SID_BASE + 407
        "route_conflict_text",  // SID_BASE + 408
        "route_conflict_title",  // SID_BASE + 409
        "route_fix_add_browser",  // SID_BASE + 410
        "route_fix_all_apps",  // SID_BASE + 411
        "route_order",  // SID_BASE + 412
        "route_result_all",  // SID_BASE + 413
        "route_result_apps_except",  // SID_BASE + 414
        "route_result_apps_only",  // SID_BASE + 415
        "route_result_sites_except",  // SID_BASE + 416
        "route_result_sites_except_apps",  // SID_BASE + 417
        "route_result_sites_only",  // SID_BASE + 418
        "route_result_sites_only_apps",  // SID_BASE + 419
        "route_short",  // SID_BASE + 420
        "route_short_apps_all",  // SID_BASE + 421
        "route_short_apps_except",  // SID_BASE + 422
        "route_short_apps_only",  // SID_BASE + 423
        "route_short_sites_all",  // SID_BASE + 424
        "route_short_sites_except",  // SID_BASE + 425
        "route_short_sites_only",  // SID_BASE + 426
        "route_sites_all",  // SID_BASE + 427
        "route_sites_except",  // SID_BASE + 428
        "route_sites_only",  // SID_BASE + 429
        "route_warn_apps_empty",  // SID_BASE + 430
        "route_warn_browser",  // SID_BASE + 431
        "route_warn_sites_empty",  // SID_BASE + 432
        "route_warn_sites_only",  // SID_BASE + 433
        "routing_add_rule",  // SID_BASE + 434
        "routing_block_domains",  // SID_BASE + 435
        "routing_block_ips",  // SID_BASE + 436
        "routing_bypass_lan",  // SID_BASE + 437
        "routing_bypass_lan_cn",  // SID_BASE + 438
        "routing_cdn_add",  // SID_BASE + 439
        "routing_cdn_added",  // SID_BASE + 440
        "routing_cdn_presets",  // SID_BASE + 441
        "routing_custom",  // SID_BASE + 442
        "routing_custom_rules",  // SID_BASE + 443
        "routing_direct_domains",  // SID_BASE + 444
        "routing_direct_ips",  // SID_BASE + 445
        "routing_domain_placeholder",  // SID_BASE + 446
        "routing_ip_placeholder",  // SID_BASE + 447
        "routing_mode",  // SID_BASE + 448
        "routing_proxy_all",  // SID_BASE + 449
        "routing_rules_count__d",  // SID_BASE + 450
        "rules_add",  // SID_BASE + 451
        "rules_empty",  // SID_BASE + 452
        "rules_hint_domain",  // SID_BASE + 453
        "rules_hint_ip",  // SID_BASE + 454
        "rules_no_geo_msg",  // SID_BASE + 455
        "rules_no_geo_title",  // SID_BASE + 456
        "safety_channel",  // SID_BASE + 457
        "safety_choose_server",  // SID_BASE + 458
        "safety_dismiss",  // SID_BASE + 459
        "safety_notice",  // SID_BASE + 460
        "safety_notice_detail",  // SID_BASE + 461
        "safety_try_again",  // SID_BASE + 462
        "scope_all",  // SID_BASE + 463
        "scope_budget",  // SID_BASE + 464
        "scope_button",  // SID_BASE + 465
        "scope_keys",  // SID_BASE + 466
        "scope_limit",  // SID_BASE + 467
        "scope_minutes",  // SID_BASE + 468
        "scope_none",  // SID_BASE + 469
        "scope_p_fast",  // SID_BASE + 470
        "scope_p_fast_d",  // SID_BASE + 471
        "scope_p_full",  // SID_BASE + 472
        "scope_p_full_d",  // SID_BASE + 473
        "scope_p_normal",  // SID_BASE + 474
        "scope_p_normal_d",  // SID_BASE + 475
        "scope_preset",  // SID_BASE + 476
        "scope_sub",  // SID_BASE + 477
        "scope_subs",  // SID_BASE + 478
        "scope_summary",  // SID_BASE + 479
        "scope_title",  // SID_BASE + 480
        "send_tv_choose",  // SID_BASE + 481
        "send_tv_code_body",  // SID_BASE + 482
        "send_tv_code_hint",  // SID_BASE + 483
        "send_tv_code_need_tv",  // SID_BASE + 484
        "send_tv_code_title",  // SID_BASE + 485
        "send_tv_confirm_body",  // SID_BASE + 486
        "send_tv_confirm_title",  // SID_BASE + 487
        "send_tv_counts",  // SID_BASE + 488
        "send_tv_desc",  // SID_BASE + 489
        "send_tv_differ",  // SID_BASE + 490
        "send_tv_done",  // SID_BASE + 491
        "send_tv_done_failed",  // SID_BASE + 492
        "send_tv_fail_busy",  // SID_BASE + 493
        "send_tv_fail_code",  // SID_BASE + 494
        "send_tv_fail_key",  // SID_BASE + 495
        "send_tv_fail_log_denied",  // SID_BASE + 496
        "send_tv_fail_log_unsupported",  // SID_BASE + 497
        "send_tv_fail_payload",  // SID_BASE + 498
        "send_tv_fail_protocol",  // SID_BASE + 499
        "send_tv_fail_rejected",  // SID_BASE + 500
        "send_tv_fail_sas",  // SID_BASE + 501
        "send_tv_fail_timeout",  // SID_BASE + 502
        "send_tv_fail_tried",  // SID_BASE + 503
        "send_tv_fail_unreachable",  // SID_BASE + 504
        "send_tv_fail_version",  // SID_BASE + 505
        "send_tv_found",  // SID_BASE + 506
        "send_tv_from_cache",  // SID_BASE + 507
        "send_tv_get_log",  // SID_BASE + 508
        "send_tv_get_log_desc",  // SID_BASE + 509
        "send_tv_log_done",  // SID_BASE + 510
        "send_tv_log_pick_tv",  // SID_BASE + 511
        "send_tv_log_save",  // SID_BASE + 512
        "send_tv_log_share",  // SID_BASE + 513
        "send_tv_log_waiting",  // SID_BASE + 514
        "send_tv_log_waiting_hint",  // SID_BASE + 515
        "send_tv_manual_keys",  // SID_BASE + 516
        "send_tv_match",  // SID_BASE + 517
        "send_tv_none",  // SID_BASE + 518
        "send_tv_none_imported",  // SID_BASE + 519
        "send_tv_nothing",  // SID_BASE + 520
        "send_tv_scan",  // SID_BASE + 521
        "send_tv_searching",  // SID_BASE + 522
        "send_tv_send",  // SID_BASE + 523
        "send_tv_sending",  // SID_BASE + 524
        "send_tv_sub_servers",  // SID_BASE + 525
        "send_tv_title",  // SID_BASE + 526
        "send_tv_to",  // SID_BASE + 527
        "send_tv_too_big",  // SID_BASE + 528
        "send_tv_try_again",  // SID_BASE + 529
        "server_change",  // SID_BASE + 530
        "server_searching_short",  // SID_BASE + 531
        "server_select",  // SID_BASE + 532
        "servers_add_server",  // SID_BASE + 533
        "servers_add_subscription",  // SID_BASE + 534
        "servers_add_url",  // SID_BASE + 535
        "servers_add_warp",  // SID_BASE + 536
        "servers_added",  // SID_BASE + 537
        "servers_address",  // SID_BASE + 538
        "servers_all",  // SID_BASE + 539
        "servers_already_exists",  // SID_BASE + 540
        "servers_best_server",  // SID_BASE + 541
        "servers_clipboard_empty",  // SID_BASE + 542
        "servers_copy_config",  // SID_BASE + 543
        "servers_count_suffix",  // SID_BASE + 544
        "servers_export_all",  // SID_BASE + 545
        "servers_favorite",  // SID_BASE + 546
        "servers_favorites",  // SID_BASE + 547
        "servers_import_clipboard",  // SID_BASE + 548
        "servers_import_file",  // SID_BASE + 549
        "servers_import_file_failed",  // SID_BASE + 550
        "servers_imported__d",  // SID_BASE + 551
        "servers_info",  // SID_BASE + 552
        "servers_invalid_url",  // SID_BASE + 553
        "servers_name",  // SID_BASE + 554
        "servers_no_valid_urls",  // SID_BASE + 555
        "servers_paste_url",  // SID_BASE + 556
        "servers_protocol",  // SID_BASE + 557
        "servers_quick_connect",  // SID_BASE + 558
        "servers_scan_qr",  // SID_BASE + 559
        "servers_title",  // SID_BASE + 560
        "servers_transport",  // SID_BASE + 561
        "servers_unfavorite",  // SID_BASE + 562
        "servers_unrecognized_qr",  // SID_BASE + 563
        "servers_unsupported",  // SID_BASE + 564
        "servers_url_placeholder",  // SID_BASE + 565
        "set_accent",  // SID_BASE + 566
        "set_app_autostart",  // SID_BASE + 567
        "set_autoconnect_type",  // SID_BASE + 568
        "set_direct_probes",  // SID_BASE + 569
        "set_dns_from_json",  // SID_BASE + 570
        "set_excluded_routes",  // SID_BASE + 571
        "set_frag_packets",  // SID_BASE + 572
        "set_mux_quic",  // SID_BASE + 573
        "set_mux_xudp",  // SID_BASE + 574
        "set_noises",  // SID_BASE + 575
        "set_noises_delay",  // SID_BASE + 576
        "set_noises_type",  // SID_BASE + 577
        "set_noises_value",  // SID_BASE + 578
        "set_ping_display",  // SID_BASE + 579
        "set_ping_on_open",  // SID_BASE + 580
        "set_ping_timeout",  // SID_BASE + 581
        "set_ping_url",  // SID_BASE + 582
        "set_sub_auto_all",  // SID_BASE + 583
        "set_sub_update_open",  // SID_BASE + 584
        "settings_about",  // SID_BASE + 585
        "settings_adaptive_dpi",  // SID_BASE + 586
        "settings_advanced",  // SID_BASE + 587
        "settings_apns_mode",  // SID_BASE + 588
        "settings_app",  // SID_BASE + 589
        "settings_auto_connect",  // SID_BASE + 590
        "settings_auto_connect_mode",  // SID_BASE + 591
        "settings_auto_fix",  // SID_BASE + 592
        "settings_auto_reconnect",  // SID_BASE + 593
        "settings_bypass_lan",  // SID_BASE + 594
        "settings_cat_antiblock",  // SID_BASE + 595
        "settings_cat_push",  // SID_BASE + 596
        "settings_cat_tunnel",  // SID_BASE + 597
        "settings_categories",  // SID_BASE + 598
        "settings_connect_timeout",  // SID_BASE + 599
        "settings_custom_value",  // SID_BASE + 600
        "settings_debug",  // SID_BASE + 601
        "settings_dns",  // SID_BASE + 602
        "settings_dns_custom",  // SID_BASE + 603
        "settings_exclude_countries",  // SID_BASE + 604
        "settings_export",  // SID_BASE + 605
        "settings_fingerprint",  // SID_BASE + 606
        "settings_frag_profile",  // SID_BASE + 607
        "settings_fragment",  // SID_BASE + 608
        "settings_fragment_interval",  // SID_BASE + 609
        "settings_fragment_length",  // SID_BASE + 610
        "settings_fragment_maxsplit",  // SID_BASE + 611
        "settings_group_by_country",  // SID_BASE + 612
        "settings_group_mode",  // SID_BASE + 613
        "settings_home_region",  // SID_BASE + 614
        "settings_import",  // SID_BASE + 615
        "settings_ipv6",  // SID_BASE + 616
        "settings_keep_alive",  // SID_BASE + 617
        "settings_kill_switch",  // SID_BASE + 618
        "settings_language",  // SID_BASE + 619
        "settings_log_level",  // SID_BASE + 620
        "settings_logs",  // SID_BASE + 621
        "settings_mtu",  // SID_BASE + 622
        "settings_mux",  // SID_BASE + 623
        "settings_mux_concurrency",  // SID_BASE + 624
        "settings_network",  // SID_BASE + 625
        "settings_obfuscation",  // SID_BASE + 626
        "settings_ping",  // SID_BASE + 627
        "settings_ping_method",  // SID_BASE + 628
        "settings_power_save",  // SID_BASE + 629
        "settings_privacy",  // SID_BASE + 630
        "settings_protocols",  // SID_BASE + 631
        "settings_protocols_value",  // SID_BASE + 632
        "settings_reapplying",  // SID_BASE + 633
        "settings_routing",  // SID_BASE + 634
        "settings_send_hwid",  // SID_BASE + 635
        "settings_send_hwid_desc",  // SID_BASE + 636
        "settings_skip_dead",  // SID_BASE + 637
        "settings_sniffing",  // SID_BASE + 638
        "settings_sniffing_route_only",  // SID_BASE + 639
        "settings_sort_order",  // SID_BASE + 640
        "settings_stealth",  // SID_BASE + 641
        "settings_subscriptions",  // SID_BASE + 642
        "settings_theme",  // SID_BASE + 643
        "settings_title",  // SID_BASE + 644
        "settings_verify_conn",  // SID_BASE + 645
        "settings_warp",  // SID_BASE + 646
        "settings_xray_core",  // SID_BASE + 647
        "sidebar_collapse",  // SID_BASE + 648
        "sidebar_disconnect",  // SID_BASE + 649
        "sidebar_hide",  // SID_BASE + 650
        "sidebar_servers",  // SID_BASE + 651
        "sidebar_show_all",  // SID_BASE + 652
        "sidebar_show_menu",  // SID_BASE + 653
        "simple_paste",  // SID_BASE + 654
        "simple_sub_refreshing",  // SID_BASE + 655
        "simple_sub_updated",  // SID_BASE + 656
        "sites_add",  // SID_BASE + 657
        "sites_applies_hint",  // SID_BASE + 658
        "sites_empty",  // SID_BASE + 659
        "sites_invalid",  // SID_BASE + 660
        "sites_kind_hint",  // SID_BASE + 661
        "sites_mode_all",  // SID_BASE + 662
        "sites_mode_all_desc",  // SID_BASE + 663
        "sites_mode_except",  // SID_BASE + 664
        "sites_mode_except_desc",  // SID_BASE + 665
        "sites_mode_only",  // SID_BASE + 666
        "sites_mode_only_desc",  // SID_BASE + 667
        "sites_own",  // SID_BASE + 668
        "sites_placeholder",  // SID_BASE + 669
        "sites_popular",  // SID_BASE + 670
        "sites_preview_domain",  // SID_BASE + 671
        "sites_preview_guess",  // SID_BASE + 672
        "sites_preview_invalid",  // SID_BASE + 673
        "sites_preview_ip",  // SID_BASE + 674
        "sites_preview_preset",  // SID_BASE + 675
        "sites_related_add",  // SID_BASE + 676
        "sites_related_hint",  // SID_BASE + 677
        "sites_row_desc",  // SID_BASE + 678
        "sites_skipped",  // SID_BASE + 679
        "sites_subdomains_hint",  // SID_BASE + 680
        "sites_title",  // SID_BASE + 681
        "smartping_bad_host",  // SID_BASE + 682
        "smartping_cancelling",  // SID_BASE + 683
        "smartping_checking_server",  // SID_BASE + 684
        "smartping_connect_best",  // SID_BASE + 685
        "smartping_copy_logs",  // SID_BASE + 686
        "smartping_done",  // SID_BASE + 687
        "smartping_go_settings",  // SID_BASE + 688
        "smartping_how_step1",  // SID_BASE + 689
        "smartping_how_step2",  // SID_BASE + 690
        "smartping_how_step3",  // SID_BASE + 691
        "smartping_how_title",  // SID_BASE + 692
        "smartping_no_profile",  // SID_BASE + 693
        "smartping_no_profile_desc",  // SID_BASE + 694
        "smartping_no_servers",  // SID_BASE + 695
        "smartping_none_accessible",  // SID_BASE + 696
        "smartping_phase1",  // SID_BASE + 697
        "smartping_phase2",  // SID_BASE + 698
        "smartping_pinging_progress",  // SID_BASE + 699
        "smartping_progress",  // SID_BASE + 700
        "smartping_remove_template",  // SID_BASE + 701
        "smartping_save_invalid",  // SID_BASE + 702
        "smartping_save_template",  // SID_BASE + 703
        "smartping_saved_title",  // SID_BASE + 704
        "smartping_saved_toast",  // SID_BASE + 705
        "smartping_start",  // SID_BASE + 706
        "smartping_subtitle",  // SID_BASE + 707
        "smartping_title",  // SID_BASE + 708
        "smartping_unverified",  // SID_BASE + 709
        "sort_country",  // SID_BASE + 710
        "sort_name",  // SID_BASE + 711
        "sort_offer_action",  // SID_BASE + 712
        "sort_offer_done",  // SID_BASE + 713
        "sort_offer_later",  // SID_BASE + 714
        "sort_offer_msg",  // SID_BASE + 715
        "sort_ping",  // SID_BASE + 716
        "sort_title",  // SID_BASE + 717
        "sort_without",  // SID_BASE + 718
        "speed_format",  // SID_BASE + 719
        "start_key_prefix",  // SID_BASE + 720
        "stats_speed",  // SID_BASE + 721
        "stats_total",  // SID_BASE + 722
        "status_connect_timeout",  // SID_BASE + 723
        "status_connected",  // SID_BASE + 724
        "status_connecting",  // SID_BASE + 725
        "status_disconnected",  // SID_BASE + 726
        "status_disconnecting",  // SID_BASE + 727
        "status_finding_best",  // SID_BASE + 728
        "status_network_changed",  // SID_BASE + 729
        "status_no_traffic",  // SID_BASE + 730
        "status_no_traffic_switching",  // SID_BASE + 731
        "status_reconnecting",  // SID_BASE + 732
        "status_retry_failed",  // SID_BASE + 733
        "status_tap_to_cancel",  // SID_BASE + 734
        "status_tap_to_connect",  // SID_BASE + 735
        "stealth_change_pin",  // SID_BASE + 736
        "stealth_confirm_pin",  // SID_BASE + 737
        "stealth_desc",  // SID_BASE + 738
        "stealth_disable",  // SID_BASE + 739
        "stealth_enable",  // SID_BASE + 740
        "stealth_enabled_msg",  // SID_BASE + 741
        "stealth_enabled_title",  // SID_BASE + 742
        "stealth_hold_section",  // SID_BASE + 743
        "stealth_on_msg",  // SID_BASE + 744
        "stealth_on_short",  // SID_BASE + 745
        "stealth_pin_changed",  // SID_BASE + 746
        "stealth_pin_mismatch",  // SID_BASE + 747
        "stealth_pin_section",  // SID_BASE + 748
        "stealth_pin_short",  // SID_BASE + 749
        "stealth_set_pin",  // SID_BASE + 750
        "stealth_unlock_note",  // SID_BASE + 751
        "sub_active_until",  // SID_BASE + 752
        "sub_add",  // SID_BASE + 753
        "sub_add_fetch",  // SID_BASE + 754
        "sub_added__d",  // SID_BASE + 755
        "sub_already_added",  // SID_BASE + 756
        "sub_autoupdate",  // SID_BASE + 757
        "sub_blocked_connect",  // SID_BASE + 758
        "sub_bootstrap",  // SID_BASE + 759
        "sub_copy_url",  // SID_BASE + 760
        "sub_decrypt_failed",  // SID_BASE + 761
        "sub_delete",  // SID_BASE + 762
        "sub_delete_confirm_msg",  // SID_BASE + 763
        "sub_delete_confirm_title",  // SID_BASE + 764
        "sub_edit_name",  // SID_BASE + 765
        "sub_edit_url",  // SID_BASE + 766
        "sub_expire_in",  // SID_BASE + 767
        "sub_expired",  // SID_BASE + 768
        "sub_expired_banner",  // SID_BASE + 769
        "sub_expires",  // SID_BASE + 770
        "sub_fetch_failed",  // SID_BASE + 771
        "sub_fetching",  // SID_BASE + 772
        "sub_hide_url",  // SID_BASE + 773
        "sub_hwid_enable_and_retry",  // SID_BASE + 774
        "sub_hwid_max_devices",  // SID_BASE + 775
        "sub_hwid_not_supported",  // SID_BASE + 776
        "sub_hwid_required_message",  // SID_BASE + 777
        "sub_hwid_required_title",  // SID_BASE + 778
        "sub_import_partial",  // SID_BASE + 779
        "sub_name_placeholder",  // SID_BASE + 780
        "sub_never",  // SID_BASE + 781
        "sub_no_subscription",  // SID_BASE + 782
        "sub_paste_url",  // SID_BASE + 783
        "sub_refill_in",  // SID_BASE + 784
        "sub_refresh_all",  // SID_BASE + 785
        "sub_refresh_now",  // SID_BASE + 786
        "sub_refreshing",  // SID_BASE + 787
        "sub_remove_message",  // SID_BASE + 788
        "sub_remove_title",  // SID_BASE + 789
        "sub_renew",  // SID_BASE + 790
        "sub_reorder",  // SID_BASE + 791
        "sub_reorder_hint",  // SID_BASE + 792
        "sub_reorder_title",  // SID_BASE + 793
        "sub_servers__d",  // SID_BASE + 794
        "sub_servers_label",  // SID_BASE + 795
        "sub_show_url",  // SID_BASE + 796
        "sub_state_device_limit",  // SID_BASE + 797
        "sub_state_disabled",  // SID_BASE + 798
        "sub_state_expired",  // SID_BASE + 799
        "sub_state_generic",  // SID_BASE + 800
        "sub_state_hwid_required",  // SID_BASE + 801
        "sub_state_limited",  // SID_BASE + 802
        "sub_state_no_hosts",  // SID_BASE + 803
        "sub_subscription",  // SID_BASE + 804
        "sub_tap_to_add",  // SID_BASE + 805
        "sub_timeout",  // SID_BASE + 806
        "sub_timeout_seconds",  // SID_BASE + 807
        "sub_unreachable",  // SID_BASE + 808
        "sub_updated",  // SID_BASE + 809
        "sub_url_copied",  // SID_BASE + 810
        "sub_url_hidden",  // SID_BASE + 811
        "sub_url_shown",  // SID_BASE + 812
        "sub_usage",  // SID_BASE + 813
        "switch_message",  // SID_BASE + 814
        "switch_reconnect",  // SID_BASE + 815
        "switch_reconnect_always",  // SID_BASE + 816
        "switch_select_only",  // SID_BASE + 817
        "switch_switching",  // SID_BASE + 818
        "switch_title",  // SID_BASE + 819
        "tab_connect",  // SID_BASE + 820
        "tab_connect_short",  // SID_BASE + 821
        "tab_more_short",  // SID_BASE + 822
        "tab_ping_short",  // SID_BASE + 823
        "tab_settings",  // SID_BASE + 824
        "theme_dark",  // SID_BASE + 825
        "theme_light",  // SID_BASE + 826
        "theme_system",  // SID_BASE + 827
        "tv_act_actions",  // SID_BASE + 828
        "tv_act_fav",  // SID_BASE + 829
        "tv_act_sort",  // SID_BASE + 830
        "tv_act_unfav",  // SID_BASE + 831
        "tv_add_from_phone",  // SID_BASE + 832
        "tv_apps_desc_all",  // SID_BASE + 833
        "tv_apps_desc_except",  // SID_BASE + 834
        "tv_apps_desc_only",  // SID_BASE + 835
        "tv_apps_direct",  // SID_BASE + 836
        "tv_apps_empty_warn",  // SID_BASE + 837
        "tv_apps_hint",  // SID_BASE + 838
        "tv_apps_kind_hint",  // SID_BASE + 839
        "tv_apps_loading",  // SID_BASE + 840
        "tv_apps_mode_all",  // SID_BASE + 841
        "tv_apps_mode_except",  // SID_BASE + 842
        "tv_apps_mode_only",  // SID_BASE + 843
        "tv_apps_none",  // SID_BASE + 844
        "tv_apps_row_desc",  // SID_BASE + 845
        "tv_apps_row_title",  // SID_BASE + 846
        "tv_apps_show_all",  // SID_BASE + 847
        "tv_apps_show_selected",  // SID_BASE + 848
        "tv_apps_suggest",  // SID_BASE + 849
        "tv_apps_suggest_done",  // SID_BASE + 850
        "tv_apps_suggest_none",  // SID_BASE + 851
        "tv_apps_title",  // SID_BASE + 852
        "tv_apps_via",  // SID_BASE + 853
        "tv_auto_always",  // SID_BASE + 854
        "tv_auto_hint",  // SID_BASE + 855
        "tv_back",  // SID_BASE + 856
        "tv_best_badge",  // SID_BASE + 857
        "tv_best_now",  // SID_BASE + 858
        "tv_ble_on",  // SID_BASE + 859
        "tv_cancel",  // SID_BASE + 860
        "tv_checking",  // SID_BASE + 861
        "tv_choose_other",  // SID_BASE + 862
        "tv_code_label",  // SID_BASE + 863
        "tv_connect",  // SID_BASE + 864
        "tv_enter_link",  // SID_BASE + 865
        "tv_err_empty",  // SID_BASE + 866
        "tv_err_fetch",  // SID_BASE + 867
        "tv_err_internal",  // SID_BASE + 868
        "tv_err_link",  // SID_BASE + 869
        "tv_err_timeout",  // SID_BASE + 870
        "tv_err_url",  // SID_BASE + 871
        "tv_fail_bad_code",  // SID_BASE + 872
        "tv_fail_generic",  // SID_BASE + 873
        "tv_fail_payload",  // SID_BASE + 874
        "tv_fav_add",  // SID_BASE + 875
        "tv_fav_remove",  // SID_BASE + 876
        "tv_found_hint",  // SID_BASE + 877
        "tv_found_servers",  // SID_BASE + 878
        "tv_found_wifi",  // SID_BASE + 879
        "tv_from_cache",  // SID_BASE + 880
        "tv_help_hotspot",  // SID_BASE + 881
        "tv_hint_press_ok",  // SID_BASE + 882
        "tv_home_all_btn",  // SID_BASE + 883
        "tv_home_all_title",  // SID_BASE + 884
        "tv_home_edit",  // SID_BASE + 885
        "tv_home_except_title",  // SID_BASE + 886
        "tv_home_mode",  // SID_BASE + 887
        "tv_home_only_title",  // SID_BASE + 888
        "tv_import_file",  // SID_BASE + 889
        "tv_import_none_title",  // SID_BASE + 890
        "tv_import_partial",  // SID_BASE + 891
        "tv_info_address",  // SID_BASE + 892
        "tv_info_ping",  // SID_BASE + 893
        "tv_info_protocol",  // SID_BASE + 894
        "tv_info_source",  // SID_BASE + 895
        "tv_log_diag_title",  // SID_BASE + 896
        "tv_log_empty",  // SID_BASE + 897
        "tv_log_hint",  // SID_BASE + 898
        "tv_log_keys",  // SID_BASE + 899
        "tv_log_keys_empty",  // SID_BASE + 900
        "tv_log_lines",  // SID_BASE + 901
        "tv_log_newer",  // SID_BASE + 902
        "tv_log_older",  // SID_BASE + 903
        "tv_log_page",  // SID_BASE + 904
        "tv_log_pair_hint",  // SID_BASE + 905
        "tv_log_refresh",  // SID_BASE + 906
        "tv_log_req_allow",  // SID_BASE + 907
        "tv_log_req_body",  // SID_BASE + 908
        "tv_log_req_deny",  // SID_BASE + 909
        "tv_log_req_title",  // SID_BASE + 910
        "tv_log_row",  // SID_BASE + 911
        "tv_log_row_desc",  // SID_BASE + 912
        "tv_log_send_phone",  // SID_BASE + 913
        "tv_log_sent_body",  // SID_BASE + 914
        "tv_log_sent_title",  // SID_BASE + 915
        "tv_log_title",  // SID_BASE + 916
        "tv_menu_delete",  // SID_BASE + 917
        "tv_menu_delete_confirm",  // SID_BASE + 918
        "tv_menu_delete_yes",  // SID_BASE + 919
        "tv_menu_info",  // SID_BASE + 920
        "tv_mode_active",  // SID_BASE + 921
        "tv_mode_auto",  // SID_BASE + 922
        "tv_mode_auto_d",  // SID_BASE + 923
        "tv_mode_auto_t",  // SID_BASE + 924
        "tv_mode_cinema_d",  // SID_BASE + 925
        "tv_mode_cinema_t",  // SID_BASE + 926
        "tv_mode_country_d",  // SID_BASE + 927
        "tv_mode_country_now",  // SID_BASE + 928
        "tv_mode_country_pick",  // SID_BASE + 929
        "tv_mode_country_t",  // SID_BASE + 930
        "tv_mode_manual_d",  // SID_BASE + 931
        "tv_mode_manual_t",  // SID_BASE + 932
        "tv_modes_title",  // SID_BASE + 933
        "tv_ms",  // SID_BASE + 934
        "tv_nav_apps",  // SID_BASE + 935
        "tv_nav_servers",  // SID_BASE + 936
        "tv_no_best",  // SID_BASE + 937
        "tv_off",  // SID_BASE + 938
        "tv_on",  // SID_BASE + 939
        "tv_pair_sub",  // SID_BASE + 940
        "tv_pair_title",  // SID_BASE + 941
        "tv_quick",  // SID_BASE + 942
        "tv_received_from",  // SID_BASE + 943
        "tv_receiving",  // SID_BASE + 944
        "tv_sas_accept",  // SID_BASE + 945
        "tv_sas_body",  // SID_BASE + 946
        "tv_sas_reject",  // SID_BASE + 947
        "tv_sas_title",  // SID_BASE + 948
        "tv_server_busy",  // SID_BASE + 949
        "tv_set_all",  // SID_BASE + 950
        "tv_set_alwayson",  // SID_BASE + 951
        "tv_set_boot",  // SID_BASE + 952
        "tv_set_boot_desc",  // SID_BASE + 953
        "tv_set_kill",  // SID_BASE + 954
        "tv_set_kill_desc",  // SID_BASE + 955
        "tv_sites_desc",  // SID_BASE + 956
        "tv_sites_title",  // SID_BASE + 957
        "tv_sort_later",  // SID_BASE + 958
        "tv_sort_nothing",  // SID_BASE + 959
        "tv_sort_offer",  // SID_BASE + 960
        "tv_sort_yes",  // SID_BASE + 961
        "tv_speed_4k_no",  // SID_BASE + 962
        "tv_speed_4k_ok",  // SID_BASE + 963
        "tv_speed_again",  // SID_BASE + 964
        "tv_speed_anyway",  // SID_BASE + 965
        "tv_speed_battery",  // SID_BASE + 966
        "tv_speed_busy",  // SID_BASE + 967
        "tv_speed_err",  // SID_BASE + 968
        "tv_speed_mbit",  // SID_BASE + 969
        "tv_speed_metered",  // SID_BASE + 970
        "tv_speed_no_server",  // SID_BASE + 971
        "tv_speed_run",  // SID_BASE + 972
        "tv_speed_running",  // SID_BASE + 973
        "tv_speed_title",  // SID_BASE + 974
        "tv_speed_via",  // SID_BASE + 975
        "tv_srv_empty",  // SID_BASE + 976
        "tv_srv_hint",  // SID_BASE + 977
        "tv_srv_tab_fav",  // SID_BASE + 978
        "tv_srv_tab_mine",  // SID_BASE + 979
        "tv_status_connecting",  // SID_BASE + 980
        "tv_status_off",  // SID_BASE + 981
        "tv_status_on",  // SID_BASE + 982
        "tv_step1",  // SID_BASE + 983
        "tv_step2",  // SID_BASE + 984
        "tv_step3",  // SID_BASE + 985
        "tv_sub_added",  // SID_BASE + 986
        "tv_subs_all_confirm1",  // SID_BASE + 987
        "tv_subs_all_confirm2",  // SID_BASE + 988
        "tv_subs_all_yes",  // SID_BASE + 989
        "tv_subs_busy",  // SID_BASE + 990
        "tv_subs_busy_all",  // SID_BASE + 991
        "tv_subs_button",  // SID_BASE + 992
        "tv_subs_close",  // SID_BASE + 993
        "tv_subs_continue",  // SID_BASE + 994
        "tv_subs_delete",  // SID_BASE + 995
        "tv_subs_delete_all",  // SID_BASE + 996
        "tv_subs_delete_confirm",  // SID_BASE + 997
        "tv_subs_delete_yes",  // SID_BASE + 998
        "tv_subs_deleted",  // SID_BASE + 999
        "tv_subs_empty",  // SID_BASE + 1000
        "tv_subs_expired",  // SID_BASE + 1001
        "tv_subs_from_phone",  // SID_BASE + 1002
        "tv_subs_hint",  // SID_BASE + 1003
        "tv_subs_never",  // SID_BASE + 1004
        "tv_subs_refresh",  // SID_BASE + 1005
        "tv_subs_refresh_failed",  // SID_BASE + 1006
        "tv_subs_refreshed",  // SID_BASE + 1007
        "tv_subs_refreshing",  // SID_BASE + 1008
        "tv_subs_rename",  // SID_BASE + 1009
        "tv_subs_rename_title",  // SID_BASE + 1010
        "tv_subs_servers",  // SID_BASE + 1011
        "tv_subs_title",  // SID_BASE + 1012
        "tv_subs_traffic",  // SID_BASE + 1013
        "tv_subs_until",  // SID_BASE + 1014
        "tv_subs_updated",  // SID_BASE + 1015
        "tv_subs_url_hidden",  // SID_BASE + 1016
        "tv_subs_url_hide",  // SID_BASE + 1017
        "tv_subs_url_show",  // SID_BASE + 1018
        "tv_unreachable",  // SID_BASE + 1019
        "tv_waiting",  // SID_BASE + 1020
        "tv_working",  // SID_BASE + 1021
        "unit_days_short",  // SID_BASE + 1022
        "unit_ms",  // SID_BASE + 1023
        "update_check",  // SID_BASE + 1024
        "update_check_failed",  // SID_BASE + 1025
        "update_checking",  // SID_BASE + 1026
        "update_downloading",  // SID_BASE + 1027
        "update_failed",  // SID_BASE + 1028
        "update_installing",  // SID_BASE + 1029
        "update_notif",  // SID_BASE + 1030
        "update_permission",  // SID_BASE + 1031
        "update_permission_open",  // SID_BASE + 1032
        "update_to",  // SID_BASE + 1033
        "update_uptodate",  // SID_BASE + 1034
        "update_verify_failed",  // SID_BASE + 1035
        "update_whats_new",  // SID_BASE + 1036
        "vpn_profile_config",  // SID_BASE + 1037
        "vpn_profile_corp",  // SID_BASE + 1038
        "vpn_profile_custom",  // SID_BASE + 1039
        "vpn_profile_default",  // SID_BASE + 1040
        "vpn_profile_name",  // SID_BASE + 1041
        "vpn_profile_neutral",  // SID_BASE + 1042
        "vpn_profile_note",  // SID_BASE + 1043
        "vpn_profile_section",  // SID_BASE + 1044
        "vpn_profile_work",  // SID_BASE + 1045
        "warn_all_home",  // SID_BASE + 1046
        "warp_added",  // SID_BASE + 1047
        "warp_any_server",  // SID_BASE + 1048
        "warp_detour_needs_xray",  // SID_BASE + 1049
        "warp_detour_title",  // SID_BASE + 1050
        "warp_failed",  // SID_BASE + 1051
        "warp_generating",  // SID_BASE + 1052
        "warp_needs_xray",  // SID_BASE + 1053
        "warp_off",  // SID_BASE + 1054
        "warp_only",  // SID_BASE + 1055
        "warp_only_server_moot",  // SID_BASE + 1056
        "warp_over_proxy",  // SID_BASE + 1057
        "warp_region_warn_enable",  // SID_BASE + 1058
        "warp_region_warn_msg",  // SID_BASE + 1059
        "warp_region_warn_title",  // SID_BASE + 1060
        "warp_via_proxy",  // SID_BASE + 1061
        "x_always_on",  // SID_BASE + 1062
        "x_always_on_desc",  // SID_BASE + 1063
        "x_edit",  // SID_BASE + 1064
        "x_form",  // SID_BASE + 1065
        "x_link",  // SID_BASE + 1066
        "x_lock_bio_hint",  // SID_BASE + 1067
        "x_lock_bio_prompt",  // SID_BASE + 1068
        "x_lock_bio_use_pin",  // SID_BASE + 1069
        "x_lock_biometrics",  // SID_BASE + 1070
        "x_lock_biometrics_desc",  // SID_BASE + 1071
        "x_onboard_vpn_note",  // SID_BASE + 1072
        "x_password",  // SID_BASE + 1073
        "x_pause",  // SID_BASE + 1074
        "x_pause_desc",  // SID_BASE + 1075
        "x_pause_for",  // SID_BASE + 1076
        "x_pause_hour",  // SID_BASE + 1077
        "x_pause_minutes",  // SID_BASE + 1078
        "x_pause_resume",  // SID_BASE + 1079
        "x_pause_state",  // SID_BASE + 1080
        "x_pause_until",  // SID_BASE + 1081
        "x_per_app",  // SID_BASE + 1082
        "x_per_app_all",  // SID_BASE + 1083
        "x_per_app_all_desc",  // SID_BASE + 1084
        "x_per_app_desc",  // SID_BASE + 1085
        "x_per_app_except",  // SID_BASE + 1086
        "x_per_app_except_desc",  // SID_BASE + 1087
        "x_per_app_only",  // SID_BASE + 1088
        "x_per_app_only_desc",  // SID_BASE + 1089
        "x_per_app_system",  // SID_BASE + 1090
        "x_port",  // SID_BASE + 1091
        "x_share",  // SID_BASE + 1092
        "x_show_qr",  // SID_BASE + 1093
        "x_support",  // SID_BASE + 1094
        // Appended after the sorted block so that the existing ids keep their values.
        "apps_mode",  // SID_BASE + 1095
        "geo_update_hint",  // SID_BASE + 1096
        "log_only_errors",  // SID_BASE + 1097
        "search",  // SID_BASE + 1098
        "sites_covers",  // SID_BASE + 1099
        "sites_covers_all",  // SID_BASE + 1100
        "sites_ip_entry",  // SID_BASE + 1101
        "smartping_budget_desc",  // SID_BASE + 1102
        "smartping_budget_off",  // SID_BASE + 1103
        "smartping_limit_desc",  // SID_BASE + 1104
        "smartping_url_hint",  // SID_BASE + 1105
        "stealth_bio_to_disable",  // SID_BASE + 1106
        "stealth_change_pin_sub",  // SID_BASE + 1107
        "stealth_set_pin_sub",  // SID_BASE + 1108
        "x_lock_adjust_threshold_label",  // SID_BASE + 1109
        "x_settings_label",  // SID_BASE + 1110
        "a11y_question",  // SID_BASE + 1111
    )

    /**
     * Plural names in id order, found as pluralNames[id - PID_BASE]. Its size of 2 must match the
     * number of constants in plurals.
     */
    val pluralNames = arrayOf(
        "group_servers",  // PID_BASE + 0
        "link_import_start_keys",  // PID_BASE + 1
    )

    /**
     * Drawable names, found as drawableNames[id - DID_BASE]. It has two entries. The mipmap ids
     * also have offset 0, so they resolve here to "app_icon".
     */
    val drawableNames = arrayOf(
        "app_icon",  // DID_BASE + 0
        "worldmap",  // DID_BASE + 1
    )
}
