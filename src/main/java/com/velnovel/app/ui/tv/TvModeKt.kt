@file:JvmName("TvModeKt")

package com.velnovel.app.ui.tv

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Makes the platform TV decision available to composables. Read it from
 * `LocalIsTv.current`; defaults to `false`.
 */
val LocalIsTv: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
