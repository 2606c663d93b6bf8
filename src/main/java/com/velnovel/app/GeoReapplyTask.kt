package com.velnovel.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Cancels any pending geo reapply and schedules a fresh one that reapplies the coordinator
 * after a short delay.
 */
private class GeoReapplyTask(private val app: HammerApp) {
    fun run() {
        // Cancelling first keeps at most one pending reapply, so rapid calls collapse into one.
        app.geoReapply?.cancel()
        app.geoReapply = app.appScope.launch {
            delay(1500)
            app.coordinator.reapplyIfNeeded()
        }
    }
}
