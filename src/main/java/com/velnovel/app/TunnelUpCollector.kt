package com.velnovel.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * The refresh triggers on VPN state changes. When [up] is true:
 * refreshes pending subscriptions if any is marked update-on-open, reapplies the coordinator,
 * and retries subscriptions that never loaded. When down, nothing happens.
 */
internal class TunnelUpCollector(
    private val app: HammerApp,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(up: Boolean) {
        // The update-on-open refresh runs before the early return and only when up.
        if (up && app.repo.subscriptions.value.any { it.updateOnOpen }) {
            delay(3_000)
            runCatching { app.subscriptions.refreshPending() }
        }
        // A down state stops here; nothing is cancelled or reset.
        if (!up) return
        // With update-on-open, the reapply waits 4.5 seconds after connect, otherwise 1.5.
        delay(1_500)
        app.coordinator.reapplyIfNeeded()
        if (app.repo.subscriptions.value.any { it.lastUpdated == null }) {
            // Retry never-loaded subscriptions on every connect.
            delay(3_000)
            // runCatching keeps a failed retry from ending the collector on later connects.
            runCatching { app.subscriptions.refreshNeverLoaded() }
        }
    }
}
