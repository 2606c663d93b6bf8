package com.velnovel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

@Composable
private fun FrameWindowScope.MainWindowContent(
    platform: DesktopPlatform,
    connectNow: Boolean,
    locked: MutableState<Boolean>
) {
    // Windows cannot be resized below 420 by 560.
    window.minimumSize = Dimension(420, 560)
    // Keyed on the window so the Mac setup reruns if the window changes.
    LaunchedEffect(window) {
        configureMacWindow(this@MainWindowContent)
    }
    platform.setWindow(window)

    // Keyed on Unit so startup work runs once per composition.
    LaunchedEffect(Unit) { startupActions(connectNow) }

    // Exposes app as LocalContext to everything inside the window.
    androidx.compose.runtime.CompositionLocalProvider(
        com.velnovel.app.platform.LocalContext provides app,
    ) {
        WindowContent(platform = platform, locked = locked)
    }
}
