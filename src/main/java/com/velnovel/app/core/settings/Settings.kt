package com.velnovel.app.core.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * Any exception during detection is swallowed and reported as not a television.
 */
internal fun isTelevision(context: Context): Boolean = runCatching {
    val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // Either a TV UI mode or the leanback feature is enough to count as television.
    ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature("android.software.leanback")
}.getOrDefault(false)
