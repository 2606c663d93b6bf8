package com.velnovel.app.core.sub

import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Subscription
import java.util.concurrent.CancellationException

/**
 * Refreshes one saved subscription and returns its server count (0 on failure).
 */
internal suspend fun SubscriptionService.refreshSubscription(s: Subscription): Int = try {
    // Any other failure is logged and reported as zero servers.
    refresh(s.id).serverCount
} catch (e: Throwable) {
    // Cancellation is rethrown so coroutine cancellation propagates instead of turning into a 0
    // count.
    if (e is CancellationException) throw e
    HLog.w("Subscription", "refresh failed: ${e.message}")
    0
}
