package com.velnovel.app

import androidx.compose.ui.window.FrameWindowScope

internal suspend fun configureMacWindow(thisWindow: FrameWindowScope) {
    // Content extends under the title bar, which is transparent and shows no title text.
    thisWindow.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
    thisWindow.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
    thisWindow.window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
}
