/*
 * Confirm button of the helper-install prompt: a click asks the platform to install the helper,
 * and the label is a localized string.
 */
package com.velnovel.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.velnovel.app.platform.stringResource

@Composable
internal fun InstallHelperButton(platform: DesktopPlatform) {
    TextButton(
        onClick = {
            platform.installHelper()
        },
        content = { InstallHelperButtonLabel() }
    )
}

@Composable
private fun InstallHelperButtonLabel() = Text(stringResource(R.string.desktop_helper_install))
