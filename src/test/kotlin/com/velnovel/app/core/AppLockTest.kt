/*
 * Checks AppLock's waits after wrong PINs, over Settings backed by a temporary properties file
 * with the PIN 4711; clearing lockUntil ends a wait but leaves the failure count.
 */
package com.velnovel.app.core

import android.content.FileSharedPreferences
import com.velnovel.app.core.settings.Settings
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The app lock's waits after failed PINs. */
class AppLockTest {
    private val settings = Settings(FileSharedPreferences(File(Files.createTempDirectory("lock").toFile(), "prefs.properties")))
    private val lock = AppLock(settings).apply { setPin("4711") }

    private fun fail(times: Int) = repeat(times) { assertFalse(lock.attempt("0000")) }

    @Test
    fun theFifthFailureWaitsThirtySecondsAndTheWaitRefusesEvenTheRightPinUncounted() {
        fail(4)
        assertEquals(0L, lock.waitMs())
        fail(1)
        // A range is used because some time passes between the failure and this read.
        assertTrue(lock.waitMs() in 29_000L..30_000L, "wait ${lock.waitMs()}")
        assertFalse(lock.attempt("4711"))
        assertFalse(lock.attempt("0000"))
        // Neither attempt made during the wait was counted.
        assertEquals(5, settings.lockFailures)
        // Once the wait is over the right PIN unlocks and the count starts again.
        settings.lockUntil = 0
        assertTrue(lock.attempt("4711"))
        fail(4)
        assertEquals(0L, lock.waitMs())
    }

    @Test
    fun everyFifthFailureDoublesTheWaitUpToSixteenMinutes() {
        val waits = (1..7).map {
            settings.lockUntil = 0
            // Each round adds five failures to the running count.
            fail(5)
            (lock.waitMs() + 999) / 1000
        }
        // Waits are rounded up to seconds, so 29_950 ms left reads as 30; the seventh round stays
        // at the 960 s cap.
        assertEquals(listOf(30L, 60L, 120L, 240L, 480L, 960L, 960L), waits)
    }
}
