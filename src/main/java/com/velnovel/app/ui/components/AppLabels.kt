package com.velnovel.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.velnovel.app.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads human labels for a set of packages off the main thread; unknown packages keep their name. */
@Composable
fun rememberAppLabels(pkgs: Set<String>): List<String> {
    val ctx = LocalContext.current
    // Sorting makes the key independent of set iteration order, so equal sets reuse the same
    // result and the labels line up with sorted package names.
    val key = pkgs.sorted()
    // Until loading finishes, the raw package names are shown; a new key restarts the lookup.
    val labels by produceState(initialValue = key, key1 = key) {
        value = withContext(Dispatchers.IO) {
            key.map { p ->
                runCatching {
                    ctx.packageManager.getApplicationLabel(
                        ctx.packageManager.getApplicationInfo(p, 0)
                    ).toString()
                }.getOrDefault(p)
            }
        }
    }
    return labels
}
