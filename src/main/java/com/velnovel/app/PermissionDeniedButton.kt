/*
 * Cancel button of the helper-install prompt: a click hides the prompt and reports to the
 * coordinator that permission was refused.
 */
package com.velnovel.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.velnovel.app.platform.stringResource

@Composable
internal fun PermissionDeniedButton(platform: DesktopPlatform) {
    TextButton(
        onClick = {
            platform.askInstall = false
            app.coordinator.onPermissionResult(false)
        },
        content = { CancelInstallButtonLabel() }
    )
}

@Composable
private fun CancelInstallButtonLabel() = Text(stringResource(R.string.alert_cancel))
