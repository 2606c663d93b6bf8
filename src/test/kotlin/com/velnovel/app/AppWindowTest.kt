/*
 * Renders the app's window off-screen and checks onboarding, tab switching, the Esc key, the
 * routing help screen and Persian mirroring. The first test draws HammerRoot into an
 * ImageComposeScene and acts on pixels: it finds the onboarding Start button by its brand colour
 * and taps tabs at computed positions. The other two build the window through SceneNodes and find
 * nodes by their text. All tests share the same app object, with its navigator and settings, so
 * each one first resets the navigator and settings it relies on.
 */
package com.velnovel.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.ui.HammerRoot
import com.velnovel.app.ui.SceneNodes
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.onboarding.OnboardingStep
import com.velnovel.app.ui.theme.brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Image
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The window's content off-screen: onboarding on a first run, the tab bar and Esc, help and Persian. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class AppWindowTest {
    private val w = 600
    private val h = 800
    /**
     * Scene time in nanoseconds, shared by every scene of this class and only ever moved forward.
     */
    private var clock = 0L

    /**
     * Renders the current frame, then four more, each 100 ms later (100_000_000 ns). That is 400
     * ms of scene time, so transitions finish before the test asserts.
     */
    private fun ImageComposeScene.settle(): Image {
        var image = render(clock)
        repeat(4) { clock += 100_000_000L; image = render(clock) }
        return image
    }

    /**
     * Press and release at one point make a touch click; settle then lets the click's effects
     * recompose before the caller checks state.
     */
    private fun ImageComposeScene.tap(x: Float, y: Float) {
        sendPointerEvent(PointerEventType.Press, Offset(x, y), type = PointerType.Touch)
        sendPointerEvent(PointerEventType.Release, Offset(x, y), type = PointerType.Touch)
        settle()
    }

    /** The centre of the pixels drawn in the brand colour (the onboarding's Start button). */
    private fun brandCentre(image: Image): Offset? {
        // Averages the coordinates of every pixel that exactly equals brand: pixels at x 10 and x
        // 20 give x 15. Anti-aliased edge pixels don't match. With no brand pixel at all the
        // result is null.
        val px = image.toComposeImageBitmap().toPixelMap()
        var (n, sx, sy) = Triple(0, 0L, 0L)
        for (y in 0 until px.height) for (x in 0 until px.width) {
            if (px[x, y] == brand) { n++; sx += x; sy += y }
        }
        return if (n == 0) null else Offset(sx.toFloat() / n, sy.toFloat() / n)
    }

    // The floating tab bar: three 98 dp items centred at the bottom of the window.
    private fun ImageComposeScene.tapTab(index: Int) = tap(w / 2f + (index - 1) * 98f, h - 43f)

    @Test
    fun firstRunOnboardsThenTabBarSwitchesTabsAndEscGoesBack() {
        app.onCreate()
        app.settings.hasSeenOnboarding = false
        app.navigator.reset(Tab.CONNECT)
        // Density 1 makes one dp one pixel, so the 98 and 43 offsets in tapTab are pixel values.
        val scene = ImageComposeScene(w, h, Density(1f)) {
            CompositionLocalProvider(LocalContext provides app) {
                HammerRoot(app.navigator, platform, false) {}
            }
        }
        try {
            // Measured while onboarding is still up; the position is used after the first tab tap.
            val start = brandCentre(scene.settle())
            // Onboarding covers the window: no tab bar answers yet.
            scene.tapTab(1)
            assertEquals(Tab.CONNECT, app.navigator.tab)
            assertFalse(app.settings.hasSeenOnboarding)
            // The !! fails the test if no brand-coloured pixel was found.
            scene.tap(start!!.x, start.y)
            assertTrue(app.settings.hasSeenOnboarding)

            // tapTab(1) hits x 300, y 757 (the centre item); tapTab(2) hits x 398.
            scene.tapTab(1)
            assertEquals(Tab.SMART_PING, app.navigator.tab)
            scene.tapTab(2)
            assertEquals(Tab.SETTINGS, app.navigator.tab)

            // Esc pops a pushed screen first, then returns to the Connect tab.
            app.navigator.push(Route.Network)
            scene.settle()
            val esc = KeyEvent(Key.Escape, KeyEventType.KeyDown)
            // The handler returns true when it used the key; this first Esc only pops
            // Route.Network, so the tab stays Settings.
            assertTrue(EscapeKeyHandler(esc))
            assertEquals(Tab.SETTINGS, app.navigator.tab)
            assertTrue(app.navigator.stack.isEmpty())
            // With the stack now empty, the second Esc falls back to the Connect tab.
            assertTrue(EscapeKeyHandler(esc))
            scene.settle()
            assertEquals(Tab.CONNECT, app.navigator.tab)
        } finally {
            // Closing in finally frees the scene even when an assertion fails.
            scene.close()
        }
    }

    /**
     * Unconfined starts launched coroutines at once in the calling thread, up to their first
     * suspension.
     */
    private val platform = DesktopPlatform(CoroutineScope(Dispatchers.Unconfined))

    /**
     * Onboarding is marked as seen, so the window opens straight on the navigator's current route.
     * advance() lays out the first frame before the scene is returned.
     */
    private fun window(width: Int): SceneNodes {
        app.onCreate()
        app.settings.hasSeenOnboarding = true
        return SceneNodes(width, h) {
            CompositionLocalProvider(LocalContext provides app) { WindowContent(platform, false) {} }
        }.apply { advance() }
    }

    @Test
    fun routingHelpButtonOpensTheOnboardingAndGetStartedReturns() {
        app.navigator.reset(Tab.SETTINGS)
        app.navigator.push(Route.Routing)
        val ui = window(w)
        try {
            ui.click(app.getString(R.string.a11y_question))
            // The help button puts an Onboarding route, at the ROUTING step with tip set, on top
            // of Routing.
            assertEquals(Route.Onboarding(OnboardingStep.ROUTING.ordinal, tip = true), app.navigator.stack.last())
            ui.click(app.getString(R.string.onboard_start))
            // Get started pops only the onboarding route, leaving Routing alone on the stack.
            assertEquals(listOf<Route>(Route.Routing), app.navigator.stack.toList())
        } finally {
            ui.close()
        }
    }

    @Test
    fun persianMirrorsTheWindowAndEnglishRestoresIt() {
        app.navigator.reset(Tab.CONNECT)
        val ui = window(1000)
        // The sidebar is found by its title text; checkNotNull fails the test if it is absent. In
        // the 1000-wide window, 500 splits the left half from the right.
        fun sidebarLeft() = checkNotNull(ui.find("Hammer Proxy")).boundsInRoot.left
        try {
            assertTrue(sidebarLeft() < 500)
            // restartForLanguage applies the language, and advance() recomposes before the check.
            app.settings.appLanguage = "fa"; platform.restartForLanguage(); ui.advance()
            assertTrue(sidebarLeft() > 500)
            app.settings.appLanguage = "en"; platform.restartForLanguage(); ui.advance()
            assertTrue(sidebarLeft() < 500)
        } finally {
            // English is restored in finally, so later tests see English even when an assertion
            // here fails.
            app.settings.appLanguage = "en"; platform.restartForLanguage()
            ui.close()
        }
    }
}
