/*
 * Feeds fixed candidate pools to AutoSelect.rank under different Contexts and checks the resulting
 * order. It then checks CoolDownBook's penalties and how the mode strategies reorder or filter the
 * core ranking. All times are offsets from one fixed instant.
 */
package com.velnovel.app.core

import com.velnovel.app.core.AutoSelect.Candidate
import com.velnovel.app.core.AutoSelect.Evidence
import com.velnovel.app.core.mode.CinemaStrategy
import com.velnovel.app.core.mode.ConnectMode
import com.velnovel.app.core.mode.CountryStrategy
import com.velnovel.app.core.mode.SelectionStrategies
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AutoSelectTest {
    /**
     * Fixed instant that every Context time and cool-down deadline in these tests is measured
     * from.
     */
    private val now = 1_000_000_000L

    private fun ids(l: List<Candidate>) = l.map { it.id }

    @Test
    fun rankingPutsEvidenceThenLatencyThenListOrderAndDemotesFailedAndDomestic() {
        val pool = listOf(
            Candidate("failed", "DE", 0, Evidence.FAILED),
            Candidate("home", "ru", 1, Evidence.VERIFIED, 10),
            Candidate("unknown", "NL", 2, Evidence.UNKNOWN),
            Candidate("slow", "FI", 3, Evidence.VERIFIED, 300),
            Candidate("fast", "SE", 4, Evidence.VERIFIED, 40),
            Candidate("reach", "US", 5, Evidence.REACHABLE),
            Candidate("early", "US", 6, Evidence.VERIFIED, 40),
            Candidate("blocked", "US", 7, Evidence.VERIFIED, 1, blocked = true),
            Candidate("excluded", "US", 8, Evidence.VERIFIED, 1),
        )
        // Trace: excluded and blocked drop out. The VERIFIED ones sort by latency, and fast and
        // early tie at 40, so list order puts fast first. REACHABLE and UNKNOWN come next, then
        // the domestic home, whose "ru" matches home "RU" despite its 10 ms. FAILED comes last.
        val ranked = AutoSelect.rank(pool, AutoSelect.Context(now, exclude = setOf("excluded"), home = "RU"))
        assertEquals(listOf("fast", "early", "slow", "reach", "unknown", "home", "failed"), ids(ranked))
    }

    @Test
    fun coolingServersDropOutUnlessTheUserAsksThenComeLast() {
        val pool = listOf(
            Candidate("cool", "DE", 0, Evidence.VERIFIED, 5),
            Candidate("warm", "NL", 1, Evidence.UNKNOWN),
        )
        val book = AutoSelect.CoolDownBook()
        // The first failure rests cool until now + 30_000.
        book.recordFailure("cool", now)
        val auto = AutoSelect.Context(now + 1, coolingUntil = CoolDownUntil(book))
        // At now + 1, cool is still resting and is left out.
        assertEquals(listOf("warm"), ids(AutoSelect.rank(pool, auto)))
        val user = AutoSelect.Context(now + 1, coolingUntil = CoolDownUntil(book), ignoreCooldown = true)
        // ignoreCooldown keeps it, but below every rested server, even though it is VERIFIED.
        assertEquals(listOf("warm", "cool"), ids(AutoSelect.rank(pool, user)))
        // The rest ends after 30 s.
        assertEquals(listOf("cool", "warm"), ids(AutoSelect.rank(pool, AutoSelect.Context(now + 30_000, coolingUntil = CoolDownUntil(book)))))
    }

    @Test
    fun lastGoodJumpsAheadOnlyWhileFreshHealthyAndNotDomestic() {
        val pool = listOf(
            Candidate("best", "DE", 0, Evidence.VERIFIED, 10),
            Candidate("last", "NL", 1, Evidence.UNKNOWN),
            Candidate("homeLast", "RU", 2, Evidence.VERIFIED, 20),
        )
        fun top(last: String, at: Long) =
            AutoSelect.rank(pool, AutoSelect.Context(now, home = "RU", lastGoodId = last, lastGoodAt = at)).first().id
        // last is only UNKNOWN, yet it leads because it was saved one minute ago.
        assertEquals("last", top("last", now - 60_000))
        assertEquals("best", top("last", now - 31 * 60_000L))   // older than the 30 min TTL
        assertEquals("best", top("homeLast", now - 60_000))     // a domestic one keeps its demotion
        val failed = pool.map { if (it.id == "last") it.copy(evidence = Evidence.FAILED) else it }
        assertEquals("best", AutoSelect.rank(failed, AutoSelect.Context(now, lastGoodId = "last", lastGoodAt = now)).first().id)
        // A failed last-good that tops the list only because all the others failed too is no fast path.
        val allFailed = pool.map { it.copy(evidence = Evidence.FAILED) }
        val lastFailed = AutoSelect.Context(now, lastGoodId = "best", lastGoodAt = now)
        assertFalse(AutoSelect.isFastPath(AutoSelect.rank(allFailed, lastFailed), lastFailed))
    }

    @Test
    fun coolDownDoublesPerFailureUpToTheCapAndASuccessOrAnHourResetsIt() {
        val book = AutoSelect.CoolDownBook()
        assertEquals(now + 30_000, book.recordFailure("a", now))
        assertEquals(now + 60_000, book.recordFailure("a", now))
        assertEquals(now + 120_000, book.recordFailure("a", now))
        // Failures four to eight would give 240 s, 480 s, 960 s and more, but the cap holds the
        // rest at 15 minutes.
        repeat(5) { book.recordFailure("a", now) }
        assertEquals(now + 15 * 60_000, book.until("a"))
        // A group's minimum rest outweighs a short penalty.
        assertEquals(now + 300_000, book.recordFailure("b", now, 300_000))
        book.recordSuccess("a")
        // After a success, the next failure starts again from 30 s.
        assertEquals(now + 30_000, book.recordFailure("a", now))
        val later = now + AutoSelect.CoolDownBook.DECAY_MS + 1
        // More than DECAY_MS after b's last failure, its count has reset to the first 30 s step.
        assertEquals(later + 30_000, book.recordFailure("b", later))
    }

    @Test
    fun strategiesReorderOrNarrowTheCoreRanking() {
        val ctx = AutoSelect.Context(now)
        val pool = listOf(
            Candidate("slow", "DE", 0, Evidence.VERIFIED, 10, mbps = 2.0),
            Candidate("unmeasured", "DE", 1, Evidence.VERIFIED, 20),
            Candidate("fast", "NL", 2, Evidence.VERIFIED, 30, mbps = 50.0),
            Candidate("good", "DE", 3, Evidence.VERIFIED, 40, mbps = 9.0),
        )
        // Measured speed leads, 50 then 9 Mbps, and unmeasured ranks above slow's measured 2 Mbps.
        assertEquals(listOf("fast", "good", "unmeasured", "slow"), ids(CinemaStrategy.rank(pool, ctx)))
        // The country " de" matches DE after trimming and ignoring case. It drops NL and keeps the
        // latency order 10, 20, 40.
        assertEquals(listOf("slow", "unmeasured", "good"), ids(SelectionStrategies.of(ConnectMode.COUNTRY, " de").rank(pool, ctx)))
        // An empty country keeps nothing.
        assertTrue(CountryStrategy("").rank(pool, ctx).isEmpty())
        // MANUAL does not fail over; AUTO does.
        assertFalse(SelectionStrategies.of(ConnectMode.MANUAL).failoverWhenDead)
        assertTrue(SelectionStrategies.of(ConnectMode.AUTO).failoverWhenDead)
    }
}
