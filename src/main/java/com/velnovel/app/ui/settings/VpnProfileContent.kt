/*
 * Draws a column of VPN profile preset rows followed by one custom row. Tapping a preset stores
 * its value as the profile name in the shared settings, which marks that row with a check. Tapping
 * the custom row only sets the shared custom flag to true.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.velnovel.app.R
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.RowDivider

class VpnProfileContent(
    private val presets: List<Pair<String, String?>>,
    private val settings: Settings,
    private val custom: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // A null label falls back to the stored value as the row text. Dividers go only
            // between rows, never before the first.
            presets.forEachIndexed { index, (value, label) ->
                if (index > 0) RowDivider()
                NavRow(
                    label ?: value,
                    value = if (settings.vpnProfileName == value) "✓" else null,
                    onClick = remember(settings, value) { { settings.vpnProfileName = value } },
                )
            }
            RowDivider()
            NavRow(
                stringResource(R.string.vpn_profile_custom),
                // Show the current profile name here only when it isn't one of the presets
                value = settings.vpnProfileName
                    .takeIf { it.isNotEmpty() && presets.none { p -> p.first == it } },
                onClick = remember { { custom.value = true } },
            )
        }
    }
}
