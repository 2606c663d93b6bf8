package com.velnovel.app.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** Provided by the platform at startup; reading it without a provider throws. */
val LocalContext = staticCompositionLocalOf<Context> { error("no context") }
