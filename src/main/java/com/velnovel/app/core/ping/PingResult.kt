package com.velnovel.app.core.ping

/**
 * Ping measurement result.
 *
 * `isUnverified` results still carry a number, but get [PingQuality.UNKNOWN]
 * as their quality and no [verifiedDelay].
 */
data class PingResult(
    val serverId: String,
    val delayMs: Int?,              // null = timeout/error
    val timestamp: Long = System.currentTimeMillis(),
    val isUnverified: Boolean = false,
    val isLive: Boolean = false
) {
    val quality: PingQuality
        get() = when {
            // null, zero and negatives all mean no usable latency figure.
            delayMs == null || delayMs <= 0 -> PingQuality.TIMEOUT
            // Runs after the timeout check, so an unverified result with no usable delay is still
            // TIMEOUT, not UNKNOWN.
            isUnverified -> PingQuality.UNKNOWN
            else -> PingQuality.forDelay(delayMs)
        }

    /**
     * Unverified results report null here even when delayMs holds a number.
     */
    val verifiedDelay: Int?
        get() = if (isUnverified) null else delayMs
}
