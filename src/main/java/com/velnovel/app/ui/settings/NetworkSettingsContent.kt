/*
 * Builds the Compose rows of the network settings screen, reading each current value from a
 * Settings object and writing the user's choice straight back to it from the row's callback. The
 * top-level extension draws the IPv6, DNS, connect-timeout and connection toggle rows. The class
 * draws the ping and auto-connect rows and holds a Navigator and a flag for the ping URL. Each
 * picker maps a preset list or enum entries to option indices in both directions, so option order
 * must match that list's order. The custom DNS and ping URL rows draw no dialog themselves; they
 * only set MutableState flags passed in by the caller.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.EnergySavingsLeaf
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.velnovel.app.R
import com.velnovel.app.core.Constants
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.StepperRow
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red
import androidx.compose.material.icons.filled.Http
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.remember
import com.velnovel.app.core.model.CountryInfo
import com.velnovel.app.core.settings.AutoConnectMode
import com.velnovel.app.core.settings.AutoConnectType
import com.velnovel.app.core.settings.PingDisplay
import com.velnovel.app.core.settings.PingMethod
import com.velnovel.app.ui.Navigator
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.theme.brand

// Body of the Network settings group: IPv6, DNS picker, connect timeout and connection toggles.
// Choosing the custom DNS entry only raises the customDns flag.
@Composable
internal fun ColumnScope.NetworkSettingsContent(
    s: Settings,
    customDns: MutableState<Boolean>,
) {
    // Every toggle in this function assigns the new value to its Settings property inside the
    // change callback, with no confirm step.
    ToggleRow(stringResource(R.string.settings_ipv6), stringResource(R.string.desc_ipv6), s.enableIPv6,
        Icons.Filled.Public, Color(0xFF5856D6)) { s.enableIPv6 = it }
    RowDivider()
    // These names pair by index with dnsSets below. dnsSets has only six entries, so the custom
    // entry at index 6 has no preset, and getOrNull(6) gives it no subtitle unless a custom
    // address is stored.
    val dnsNames = listOf("Cloudflare", "Google", "Yandex", "AdGuard", "Quad9", "Auto", stringResource(R.string.settings_dns_custom))
    // The "Auto" slot (index 5) uses Constants.Network.DNS_SERVERS rather than a literal pair, so
    // it matches whatever that constant holds.
    val dnsSets = listOf(listOf("1.1.1.1","1.0.0.1"), listOf("8.8.8.8","8.8.4.4"), listOf("77.88.8.8","77.88.8.1"), listOf("94.140.14.14","94.140.15.15"), listOf("9.9.9.9","149.112.112.112"), Constants.Network.DNS_SERVERS)
    // Index 6 is the custom entry; a preferred set that matches none of the presets shows as "Auto" (5).
    val dnsIdx = (if (s.customDNSAddress.isNotEmpty() && s.preferredDNS == listOf(s.customDNSAddress)) 6 else dnsSets.indexOfFirst { it == s.preferredDNS }.let { if (it < 0) 5 else it })
    PickerRow(stringResource(R.string.settings_dns), stringResource(R.string.desc_dns),
        dnsNames.mapIndexed { i, n -> Option(n, if (i == 6 && s.customDNSAddress.isNotEmpty()) s.customDNSAddress else dnsSets.getOrNull(i)?.first()) },
        dnsIdx, Icons.Filled.Dns, Color(0xFF30B0C7)) { idx ->
        if (idx == 6) customDns.value = true else { s.customDNSAddress = ""; s.preferredDNS = dnsSets[idx] }
    }
    RowDivider()
    // Connect timeout is limited to 10..120 in steps of 5, with an empty unit label.
    StepperRow(stringResource(R.string.settings_connect_timeout), stringResource(R.string.desc_connect_timeout),
        s.connectionTimeout, 10, 120, 5, "", Icons.Filled.Timer, amber) { s.connectionTimeout = it }
    RowDivider()
    ToggleRow(stringResource(R.string.settings_keep_alive), stringResource(R.string.desc_keep_alive), s.keepAlive,
        Icons.Filled.Link, green) { s.keepAlive = it }
    RowDivider()
    ToggleRow(stringResource(R.string.settings_kill_switch), stringResource(R.string.desc_kill_switch), s.killSwitch,
        Icons.Filled.Block, red) { s.killSwitch = it }
    RowDivider()
    ToggleRow(stringResource(R.string.settings_skip_dead), stringResource(R.string.desc_skip_dead), s.skipDeadServers,
        Icons.Filled.Bolt, green) { s.skipDeadServers = it }
    RowDivider()
    ToggleRow(stringResource(R.string.settings_verify_conn), stringResource(R.string.desc_verify_conn), s.verifyConnectivity,
        Icons.Filled.VerifiedUser, green) { s.verifyConnectivity = it }
    RowDivider()
    ToggleRow(stringResource(R.string.settings_auto_reconnect), stringResource(R.string.desc_auto_reconnect), s.autoReconnectOnSwitch,
        Icons.Filled.Sync, Color(0xFF30B0C7)) { s.autoReconnectOnSwitch = it }
    RowDivider()
    ToggleRow(stringResource(R.string.settings_power_save), stringResource(R.string.desc_power_save), s.powerSaveMode,
        Icons.Filled.EnergySavingsLeaf, green) { s.powerSaveMode = it }
}

/**
 * Ping and auto-connect rows of the network settings group.
 */
class NetworkSettingsContent(
    private val settings: Settings,
    private val navigator: Navigator,
    private val pingUrlShown: MutableState<Boolean>,
) {
    /**
     * The four pickers here each keep an enum's entries list next to a hand-written option list.
     * The picker's selected index comes from indexOf on the stored value, and the chosen index is
     * turned back into an entry. onSelect and onChange lambdas are wrapped in remember so
     * recomposition reuses the same instance while its keys stay the same.
     */
    @Composable
    fun ColumnScope.NetworkSettingsBody() {
        // Options must stay in the same order as PingMethod.entries: Xray, TCP, then both.
        // Otherwise index i would store the wrong method.
        val pingMethods = PingMethod.entries
        PickerRow(
            title = stringResource(R.string.settings_ping_method),
            desc = stringResource(R.string.desc_ping_method),
            options = listOf(Option("Xray"), Option("TCP"), Option("Xray + TCP")),
            selected = pingMethods.indexOf(settings.pingMethod),
            icon = Icons.Filled.NetworkCheck,
            onSelect = remember(settings, pingMethods) { { i -> settings.pingMethod = pingMethods[i] } },
        )
        RowDivider()
        ToggleRow(
            title = stringResource(R.string.set_ping_on_open),
            desc = stringResource(R.string.desc_ping_on_open),
            checked = settings.pingOnOpen,
            icon = Icons.Filled.NetworkCheck,
            iconTint = green,
            onCheckedChange = remember(settings) { { v -> settings.pingOnOpen = v } },
        )
        RowDivider()
        // The "850 ms" subtitle is only a sample of how the time display looks. Option order must
        // follow PingDisplay.entries: time, then icon.
        val pingDisplays = PingDisplay.entries
        PickerRow(
            title = stringResource(R.string.set_ping_display),
            desc = stringResource(R.string.desc_ping_display),
            options = listOf(
                Option(stringResource(R.string.ping_display_time), "850 ms"),
                Option(stringResource(R.string.ping_display_icon)),
            ),
            selected = pingDisplays.indexOf(settings.pingDisplay),
            icon = Icons.Filled.SignalCellularAlt,
            tint = green,
            onSelect = remember(settings, pingDisplays) { { i -> settings.pingDisplay = pingDisplays[i] } },
        )
        RowDivider()
        // The ping timeout range (5..15, step 1) is separate from the connect timeout range above.
        StepperRow(
            title = stringResource(R.string.set_ping_timeout),
            desc = stringResource(R.string.desc_ping_timeout),
            value = settings.proxyPingTimeout,
            min = 5,
            max = 15,
            step = 1,
            descBelow = "",
            icon = Icons.Filled.Timer,
            iconTint = amber,
            onChange = remember(settings) { { v -> settings.proxyPingTimeout = v } },
        )
        RowDivider()
        NavRow(
            title = stringResource(R.string.set_ping_url),
            desc = stringResource(R.string.desc_ping_url),
            value = settings.pingCheckUrl.removePrefix("https://").ifEmpty { stringResource(R.string.ping_url_default) },
            icon = Icons.Filled.Http,
            iconTint = Color(0xFF30B0C7),
            onClick = remember { { pingUrlShown.value = true } },
        )
        RowDivider()
        ToggleRow(
            title = stringResource(R.string.settings_auto_connect),
            desc = stringResource(R.string.desc_auto_connect),
            checked = settings.autoSelectBest,
            icon = Icons.Filled.Speed,
            iconTint = brand,
            onCheckedChange = remember(settings) { { v -> settings.autoSelectBest = v } },
        )
        RowDivider()
        // The four labels must mirror AutoConnectMode.entries in order: off, always, Wi-Fi only,
        // cellular only.
        val autoModes = AutoConnectMode.entries
        PickerRow(
            title = stringResource(R.string.settings_auto_connect_mode),
            desc = stringResource(R.string.desc_auto_connect_mode),
            options = listOf(
                R.string.auto_connect_off,
                R.string.auto_connect_always,
                R.string.auto_connect_wifi_only,
                R.string.auto_connect_cellular_only,
            ).map { Option(stringResource(it)) },
            selected = autoModes.indexOf(settings.autoConnectMode),
            icon = Icons.Filled.Bolt,
            tint = amber,
            onSelect = remember(settings, autoModes) { { i -> settings.autoConnectMode = autoModes[i] } },
        )
        RowDivider()
        // The type picker and its divider sit together inside this branch, so setting the mode to
        // OFF removes both and leaves no doubled divider.
        if (settings.autoConnectMode != AutoConnectMode.OFF) {
            // Shown only when auto-connect is enabled
            val autoTypes = AutoConnectType.entries
            // Option order follows AutoConnectType.entries: last used, lowest ping, random.
            PickerRow(
                title = stringResource(R.string.set_autoconnect_type),
                desc = null,
                options = listOf(
                    R.string.autoconnect_type_last,
                    R.string.autoconnect_type_lowest,
                    R.string.autoconnect_type_random,
                ).map { Option(stringResource(it)) },
                selected = autoTypes.indexOf(settings.autoConnectType),
                icon = Icons.Filled.Shuffle,
                tint = amber,
                onSelect = remember(settings, autoTypes) { { i -> settings.autoConnectType = autoTypes[i] } },
            )
            RowDivider()
        }
        // Excluded countries are shown as their flag emoji joined by spaces. An empty set shows
        // the "none" label.
        val excluded = settings.autoExcludedCountries
        // Tapping pushes the ExcludedCountries route; the lambda is remembered per navigator.
        NavRow(
            title = stringResource(R.string.settings_exclude_countries),
            desc = stringResource(R.string.desc_exclude_countries),
            value = if (excluded.isEmpty()) stringResource(R.string.exclude_none)
            else excluded.joinToString(" ") { CountryInfo.flagEmoji(it) },
            icon = Icons.Filled.Public,
            iconTint = red,
            onClick = remember(navigator) { { navigator.push(Route.ExcludedCountries) } },
        )
    }
}
