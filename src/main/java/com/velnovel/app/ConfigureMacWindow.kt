/*
 * Sets macOS client properties on the window's root pane so content fills the frame under a
 * transparent title bar, with the title text hidden.
 */
package com.velnovel.app

import androidx.compose.ui.window.FrameWindowScope

internal suspend fun configureMacWindow(windowScope: FrameWindowScope) {
    windowScope.window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
    windowScope.window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
    windowScope.window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
}
