package com.velnovel.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun PermissionDeniedButton(platform: DesktopPlatform) {
    TextButton(
        onClick = {
            platform.setAskInstall(false)
            app.coordinator.onPermissionResult(false)
        },
        content = { DenyinstallbtnInDesktop() }
    )
}
