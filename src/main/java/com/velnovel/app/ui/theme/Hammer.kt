package com.velnovel.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

    /** Heading and small text styles: a screen title (h1), a card heading (h5) and a status line. */
    val typography = HammerTypography(
        h1 = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold),
        h5 = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        small = TextStyle(fontSize = 13.sp),
    )
}

class HammerTypography(val h1: TextStyle, val h5: TextStyle, val small: TextStyle)
