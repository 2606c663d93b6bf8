package com.velnovel.app.core.ping

import com.velnovel.app.core.log.HLog
import kotlinx.coroutines.delay

/**
 * Sizes a probe's timeout from the recorded *cold* reply latencies.
 *
 * Until enough samples have been recorded the ceiling is used; after that the
 * deadline is a multiple of their median, kept between the floor and the ceiling.
 *
 * It also paces the probes of one instance: only a window of them runs at once, growing by one
 * with each success and halving on each failure.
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

    /** Probes allowed at once, and the ones running. */
    private var window = 4
    private var inFlight = 0

    /**
     * Waits, at most the ceiling, for a place in the window and takes it; false turns the probe
     * of [id] away. Every true is followed by one [noteOutcome].
     */
    suspend fun awaitWindow(tag: String, id: String): Boolean {
        val until = System.currentTimeMillis() + ceilingMs
        while (true) {
            synchronized(this) { if (inFlight < window) { inFlight++; return true } }
            if (System.currentTimeMillis() >= until) break
            delay(50)
        }
        HLog.w(tag, "pacer: no window for $id within $ceilingMs ms")
        return false
    }

    /** Frees the place taken by [awaitWindow] and resizes the window by the probe's outcome. */
    @Synchronized
    fun noteOutcome(ok: Boolean) {
        inFlight--
        window = if (ok) minOf(window + 1, 10) else maxOf(window / 2, 1)
    }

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
