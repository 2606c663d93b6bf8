package com.velnovel.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun InstallHelperButton(platform: DesktopPlatform) {
    // Asks the platform to install its helper when clicked.
    TextButton(
        onClick = {
            platform.installHelper()
        },
        content = { macosinstallhelpbutton() }
    )
}
