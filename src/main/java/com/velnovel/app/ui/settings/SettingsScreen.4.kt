package com.velnovel.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.connect.rememberApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun AdvancedScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val (settings) = rememberSettings()
    var showCustomObf by remember { mutableStateOf(false) }
    var showReset by remember { mutableStateOf(false) }
    var showNoiseValue by remember { mutableStateOf(false) }
    var showClearExcluded by remember { mutableStateOf(false) }

    SubScreen(stringResource(R.string.settings_advanced), { nav.pop() }) {
        SectionLabel(stringResource(R.string.settings_cat_tunnel))
        Group {
            val socks = settings.serverSocks
            // The stored value is either blank or a JSON array of strings. A single entry is shown
            // on its own and several are shown one per line. If parsing fails or an element is not
            // a primitive, the raw stored text is shown unchanged.
            val serverSocksText = if (socks.isNullOrBlank()) {
                stringResource(R.string.exclude_none)
            } else try {
                val arr = Json.parseToJsonElement(socks).jsonArray
                if (arr.size == 1) arr[0].jsonPrimitive.content
                else arr.joinToString("\n") { it.jsonPrimitive.content }
            } catch (_: Exception) { socks }
            val pingHostText = if (settings.serverPingHost.isBlank())
                stringResource(R.string.ping_url_default)
            else settings.serverPingHost

            // The edited text is trimmed before it replaces the stored value.
            ActionRow(R.string.server_socks_title, serverSocksText, desc = R.string.desc_server_socks,
                onClick = { app.showText(platform, R.string.server_socks_title, socks.orEmpty(), R.string.desc_server_socks, singleLine = false, placeholder = "127.0.0.1:1080") { v -> settings.serverSocks = v.trim() } })
            ActionRow(R.string.server_ping_host_title, pingHostText, desc = R.string.desc_server_ping_host,
                onClick = { app.showText(platform, R.string.server_ping_host_title, settings.serverPingHost, R.string.desc_server_ping_host, singleLine = true, placeholder = "google.com") { settings.serverPingHost = it.trim() } })
            ActionRow(R.string.set_excluded_routes, appPlural(R.plurals.plurals_set_excluded_routes_subtitle, settings.providerExcludedRoutes.size, settings.providerExcludedRoutes.size), desc = R.string.desc_excluded_routes,
                onClick = { app.showExcludedRoutes(platform) { v -> settings.providerExcludedRoutes = v } })
            // The clear row appears only when there is at least one route to clear.
            if (settings.providerExcludedRoutes.isNotEmpty()) {
                DangerActionRow(R.string.excluded_routes_clear, R.string.settings_servers_clear_desc, onClick = { showClearExcluded = true })
            }
            SwitchRow(R.string.disable_udp_gate, R.string.desc_disable_udp_gate, settings.disableUDPGate, state = { settings.disableUDPGate }, onChange = { settings.disableUDPGate = it })
        }

        SectionLabel(stringResource(R.string.settings_cat_antiblock))
        Group {
            // The empty string is the JSON type. Its label reads "JSON" and it selects the custom
            // JSON editor below.
            val types = listOf("", "rand", "base64", "str")
            SelectorRow(R.string.settings_obfuscation_type, R.string.desc_obfuscation_type,
                types, types, settings.obfuscationType, { if (it.isEmpty()) "JSON" else it.uppercase() }, { settings.obfuscationType = it })
            // Only the JSON type gets the custom editor, and only rand and base64 get a method
            // selector. For "str", neither row is shown.
            when (settings.obfuscationType) {
                "" -> ActionRow(R.string.settings_obfuscation, if (settings.obfuscationJSON.isNullOrBlank()) stringResource(R.string.exclude_none) else settings.obfuscationJSON.orEmpty(), desc = R.string.desc_obfuscation,
                    onClick = { showCustomObf = true })
                "rand", "base64" -> SelectorRow(R.string.settings_obfuscation_method, R.string.desc_obfuscation_method,
                    listOf("", "logspace", "exponential", "random"), listOf("", "logspace", "exponential", "random"), settings.obfuscationMethod,
                    { if (it.isEmpty()) "--" else it }, { settings.obfuscationMethod = it })
            }
            SwitchRow(R.string.bypass_TSPU, R.string.desc_bypass_TSPU, settings.bypassTSPU, state = { settings.bypassTSPU }, onChange = { settings.bypassTSPU = it })
            SelectorRow(R.string.set_noises_type, R.string.desc_noises_type,
                listOf("", "rand", "str", "base64"), listOf("", "rand", "str", "base64"), settings.noisesType,
                { if (it.isEmpty()) "JSON" else it.uppercase() }, { settings.noisesType = it })
            // With type "rand" this row shows the random range. With any other type it shows the
            // packet string.
            ActionRow(R.string.set_noises_value, if (settings.noisesType == "rand") settings.noisesRand else settings.noisesPacket, desc = R.string.desc_noises_value,
                onClick = { showNoiseValue = true })
            SwitchRow(R.string.set_noises_fragment, R.string.desc_noises_fragment, settings.noisesFragments, state = { settings.noisesFragments }, onChange = { settings.noisesFragments = it })
            SwitchRow(R.string.set_noises_keep_alive, R.string.desc_noises_keep_alive, settings.noisesKeepAlive, state = { settings.noisesKeepAlive }, onChange = { settings.noisesKeepAlive = it })
            SwitchRow(R.string.dns_aaaa_mode, R.string.desc_dns_aaaa_mode, settings.dnsAAAAMode, state = { settings.dnsAAAAMode }, onChange = { settings.dnsAAAAMode = it })
        }

        SectionLabel(stringResource(R.string.settings_debug))
        Group {
            DangerActionRow(R.string.about_reset_settings, R.string.about_reset_message, onClick = { showReset = true })
        }
    }

    if (showCustomObf) {
        TextInputDialog(stringResource(R.string.settings_obfuscation),
            settings.obfuscationJSON, stringResource(R.string.desc_obfuscation),
            "{\"tcp\":[…]}", singleLine = false, multiline = true,
            onConfirm = { app.saveCustomObfuscation(settings, platform, it) },
            onDismiss = { showCustomObf = false })
    }
    if (showReset) {
        ConfirmDialog(stringResource(R.string.about_reset_confirm), stringResource(R.string.about_reset_message),
            confirmLabel = stringResource(R.string.about_reset_settings), destructive = true,
            onConfirm = { settings.resetToDefaults(); platform.toast(app.getString(R.string.about_reset_done)) },
            onDismiss = { showReset = false })
    }
    if (showNoiseValue) {
        // The type decides which field the dialog edits. This matches the field shown in the noise
        // value row.
        val isRand = settings.noisesType == "rand"
        TextInputDialog(stringResource(R.string.set_noises_value),
            if (isRand) settings.noisesRand else settings.noisesPacket,
            stringResource(R.string.desc_noises_value),
            placeholder = if (isRand) "10-20" else "",
            onConfirm = { v ->
                if (isRand) settings.noisesRand = v
                else { settings.noisesPacket = v; settings.noisesCount = countNoisePackets(v) }
            },
            onDismiss = { showNoiseValue = false })
    }
    // The confirmation message lists every current route, joined with ", ".
    if (showClearExcluded) {
        ConfirmDialog(stringResource(R.string.set_excluded_routes),
            stringResource(R.string.excluded_routes_clear_msg, settings.providerExcludedRoutes.joinToString(", ")),
            confirmLabel = stringResource(R.string.excluded_routes_clear), destructive = true,
            onConfirm = { settings.providerExcludedRoutes = emptyList() },
            onDismiss = { showClearExcluded = false })
    }
}

// ───────────────────────────── Helpers

/** Count packets in an obfuscation/noise packet string. Supports comma,
 *  semicolon/newline, or whitespace as packet separators. */
private fun countNoisePackets(raw: String): Int {
    val s = raw.trim()
    // Blank input returns 0 here, so it never reaches the minimum of 1 below.
    if (s.isEmpty()) return 0
    // Runs of commas, semicolons, newlines or whitespace count as one separator. For example, "a,
    // b;c" counts 3. A string made only of separators, such as ",;", splits into nothing and is
    // raised to 1.
    return s.split(Regex("[,;\n\\s]+")).filter { it.isNotEmpty() }.size.coerceAtLeast(1)
}
