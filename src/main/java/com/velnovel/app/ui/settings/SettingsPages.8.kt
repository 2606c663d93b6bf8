/*
 * Builds the settings screen for choosing a VPN profile name, plus a private title–value row.
 * VpnProfileScreen reads the settings, passes preset pairs and a callback to vpnProfileGroup, and
 * shows a TextInputDialog whenever that callback sets the local flag to true.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.platform.stringResource

/** Краткая строка «подпись — значение». */
@Composable
private fun Info(title: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(title, color = Hammer.colors.primaryText, maxLines = 1)
        // The title is measured first without a weight. The width left over is split equally
        // between this spacer and the value. For example, with 300dp of inner width and a 100dp
        // title, the spacer and the value each get 100dp.
        Spacer(Modifier.weight(1f))
        // The 12dp start padding is part of the value's weighted share, so the text itself gets a
        // little less than half of the leftover width. Longer values are cut to one line with an
        // ellipsis.
        Text(
            value,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            color = Hammer.colors.secondaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
        )
    }
}

/** Экран VPN-профиля: готовые варианты и диалог ввода собственного имени профиля. */
@Composable
internal fun VpnProfileScreen() {
    val nav = LocalNav.current
    // Only the first component of the remembered settings is used here.
    val (settings) = rememberSettings()

    val presetCustom = stringResource(com.velnovel.app.R.string.vpn_profile_default)
    // The first entry pairs an empty string with the custom-profile label. Each of the other
    // entries pairs a localized label with null.
    val presets = listOf(
        "" to presetCustom,
        stringResource(com.velnovel.app.R.string.vpn_profile_neutral) to null,
        stringResource(com.velnovel.app.R.string.vpn_profile_work) to null,
        stringResource(com.velnovel.app.R.string.vpn_profile_corp) to null,
        stringResource(com.velnovel.app.R.string.vpn_profile_config) to null,
    )

    // The flag is held with remember, so it survives recomposition but is lost when the screen
    // leaves composition.
    var showCustomName by remember { mutableStateOf(false) }

    SubScreen(stringResource(com.velnovel.app.R.string.vpn_profile_section), onBack = nav::pop) {
        Text(
            stringResource(com.velnovel.app.R.string.vpn_profile_note),
            modifier = Modifier.padding(vertical = 8.dp),
            fontSize = 13.sp,
            color = Hammer.colors.secondaryText,
        )
        Group {
            vpnProfileGroup(presets, settings, showCustomName = { showCustomName = it })
        }
    }

    // The dialog is placed after SubScreen, so it is composed outside the screen's content lambda.
    // It stays visible only while the flag is true, and onDismiss is what sets the flag back to
    // false.
    if (showCustomName) {
        // The dialog opens with the stored profile name. Saving writes a copy of the settings in
        // which only vpnProfileName changes.
        TextInputDialog(
            title = stringResource(com.velnovel.app.R.string.vpn_profile_name),
            initial = settings.vpnProfileName,
            onConfirm = { v -> save(settings.copy(vpnProfileName = v)) },
            onDismiss = { showCustomName = false },
        )
    }
}
