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

// Body of the Network settings group: IPv6, DNS picker, connect timeout and connection toggles.
// Choosing the custom DNS entry only raises the customDns flag.
@Composable
internal fun ColumnScope.NetworkSettingsContent(
    s: Settings,
    customDns: MutableState<Boolean>,
) {
    // Each row writes its new value straight into Settings; nothing here batches or confirms the
    // change.
    ToggleRow(stringResource(R.string.settings_ipv6), stringResource(R.string.desc_ipv6), s.enableIPv6,
        Icons.Filled.Public, Color(0xFF5856D6)) { s.enableIPv6 = it }
    RowDivider()
    // Only the last name is localized; the preset names are shown as they are.
    val dnsNames = listOf("Cloudflare", "Google", "Yandex", "AdGuard", "Quad9", "Auto", stringResource(R.string.settings_dns_custom))
    // The order must match dnsNames index for index, because the picker callback maps the chosen
    // index straight into this list. There is no sixth set, so index 6 must never reach
    // dnsSets[idx].
    val dnsSets = listOf(listOf("1.1.1.1","1.0.0.1"), listOf("8.8.8.8","8.8.4.4"), listOf("77.88.8.8","77.88.8.1"), listOf("94.140.14.14","94.140.15.15"), listOf("9.9.9.9","149.112.112.112"), Constants.Network.DNS_SERVERS)
    // Index 6 is the custom entry; a preferred set that matches none of the presets shows as "Auto" (5).
    val dnsIdx = (if (s.customDNSAddress.isNotEmpty() && s.preferredDNS == listOf(s.customDNSAddress)) 6 else dnsSets.indexOfFirst { it == s.preferredDNS }.let { if (it < 0) 5 else it })
    // Each option's subtitle is the first address of its set; "Auto" shows the first of
    // Constants.Network.DNS_SERVERS, and the custom entry has no subtitle until an address is
    // saved.
    PickerRow(stringResource(R.string.settings_dns), stringResource(R.string.desc_dns),
        dnsNames.mapIndexed { i, n -> Option(n, if (i == 6 && s.customDNSAddress.isNotEmpty()) s.customDNSAddress else dnsSets.getOrNull(i)?.first()) },
        dnsIdx, Icons.Filled.Dns, Color(0xFF30B0C7)) { idx ->
        if (idx == 6) customDns.value = true else { s.customDNSAddress = ""; s.preferredDNS = dnsSets[idx] }
    }
    RowDivider()
    // The connect timeout runs from 10 to 120 in steps of 5, with an empty unit suffix.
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
