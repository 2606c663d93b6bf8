package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.unit.dp
import com.velnovel.app.R
import com.velnovel.app.core.Constants
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.OptionDialog
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.onboarding.OnboardingStep

// Routing settings page: the routing section, custom rules and the CDN preset picker.
@Composable
fun RoutingScreen() {
    val app = rememberApp(); val nav = LocalNav.current; val platform = LocalPlatform.current
    val (s) = rememberSettings()
    var cdnDialog by remember { mutableStateOf(false) }
    SubScreen(stringResource(R.string.settings_routing), onBack = { nav.pop() }) {
        SectionLabel(stringResource(R.string.settings_routing))
        Group {
            val app = rememberApp(); val nav = LocalNav.current
            val vpn = rememberVpn()
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each choice stores the mode first and then calls onVpnSettingsChanged, the same
                // order every toggle below uses.
                Choice2(RoutingMode.DEFAULT, stringResource(R.string.routing_mode_default),
                    Modifier.weight(1f)) { app.setRoutingMode(RoutingMode.DEFAULT); onVpnSettingsChanged(app, vpn) }
                Choice2(RoutingMode.CUSTOM, stringResource(R.string.routing_custom),
                    Modifier.weight(1f)) { app.setRoutingMode(RoutingMode.CUSTOM); onVpnSettingsChanged(app, vpn) }
                // The integer resource acts as a flag: any non-zero value passes true, zero passes
                // false.
                QuestionButton(integerResource(R.integer.settings_tip_integer) != 0, stringResource(R.string.a11y_question)) {
                    // The step is passed as an ordinal, so reordering OnboardingStep changes which
                    // step this tip opens.
                    nav.push(Route.Onboarding(step = OnboardingStep.ROUTING.ordinal, tip = true))
                }
            }
            RowDivider()
            // The offline-GeoIP toggle is shown only in CUSTOM mode.
            if (s.routingMode == RoutingMode.CUSTOM) {
                ToggleRow(stringResource(R.string.routing_geo_blocks), stringResource(R.string.routing_geo_blocks_desc),
                    checked = s.geoBlocks, onCheckedChange = { v -> app.setGeoBlocks(v); onVpnSettingsChanged(app, vpn) })
                RowDivider()
            }
            ToggleRow(stringResource(R.string.settings_bypass_lan), stringResource(R.string.desc_bypass_lan),
                checked = s.routingLan, onCheckedChange = { v -> app.setRoutingLan(v); onVpnSettingsChanged(app, vpn) })
            RowDivider()
            ToggleRow(stringResource(R.string.routing_fakedns), stringResource(R.string.routing_fakedns_desc),
                checked = s.fakeDns, onCheckedChange = { v -> app.setFakeDns(v); onVpnSettingsChanged(app, vpn) })
            RowDivider()
            ToggleRow(stringResource(R.string.routing_block_quic), stringResource(R.string.routing_block_quic_desc),
                checked = s.blockQuic, onCheckedChange = { v -> app.setBlockQuic(v); onVpnSettingsChanged(app, vpn) })
        }
        // Like the GeoIP toggle, the custom rules and CDN presets appear only in CUSTOM mode.
        if (s.routingMode == RoutingMode.CUSTOM) {
            SectionLabel(stringResource(R.string.routing_custom_rules))
            Group {
                NavRow(stringResource(R.string.routing_edit_rules),
                    "${stringResource(R.string.routing_proxy_entries)}, ${stringResource(R.string.routing_direct_entries)}, ${stringResource(R.string.routing_blocked_entries)}",
                    onClick = { nav.push(Route.RoutingRules) }, icon = Icons.Outlined.Tune)
                RowDivider()
                NavRow(stringResource(R.string.routing_cdn_presets), null,
                    onClick = { cdnDialog = true }, icon = Icons.Outlined.Cloud)
            }
        }
        // The presets link appears in every routing mode.
        Group(Modifier.padding(top = 16.dp)) {
            NavRow(stringResource(R.string.settings_routing_presets), null,
                onClick = { nav.push(Route.RoutingPresets) })
        }
    }
    // The dialog sits outside SubScreen, so it opens only from the CUSTOM-only row that sets
    // cdnDialog.
    if (cdnDialog) {
        // Each option shows at most the first three domains followed by "…", which is appended
        // even when a preset has three or fewer domains. For example, ["a", "b"] shows as "a, b…".
        OptionDialog(stringResource(R.string.routing_cdn_presets),
            Constants.Routing.CDN_PRESETS.map { Option(it.name, it.domains.take(3).joinToString(", ") + "…") },
            selected = -1,
            onSelect = { i -> appendCdnPreset(s, platform, app, i) },
            onDismiss = { cdnDialog = false })
    }
}
