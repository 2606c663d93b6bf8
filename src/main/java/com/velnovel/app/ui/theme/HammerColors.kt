package com.velnovel.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Surface, text and glow colors for one mode (dark or light). The connection-state
 * colors and the brand accent are the same in every palette.
 */
@Immutable
data class HammerColors(
    val isDark: Boolean,

    val background: Color,
    val surface: Color,
    val surfaceSecondary: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val separator: Color,
    val border: Color,
    val disconnected: Color,

    /** Background glow colors. */
    val glowDisconnected: Color,
    val glowDisconnectedOuter: Color,
) {
    /** Brand accent, constant across modes. */
    val primary: Color
        get() = brand

    /**
     * Declared in the body rather than the constructor, so these state colors are left out of
     * equals, hashCode, copy and componentN, and every palette gets the same values.
     */
    val connected: Color = green
    val connecting: Color = amber
    val error: Color = red

    /** Other names the screens use for the tokens above. */
    val muted: Color get() = secondaryText
    val inkSoft: Color get() = secondaryText
    val ink: Color get() = primaryText
    val onBackground: Color get() = primaryText
    val onSurface: Color get() = primaryText
    val accent: Color get() = primary
    val highlight: Color get() = primary
    val danger: Color get() = error
}
