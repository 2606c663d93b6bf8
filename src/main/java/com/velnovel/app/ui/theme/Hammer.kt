package com.velnovel.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Design-system entry point for the corner radii and the current color palette.
 */
object Hammer {
    val radiusSmall: Dp = 10.dp
    val radiusMedium: Dp = 14.dp
    val radiusLarge: Dp = 20.dp

    /** The active palette, read from LocalHammerColors. */
    val colors: HammerColors
        /**
         * Readable only from composable code; it returns whatever palette the nearest provider of
         * LocalHammerColors supplies, so it changes with the surrounding theme.
         */
        @Composable
        get() = LocalHammerColors.current
}
