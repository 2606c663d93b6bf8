package com.velnovel.app

import com.velnovel.app.core.log.HLog

import kotlinx.coroutines.delay

/**
 * The delayed subscription refresh through the reserve, launched from [HammerApp.onCreate],
 * named for stack traces.
 */
internal class ReserveRefreshTask(private val app: HammerApp, private val id: String) {
    suspend fun run() {
        // Waits two seconds so startup work settles before refreshing.
        delay(2_000)
        try {
            app.subscriptions.refresh(id)
        } catch (e: Throwable) {
            HLog.w("Subscription", "refresh through the reserve failed: ${e.message}")
        }
    }
}
