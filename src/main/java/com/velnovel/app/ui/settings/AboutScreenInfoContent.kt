/*
 * Lays out the about screen's information rows inside the caller's Column, with a divider between
 * each row. Version, build, protocol list and developer name are fixed values. The core row reads
 * its text from the passed State. The last row shows a shortened device identifier and copies the
 * full value when tapped, using the given PlatformActions.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.components.RowDivider

@Composable
internal fun ColumnScope.AboutScreenInfoContent(
    platform: PlatformActions,
    app: HammerApp,
    core: State<String>,
    deviceId: String,
) {
        Info(stringResource(R.string.about_version), "1.3.28")
        RowDivider()
        Info(stringResource(R.string.about_build), "38")
        RowDivider()
        // Reading core.value during composition subscribes this composable to that State, so the
        // row recomposes whenever the caller updates the core string.
        Info(stringResource(R.string.about_xray_core), core.value)
        RowDivider()
        Info(
            stringResource(R.string.about_protocols),
            "VLESS, VMess, Trojan, SS, Hysteria2, AmneziaWG, WireGuard",
        )
        RowDivider()
        Info(stringResource(R.string.about_developer), stringResource(R.string.about_developer_name))
        RowDivider()
        // Device ID: only the first 8 characters are shown, a tap copies
        // the full value.
        val onCopy = remember(platform, app) {{
            platform.copy(deviceId)
            // app.getString is used instead of stringResource because this code runs inside a
            // click callback, outside composition.
            platform.toast(app.getString(R.string.about_hwid_copied))
        }}
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onCopy),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) { Info(stringResource(R.string.about_device_id), "${deviceId.take(8)}…") }
}
