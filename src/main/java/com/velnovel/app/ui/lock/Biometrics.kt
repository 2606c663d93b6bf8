package com.velnovel.app.ui.lock

import android.app.Activity
import android.content.Context

/**
 * Stub implementation: biometrics are reported as unavailable and every
 * authentication attempt fails.
 */
object Biometrics {
    fun available(ctx: Context): Boolean = false

    fun authenticate(
        activity: Activity,
        title: String,
        usePinLabel: String,
        onResult: (ok: Boolean) -> Unit,
    ) {
        // The callback is called synchronously, before authenticate returns.
        onResult(false)
    }
}
