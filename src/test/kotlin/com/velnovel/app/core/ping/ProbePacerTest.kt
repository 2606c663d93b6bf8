/*
 * Checks that ProbePacer admits probes only while the running count is below a window that shrinks
 * after a failed outcome and grows after a good one.
 */
package com.velnovel.app.core.ping

import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ProbePacerTest {
    @Test
    fun failuresShrinkTheWindowAndAProbeThatFindsNoPlaceIsTurnedAway() = runBlocking {
        val p = ProbePacer(ceilingMs = 200)
        // The window starts at four, so four callers get a place and the fifth is refused.
        repeat(4) { assertTrue(p.awaitWindow("t", "s$it")) }
        assertFalse(p.awaitWindow("t", "fifth"))
        p.noteOutcome(false) // window 4 -> 2, three still running
        p.noteOutcome(true)  // window 2 -> 3, two running
        // With a window of three and two running, one more fits. The next call finds three running
        // and is refused.
        assertTrue(p.awaitWindow("t", "next"))
        assertFalse(p.awaitWindow("t", "over"))
    }
}
