package com.velnovel.app.core.ping

/**
 * Sizes a probe's timeout from the recorded *cold* reply latencies.
 *
 * Until enough samples have been recorded the ceiling is used; after that the
 * deadline is a multiple of their median, kept between the floor and the ceiling.
 */
class ProbePacer(
    /** Ceiling for a single probe. */
    val ceilingMs: Long,
    /** Lower bound for the deadline; never above the ceiling. */
    floorMs: Long = 2000L,
) {
    /**
     * Capping the floor keeps coerceIn's minimum at or below its maximum, which it requires to
     * avoid throwing.
     */
    private val floorMs = minOf(floorMs, ceilingMs)

    private val cold = ArrayList<Int>()

    /** Record the latency of a cold reply. */
    @Synchronized
    fun record(coldMs: Int) { cold += coldMs }

    /** The deadline for the next probe. The ceiling until four measurements exist. */
    @Synchronized
    fun getTimeoutMs(): Long {
        if (cold.size < 4) return ceilingMs
        // With an even count this takes the upper middle value: [100, 200, 300, 400] gives 300, so
        // 900, raised to the 2000 floor.
        val median = cold.sorted()[cold.size / 2]
        // Three times the median cold latency, clamped to [floorMs, ceilingMs].
        return (median * 3L).coerceIn(floorMs, ceilingMs)
    }
}
