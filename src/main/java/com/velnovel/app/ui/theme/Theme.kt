package com.velnovel.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

import com.velnovel.app.core.settings.ThemeMode

/** Hammer brand blue, the default accent. */
private val HammerBlue = Color(0xFF3366E6)
/**
 * The runtime accent override. Null until set via [setBrandColor]; composables then read [brand]
 * instead of HammerBlue. Plain MutableState.
 */
private val brandOverride: MutableState<Color?> = mutableStateOf(null)
/** The effective accent for primary actions / spinners / icon tint (override, else brand blue). */
val brand: Color get() = brandOverride.value ?: HammerBlue
/**
 * Set (or reset) the live accent from a `#RRGGBB` (or `#RRGGBBAA`) string. Malformed → default blue.
 * Only writes the state when the color actually changes.
 */
fun setBrandColor(hex: String) {
    val h = hex.trim().removePrefix("#")
    val argb = when (h.length) {
        // Six digits carry no alpha, so it is forced opaque: "3366E6" gives 0xFF3366E6. A non-hex
        // digit makes toLongOrNull return null, which resets the accent.
        6 -> h.toLongOrNull(16)?.or(0xFF000000L)
        // Infix calls share one precedence and group left to right, so this is (it and 0xFF) shl
        // 24, moving the trailing alpha byte to the top: "#3366E6CC" gives 0xCC3366E6.
        8 -> h.toLongOrNull(16)?.let { (it and 0xFFL shl 24) or (it shr 8) } // #RRGGBBAA -> 0xAARRGGBB
        else -> null
    }
    val c = argb?.let {
        // toInt keeps the low 32 bits, which hold the whole ARGB value, so a top byte of 0x80 or
        // more turns the Int negative without changing the color.
        val color = Color(it.toInt())
        if (color.alpha < 0.2F) color.copy(alpha = 1f) else color // a stray 00 alpha must not vanish the accent
    }
    // A null here, from empty, malformed or wrongly sized input, clears the override so [brand]
    // falls back to HammerBlue. Skipping equal writes avoids invalidating every reader of [brand].
    if (brandOverride.value != c) brandOverride.value = c
}

/** Connected color. */
val green = Color(0xFF2ECC70)
/** Connecting color. */
val amber = Color(0xFFFF9E0A)
/**
 * Shared by the light and dark schemes as the Material error color.
 */
val red = Color(0xFFFF453A)
/** Glow outer color while connected. */
val GlowConnectedOuter = Color(0xFF2659D9)
/** Glow outer color while connecting. */
val GlowConnectingOuter = Color(0xFFF28C00)
/** Plain body text and its smaller caption, for screens laid out outside the Material scale. */
val HmText = TextStyle(fontSize = 15.sp)
val HmCap = TextStyle(fontSize = 12.sp)

private val DarkColors = HammerColors(
    isDark = true,
    background = Color(0xFF000000),
    surface = Color(0xFF191919),
    surfaceSecondary = Color(0xFF0F0F0F),
    primaryText = Color(0xFFF2F2F2),
    secondaryText = Color(0xFF8E8E8E),
    glowDisconnected = Color(0xFF1F1F1F),
    border = Color(0xFF333333),
    separator = Color(0xFF242424),
    disconnected = Color(0xFF595959),
    glowDisconnectedOuter = Color(0xFF4059A6),
)

private val LightColors = HammerColors(
    isDark = false,
    background = Color(0xFFF5F5F5),
    surface = Color(0xFFFFFFFF),
    surfaceSecondary = Color(0xFFE6E6E6),
    primaryText = Color(0xFF141414),
    secondaryText = Color(0xFF666666),
    glowDisconnected = Color(0xFFE0E0E0),
    border = Color(0xFFB8B8B8),
    separator = Color(0xFFC7C7C7),
    disconnected = Color(0xFF808080),
    glowDisconnectedOuter = Color(0xFF8C8C8C),
)

/**
 * Static local, so every reader recomposes when the dark/light token set is swapped. Code outside
 * [HammerTheme] gets the dark tokens.
 */
val LocalHammerColors = staticCompositionLocalOf { DarkColors }

/** Fixed ceiling on text scaling so the UI can't blow up/overlap at large OS font sizes. */
private const val MAX_FONT_SCALE = 2.0f

/**
 * The app theme. [mode] follows the user's Light / Dark / System choice
 * ([com.velnovel.app.core.settings.ThemeMode]); [SYSTEM] falls back to the device setting.
 * Both the Material scheme and the [LocalHammerColors] tokens switch together.
 */
@Composable
fun HammerTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        // With SYSTEM, the device setting is read during composition, so a device-wide change
        // recomposes into the other palette.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val c = if (dark) DarkColors else LightColors
    // Reading [brand] here reads the state, so a later [setBrandColor] recomposes the theme with
    // the new primary.
    val scheme = if (dark) {
        darkColorScheme(
            primary = brand,
            onPrimary = Color.White,
            secondaryContainer = brand.copy(alpha = 0.22f),
            onSecondaryContainer = c.primaryText,
            background = c.background,
            onBackground = c.primaryText,
            surface = c.surface,
            onSurface = c.primaryText,
            surfaceVariant = c.surface,
            onSurfaceVariant = c.secondaryText,
            error = red,
            outline = c.border,
            outlineVariant = c.separator,
            surfaceContainer = c.surface,
            surfaceContainerHigh = c.surface,
            surfaceContainerHighest = Color(0xFF232323),
            surfaceContainerLow = c.surfaceSecondary,
        )
    } else {
        lightColorScheme(
            primary = brand,
            onPrimary = Color.White,
            secondaryContainer = brand.copy(alpha = 0.22f),
            onSecondaryContainer = c.primaryText,
            background = c.background,
            onBackground = c.primaryText,
            surface = c.surface,
            onSurface = c.primaryText,
            surfaceVariant = c.surface,
            onSurfaceVariant = c.secondaryText,
            error = red,
            outline = c.border,
            outlineVariant = c.separator,
            surfaceContainer = c.surface,
            surfaceContainerHigh = c.surface,
            surfaceContainerHighest = Color(0xFFF0F0F0),
            surfaceContainerLow = c.surfaceSecondary,
        )
    }

    // Compact type hierarchy.
    val base = Typography()
    val typography = base.copy(
        titleLarge = base.titleLarge.copy(fontSize = 28.sp, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontSize = 16.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 14.sp),
        labelSmall = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        ),
    )

    // Cap the system font scale so a large accessibility font size can't overflow the layout.
    // The layout density is kept as is.
    val density = LocalDensity.current
    // Only fontScale is capped and density is kept, so dp sizes stay unchanged while sp text stops
    // growing past twice the base size.
    val capped = Density(density.density, density.fontScale.coerceAtMost(MAX_FONT_SCALE))
    // Inside this provider, [isLargeText] and [limitedFontScale] see the capped scale. A limit
    // above MAX_FONT_SCALE therefore has no effect beneath the theme, while 1.3 still works
    // because it is below the cap.
    CompositionLocalProvider(LocalHammerColors provides c, LocalDensity provides capped) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

/**
 * TRUE when the user's system text size is at/above "Large" (fontScale ≥ 1.3). Use to render the full
 * stacked command text instead of the compact single-row chip.
 */
@Composable
fun isLargeText(): Boolean = LocalDensity.current.fontScale >= 1.3f

/**
 * A [Density] whose font scale is capped at [max] (e.g. 1.3 "Large") while the layout density is
 * kept. Apply via `CompositionLocalProvider(LocalDensity provides limitedFontScale(1.3f))` so a
 * specific element grows to a bounded, accessible size instead of the Hammer-wide cap.
 */
@Composable
fun limitedFontScale(max: Float): Density {
    val d = LocalDensity.current
    // Density is carried over unchanged, so only sp text is bounded: a current scale of 1.8 with
    // max 1.3 gives 1.3, and 1.1 stays 1.1.
    return Density(d.density, d.fontScale.coerceAtMost(max))
}
