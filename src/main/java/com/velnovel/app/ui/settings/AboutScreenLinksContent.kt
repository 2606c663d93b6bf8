/*
 * Lays out the about screen's link and action rows inside the caller's Column, with dividers
 * between them. Four rows hand a fixed web address or share text to PlatformActions. The last row,
 * drawn in red, only sets the shared reset flag to true. Whatever observes that flag decides what
 * happens next.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

@Composable
internal fun ColumnScope.AboutScreenLinksContent(
    platform: PlatformActions,
    reset: MutableState<Boolean>,
) {
        // Each link lambda is remembered with platform as its key. A new PlatformActions instance
        // rebuilds the lambda; otherwise NavRow keeps receiving the same one.
        val onWebsite = remember(platform) {{ platform.openUrl("https://vendor-site.example") }}
        NavRow(stringResource(R.string.about_website), null, null, Icons.Filled.Language, Color(0xFF30B0C7), onClick = onWebsite)
        RowDivider()
        val onTelegram = remember(platform) {{ platform.openUrl("https://t.me/example_channel") }}
        NavRow(stringResource(R.string.about_telegram), null, null, Icons.AutoMirrored.Filled.Send, brand, onClick = onTelegram)
        RowDivider()
        // The shared text is the app name and the website address on two lines, separated by a
        // newline.
        val onShare = remember(platform) {{ platform.share("Hammer Proxy\nhttps://vendor-site.example") }}
        NavRow(stringResource(R.string.about_share_app), null, null, Icons.Filled.Share, green, onClick = onShare)
        RowDivider()
        val onPrivacy = remember(platform) {{ platform.openUrl("https://vendor-site.example/privacy/") }}
        NavRow(stringResource(R.string.about_privacy), null, null, Icons.Filled.Policy, Color.Gray, onClick = onPrivacy)
        RowDivider()
        // This remember call has no keys, so the lambda is created once. It only writes true into
        // the reset state; clearing the flag or acting on it is left to whoever owns that state.
        val onReset = remember {
            { reset.value = true }
        }
        // Unlike the link rows, this row passes red both as the icon tint and as titleColor, so
        // its title is coloured too.
        NavRow(
            stringResource(R.string.about_reset_settings),
            null,
            null,
            Icons.Filled.RestartAlt,
            red,
            titleColor = red,
            false,
            onClick = onReset,
        )
}
