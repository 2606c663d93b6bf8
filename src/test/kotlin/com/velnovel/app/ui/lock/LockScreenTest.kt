/*
 * Composes the real LockScreen in SceneNodes, with the app as LocalContext and the dark theme,
 * then uses it as a person would. The test holds the ring to open the PIN pad, enters a wrong PIN
 * and then the right one. The test writes to the shared HammerApp settings, so the AfterTest hook
 * disables the lock and clears the failure count and lock-out time for the tests that follow.
 */
package com.velnovel.app.ui.lock

import android.content.FileSharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.AppLock
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.AppDirs
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.ui.SceneNodes
import com.velnovel.app.ui.theme.HammerTheme
import com.velnovel.app.core.settings.ThemeMode
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The lock screen with its PIN entry, composed as the window shows it. */
class LockScreenTest {
    private val app = HammerApp()

    @AfterTest
    fun leaveTheSharedSettingsUnlocked() {
        app.lock.disable()
        app.settings.lockFailures = 0
        app.settings.lockUntil = 0
    }

    private fun scene(content: @Composable () -> Unit) = SceneNodes(480, 900) {
        CompositionLocalProvider(LocalContext provides app) { HammerTheme(ThemeMode.DARK) { content() } }
    }

    @Test
    fun aRestartOpensLockedHoldingTheRingAsksThePinAWrongOneIsCountedTheRightOneUnlocks() {
        app.lock.setPin("1234")
        app.settings.lockEnabled = true
        // Main starts locked from a fresh read of the stored settings.
        assertTrue(AppLock(Settings(FileSharedPreferences(File(AppDirs.files, "prefs/hammer_settings.properties")))).enabled)
        var unlocked = false
        val ui = scene { LockScreen(onUnlocked = { unlocked = true }) }
        ui.advance()
        val ok = "OK"
        assertFalse(ui.has(ok))
        // The hold lasts 300 ms past the configured hold time, so scene time, which moves in 16 ms
        // frames, passes the threshold.
        ui.hold(app.getString(R.string.a11y_enter_code), (app.settings.lockHoldSeconds * 1000).toLong() + 300)
        assertTrue(ui.has(ok), "holding the ring opens the PIN entry")
        // A wrong PIN leaves onUnlocked uncalled and counts one failure; the right PIN below
        // unlocks and resets the count to 0.
        listOf("9", "9", "9", "9", ok).forEach(ui::click)
        assertFalse(unlocked)
        assertEquals(1, app.settings.lockFailures)
        listOf("1", "2", "3", "4", ok).forEach(ui::click)
        assertTrue(unlocked)
        assertEquals(0, app.settings.lockFailures)
        ui.close()
    }
}
