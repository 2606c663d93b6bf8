package com.velnovel.app.vpn

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Pure, unit-testable safety decisions for an unhealthy tunnel: restart
 * limits, escape budgets, DNS degrade/restore, give-up and kill-switch
 * retry cadence.
 */
@StabilityInferred(parameters = 1)
object TunnelSafety {

    /**
     * Restart budget per unhealthy episode: a larger ceiling when keep-alive
     * is on, a short cycle otherwise.
     */
    fun restartLimit(keepAlive: Boolean): Int =
        if (keepAlive) 5 else 2

    /** Escape budget for an unhealthy tunnel. */
    const val UNHEALTHY_BUDGET_MS = 60_000L

    /** Longer escape budget for provider-sourced configs still within their
     *  warm-up window. User configs keep the fast budget. */
    const val PROVIDER_BUDGET_MS = 120_000L

    /**
     * Escape budget for the current unhealthy episode: provider-sized while a
     * provider config is still warming up, the regular budget otherwise.
     */
    fun budgetMs(providerConfig: Boolean, tunnelUptimeMs: Long, providerWarmupMs: Long): Long =
        if (providerConfig && tunnelUptimeMs < providerWarmupMs) {
            // Only while uptime is strictly below the warm-up window; at uptime equal to the
            // window the regular 60s budget applies.
            PROVIDER_BUDGET_MS
        } else {
            UNHEALTHY_BUDGET_MS
        }

    /**
     * Whether to swap the DNS server to the fallback: requires a fallback, no
     * prior degrade, the kill switch off, and at least one failed check.
     */
    fun shouldDegradeDns(
        consecutiveFailures: Int,
        hasFallback: Boolean,
        degraded: Boolean,
        killSwitch: Boolean = false
    ): Boolean =
        hasFallback && !degraded && !killSwitch &&
            consecutiveFailures >= 1

    /**
     * Restore the original DNS once a degraded tunnel's probe passes again.
     */
    fun shouldRestoreDns(degraded: Boolean, probeOk: Boolean): Boolean =
        degraded && probeOk

    /**
     * Whether the give-up escape may fire: only once the budget is spent
     * AND the kill switch is off.
     */
    fun shouldGiveUp(killSwitch: Boolean, unhealthyForMs: Long, budgetMs: Long): Boolean =
        !killSwitch && unhealthyForMs >= budgetMs

    /**
     * Whether an unhealthy tunnel has spent its restart ladder. Never true
     * while the kill switch is on.
     */
    fun ladderExhausted(killSwitch: Boolean, restartsSpent: Int, keepAlive: Boolean): Boolean =
        !killSwitch && restartsSpent >= restartLimit(keepAlive = keepAlive)

    /**
     * Kill-switch re-attempt delay, backing off exponentially: attempt 0 =
     * 15s, doubling per attempt, capped at 5m.
     */
    fun killSwitchRetryDelayMs(attempt: Int): Long {
        // Negative attempts are treated as attempt 0, giving the base 15s delay.
        val exp = attempt.coerceIn(0, 10)
        // Base is shifted left by the clamped exponent, so the delay doubles per attempt: 15s,
        // 30s, 60s, 120s, 240s, then 480s is capped to 300s. Clamping to 10 keeps the shift far
        // from overflow for any attempt count.
        return (KILL_SWITCH_BASE_MS shl exp).coerceAtMost(KILL_SWITCH_MAX_MS)
    }

    /** End state once the recovery ladder is exhausted. KEEP_BLOCKING when
     * the kill switch is on or blocking is active, STOP_TUNNEL when the VPN
     * is still connected or connecting, ALREADY_STOPPED otherwise. */
    enum class GiveUp { KEEP_BLOCKING, STOP_TUNNEL, ALREADY_STOPPED }

    /**
     * Picks the end state once restarts are spent; the order of the branches sets the precedence
     * between them.
     */
    fun onLadderExhausted(
        killSwitch: Boolean,
        status: VpnStatus,
        blocking: Boolean
    ): GiveUp = when {
        // Checked first so an active kill switch or block always wins over the VPN status, even
        // while connected.
        killSwitch || blocking -> GiveUp.KEEP_BLOCKING
        status == VpnStatus.CONNECTED ||
            status == VpnStatus.CONNECTING -> GiveUp.STOP_TUNNEL
        else -> GiveUp.ALREADY_STOPPED
    }

    /**
     * Both values are in milliseconds and feed the backoff: 15s to start, capped at 5 minutes.
     */
    const val KILL_SWITCH_BASE_MS = 15_000L
    const val KILL_SWITCH_MAX_MS = 300_000L
}
