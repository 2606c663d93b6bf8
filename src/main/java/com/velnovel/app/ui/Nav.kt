/*
 * Composition locals for the Navigator and PlatformActions; reading either without a provider
 * above it throws an error.
 */
package com.velnovel.app.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalNav = staticCompositionLocalOf<Navigator> { error("no navigator") }
val LocalPlatform = staticCompositionLocalOf<PlatformActions> { error("no platform") }
