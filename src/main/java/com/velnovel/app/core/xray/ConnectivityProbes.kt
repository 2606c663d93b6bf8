package com.velnovel.app.core.xray

import org.json.JSONArray
import org.json.JSONObject

/**
 * One source of truth for the system connectivity-probe hosts.
 *
 * Probe traffic arriving on the tun inbound is routed to the [OUTBOUND_TAG] freedom outbound
 * instead of through the tunnel. The routing rules and the probe outbound are built from the same
 * lists here.
 */
object ConnectivityProbes {
    /**
     * Both rules match only traffic whose inbound carries this tag, so probes from other inbounds
     * are routed normally.
     */
    const val TUN_INBOUND: String = "tun-in"
    /**
     * The rules and the outbound share this tag, so renaming it in one place keeps the two in
     * sync.
     */
    const val OUTBOUND_TAG: String = "probe-direct"

    /** Google/Android connectivity-check hosts. */
    val GOOGLE_HOSTS: List<String> = listOf(
        "www.google.com",
        "connectivitycheck.gstatic.com",
        "connectivitycheck.android.com",
        "clients3.google.com",
        "clients.l.google.com",
    )

    /** Hosts that also serve other traffic; only requests matching [SHARED_HTTP_PATH] go direct. */
    val SHARED_HTTP_HOSTS: List<String> = listOf(
        "play.googleapis.com",
        "www.gstatic.com",
    )
    /**
     * Anchored only at the start, so "/generate_204" and "/gen_204" both match, and so does any
     * longer path with that prefix.
     */
    const val SHARED_HTTP_PATH = "^/(generate|gen)_204"

    /** Connectivity-check hosts of other vendors (MIUI, Huawei, ColorOS, vivo, Apple). */
    val VENDOR_HOSTS: List<String> = listOf(
        "connect.rom.miui.com",
        "connectivitycheck.platform.hicloud.com",
        "conn1.coloros.com",
        "conn2.coloros.com",
        "wifi.vivo.com.cn",
        "captive.apple.com",
    )

    /** Hosts routed direct regardless of path. */
    val DIRECT_HOSTS: List<String> = GOOGLE_HOSTS + VENDOR_HOSTS

    /**
     * Routing-rule JSON objects, both scoped to [TUN_INBOUND]: one for [DIRECT_HOSTS], and one for
     * [SHARED_HTTP_HOSTS] limited to [SHARED_HTTP_PATH].
     */
    fun rules(): List<JSONObject> {
        fun tunRule(domains: List<String>): JSONObject = JSONObject()
            .put("type", "field")
            .put("inboundTag", JSONArray().put(TUN_INBOUND))
            .put("domain", JSONArray(domains.map { "full:$it" }))

        // JSONObject.put returns the same object, so the chained calls add fields to the rule
        // built by tunRule.
        val direct = tunRule(DIRECT_HOSTS).put("outboundTag", OUTBOUND_TAG)
        // Without the path attribute, all traffic to these shared hosts would bypass the tunnel.
        val closed = tunRule(SHARED_HTTP_HOSTS)
            .put("attrs", JSONObject().put(":path", SHARED_HTTP_PATH))
            .put("outboundTag", OUTBOUND_TAG)
        return listOf(direct, closed)
    }

    /** Freedom outbound for probe traffic, resolving names over IPv4. */
    fun outbound(): JSONObject = JSONObject()
        .put("protocol", "freedom")
        .put("tag", OUTBOUND_TAG)
        .put("settings", JSONObject())
        .put(
            "streamSettings",
            JSONObject().put("sockopt", JSONObject().put("domainStrategy", "UseIPv4")),
        )
}
