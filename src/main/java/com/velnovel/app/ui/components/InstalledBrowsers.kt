/*
 * Exposes the set of installed browsers to Compose by querying BrowserDetector on the IO
 * dispatcher; the set stays empty until that result arrives.
 */
package com.velnovel.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.velnovel.app.platform.LocalContext

import com.velnovel.app.core.apps.BrowserDetector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installed browsers; stays empty until queried, then filled. */
@Composable
fun rememberInstalledBrowsers(): Set<String> {
    val ctx = LocalContext.current
    // Keyed on the context, so a new context restarts the query.
    val browsers by produceState(initialValue = emptySet<String>(), key1 = ctx) {
        value = withContext(Dispatchers.IO) { BrowserDetector.installed(ctx) }
    }
    return browsers
}
