package com.velnovel.app.core

/**
 * Pure, dependency-free node-selection policy for one-tap Connect "Max Bandwidth"
 * auto-select. Everything arrives as plain values so the whole policy is
 * unit-testable without a device or a network.
 *
 * This module only answers "given this evidence, which eligible nodes are best,
 * in what order".
 */
object AutoSelect {

    /** How much signal we trust about a node, best → worst. */
    enum class Evidence { VERIFIED, REACHABLE, UNKNOWN, FAILED }

    /** A node as the ranker sees it. All scoring inputs are explicit. */
    data class Candidate(
        val id: String,
        val country: String,
        /** Lower = better. */
        val order: Int,
        val evidence: Evidence,
        /** Measured/probed round-trip time; null when unknown. */
        val ms: Int? = null,
        val runnable: Boolean = true,
        /** Blocked nodes are never eligible. */
        val blocked: Boolean = false,
        val placeholder: Boolean = false,
        val excludedCountry: Boolean = false,
        /** Measured download throughput; null when never measured. */
        val mbps: Double? = null,
        val group: String? = null,
        /** Its evidence is older than a fresh sweep. */
        val stale: Boolean = false,
    )

    /**
     * Inputs that ALL scoring depends on. Injecting `now` + cooldown state keeps
     * this pure: no real clock, no globals.
     */
    class Context(
        val now: Long,
        /** Ids excluded from auto-selection. */
        val exclude: Set<String> = emptySet(),
        /** Home country ISO (2-letter); null when geo is off / unknown. */
        val home: String? = null,
        /** Last node that came up STABLE, if still recent. */
        val lastGoodId: String? = null,
        val lastGoodAt: Long = 0L,
        /** Epoch-ms until which a candidate is cooling (0 = not cooling). */
        val coolingUntil: (id: String) -> Long = { 0L },
        /** Retry escalation: also consider nodes still in their cooldown window. */
        val ignoreCooldown: Boolean = false,
        val lastGoodTtlMs: Long = 30 * 60_000L,
    )

    internal fun rankDomestic(home: String?, c: Candidate) = home != null && c.country.uppercase() == home
    private fun rankCooling(ctx: Context, c: Candidate) = ctx.coolingUntil(c.id) > ctx.now

    /**
     * Ranked, eligible candidates (best first). Removes unrunnable / blocked /
     * placeholder / excluded-country / explicitly-excluded / still-cooling nodes.
     * Domestic nodes are demoted rather than dropped.
     */
    fun rank(candidates: List<Candidate>, ctx: Context): List<Candidate> {
        // Country codes are compared upper-cased on both sides, so home and candidate may differ
        // in case.
        val home = ctx.home?.uppercase()
        val eligible = candidates.filter { c ->
            c.runnable && !c.blocked && !c.placeholder && !c.excludedCountry &&
                c.id !in ctx.exclude &&
                (ctx.ignoreCooldown || !rankCooling(ctx, c))
        }
        // 1) Still-cooling last (only in escalation).
        // 2) Recently FAILED after the rest.
        // 3) Domestic last (geo="important").
        // 4) Evidence tier (VERIFIED best) → lower latency (nulls last) → lower list order.
        val sorted = eligible.sortedWith(
            compareBy<Candidate> { if (rankCooling(ctx, it)) 1 else 0 }
                .thenBy { if (it.evidence == Evidence.FAILED) 1 else 0 }
                .thenBy { rankDomestic(home, it) }
                .thenBy { it.evidence }
                .thenBy { it.ms ?: Int.MAX_VALUE }
                .thenBy { it.order },
        )
        // Last-good node jumps to the very front when it's still recent + healthy + eligible.
        val lg = ctx.lastGoodId?.let { id -> sorted.firstOrNull { it.id == id } }
        // Last-good is only promoted when not cooling and not FAILED, and within the TTL; a clock
        // going backwards gives a negative age, which fails the range check. A domestic last-good
        // only jumps ahead when every other candidate is also domestic, cooling or FAILED, so the
        // domestic demotion still holds.
        val useLastGood = lg != null && !rankCooling(ctx, lg) && lg.evidence != Evidence.FAILED &&
            ctx.now - ctx.lastGoodAt in 0 until ctx.lastGoodTtlMs &&
            (!rankDomestic(home, lg) || sorted.all { rankDomestic(home, it) || rankCooling(ctx, it) || it.evidence == Evidence.FAILED })
        // The last-good node is removed from the sorted list before being put first, so it never
        // appears twice.
        return if (useLastGood) listOf(lg!!) + sorted.filter { it.id != lg.id } else sorted
    }

    /**
     * True when Connect can skip probing entirely and trust `ranked.first()`
     * because it’s the last-good node and it’s still recent.
     */
    fun isFastPath(ranked: List<Candidate>, ctx: Context): Boolean {
        // An empty ranking is never a fast path.
        val first = ranked.firstOrNull() ?: return false
        // The age check must match the one in rank, so the fast path only fires when rank itself
        // put last-good first.
        return first.id == ctx.lastGoodId &&
            !rankCooling(ctx, first) && first.evidence != Evidence.FAILED &&
            ctx.now - ctx.lastGoodAt in 0 until ctx.lastGoodTtlMs
    }

    /** A known prior network handle differs from the current one. */
    fun networkChanged(previousId: Long?, newId: Long): Boolean = previousId != null && previousId != newId

    class CoolDownBook(private val baseMs: Long = 30_000, private val maxMs: Long = 15 * 60_000) {

        private class Entry(var count: Int, var last: Long, var until: Long)

        private val entries = HashMap<String, Entry>()

        /**
         * Escalating, time-bounded cooldown: each successive failure doubles the
         * (bounded) penalty, so a churning node fades out instead of looping forever,
         * while a transient blip costs little. Returns the new `until` (epoch ms).
         */
        @Synchronized
        fun recordFailure(id: String, now: Long, minMs: Long = 0): Long {
            /**
             * A new entry starts with count 0 and last = now, so the decay check passes and the
             * first failure gets exactly baseMs.
             */
            val e = entries.getOrPut(id) { Entry(0, now, 0) }
            // An old flap that's long decayed shouldn't make a fresh one punish.
            if (now - e.last > DECAY_MS) e.count = 0
            e.count += 1
            e.last = now
            /**
             * The shift is capped at 20 so the shift of baseMs stays in range however many
             * failures pile up; the maxMs cap does the real bounding.
             */
            val shift = (e.count - 1).coerceAtMost(20)
            /**
             * Example with the defaults: the first failure gives 30 s, the third gives 30 000 shl
             * 2 = 120 s, and from the sixth on the penalty stops at the 15 min cap. minMs can
             * raise the result above the cap but never lowers it.
             */
            e.until = now + maxOf(minMs, minOf(maxMs, baseMs shl shift))
            return e.until
        }

        @Synchronized
        fun recordSuccess(id: String) {
            // A success drops the whole entry, so the next failure starts again from baseMs.
            entries.remove(id)
        }

        @Synchronized
        fun until(id: String): Long = entries[id]?.until ?: 0

        @Synchronized
        fun failures(id: String): Int = entries[id]?.count ?: 0

        @Synchronized
        fun clear() = entries.clear()

        companion object {
            const val DECAY_MS = 60 * 60_000L // 1h
        }
    }
}
