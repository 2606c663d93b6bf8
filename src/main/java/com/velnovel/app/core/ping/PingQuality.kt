package com.velnovel.app.core.ping

/** Latency bucket for a measured server. */
enum class PingQuality {
    /** Low latency (<1s). */
    GOOD,

    /** Moderate latency (1-2s). */
    FAIR,

    /** High latency (>=2s). */
    POOR,

    /** No response within the measure timeout. */
    TIMEOUT,

    /** No measurement has completed for this server yet. */
    UNKNOWN,
    /**
     * Semicolon ends the constant list so the companion object can follow.
     */
    ;

    /**
     * TIMEOUT and UNKNOWN never come from forDelay.
     */
    companion object {
        /** Buckets a measured delay: under 1s GOOD, under 2s FAIR, otherwise POOR. */
        fun forDelay(ms: Int): PingQuality = when {
            // Boundaries are exclusive: 999 is GOOD, 1000 is FAIR, 2000 is POOR.
            ms < 1000 -> GOOD
            ms < 2000 -> FAIR
            else -> POOR
        }
    }
}
