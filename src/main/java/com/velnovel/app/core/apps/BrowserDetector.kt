package com.velnovel.app.core.apps

import android.content.Context

/**
 * Installed-browser reader for the Selected Apps helper.
 *
 * It performs no package queries, so [installed] always returns an empty set.
 */
object BrowserDetector {
    /**
     * An empty result means no browser is known, not that none is installed.
     */
    fun installed(context: Context): Set<String> = emptySet()
}
