package com.velnovel.app.ui.tv

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Android-TV platform detection. Currently always reports a non-TV device.
 */
@StabilityInferred(parameters = 1)
object TvMode {

    /**
     * Every caller gets false, so TV-specific paths are never taken.
     */
    fun isTv(context: Context): Boolean {
        return false
    }
}
