package com.velnovel.app.dev

import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.velnovel.app.HammerApp
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.Strings
import com.velnovel.app.ui.HammerRoot
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.Tab
import com.velnovel.app.core.xray.XrayCore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Boots the real UI off-screen and saves it.
 *
 * This builds the entire HammerRoot composable scene with no window, walks
 * every screen, and writes each one to a PNG.
 *
 * A frame whose PNG is 5000 bytes or smaller fails the run.
 */
object RenderSmoke {
    private fun assertTrue(cond: Boolean, msg: String) {
        if (!cond) error(msg)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // isolate the data directory so repeated runs don't mix servers
        val dataDir = File(System.getProperty("java.io.tmpdir"), "hammer-render-${System.nanoTime()}").apply { mkdirs() }
        // Must be set before HammerApp is created so the app stores its state under this fresh
        // directory rather than a shared one.
        System.setProperty("hammer.data", dataDir.absolutePath)
        // HAMMER_RENDER_DIR, when set, overrides the default of a "shots" folder inside the
        // throwaway data directory.
        val outDir = File(System.getenv("HAMMER_RENDER_DIR") ?: File(dataDir, "shots").absolutePath).apply { mkdirs() }

        val app = HammerApp()
        app.onCreate()
        // Marked as seen so the onboarding flow does not cover the screens being captured.
        app.settings.hasSeenOnboarding = true
        // Render in Russian by default; HAMMER_RENDER_LANG picks another language.
        Strings.setLanguage(System.getenv("HAMMER_RENDER_LANG") ?: "ru")

        // Drop a few sample servers in, one link per line.
        runBlocking {
            app.importer.import(
                buildString {
                    appendLine("vless://11111111-2222-3333-4444-555555555555@203.0.113.10:443?security=reality&sni=example.com&pbk=AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA&fp=chrome&type=tcp#🇩🇪 Frankfurt")
                    appendLine("vless://11111111-2222-3333-4444-555555555555@203.0.113.11:443?security=tls&sni=example.org&type=ws&path=%2Fws#🇳🇱 Amsterdam")
                    appendLine("trojan://secret@203.0.113.12:443?sni=example.net#🇫🇮 Helsinki")
                    append("ss://YWVzLTI1Ni1nY206cGFzcw@203.0.113.13:8388#🇯🇵 Tokyo")
                },
            )
        }
        // Four links are imported; fewer than four servers means at least one link failed to
        // parse.
        assertTrue(app.repo.servers.value.size >= 4, "sample servers were not imported: ${app.repo.servers.value.size}")
        app.settings.selectedServerId = app.repo.servers.value.first().id

        // When a core is available, build an xray config for every server and
        // hand each one to the core: a config that parses can still be one the
        // core refuses to run.
        val coreHere = System.getProperty("hammer.core") != null
        if (coreHere) {
            for (srv in app.repo.servers.value) {
                // A server with no plan stops the whole run and names the server and the reason.
                val plan = app.vpn.plan(srv, null).getOrElse { error("${srv.name}: no config — ${it.message}") }
                val written = File(dataDir, "check-${srv.id}.json").apply { writeText(plan.config) }
                // A non-null result is the core's refusal message; null means it accepted the
                // config.
                val refusal = XrayCore.test(dataDir.absolutePath, written.absolutePath)
                if (refusal != null) error("${srv.name}: the core refuses the config — $refusal")
            }
            // Runs only with a core present, after every per-server config has passed.
            val quick = app.quick.writeNow()
            // Copy it out of the throwaway data directory so a smoke run leaves it behind
            // to inspect.
            System.getenv("HAMMER_QUICK_OUT")?.let { quick.copyTo(File(it), overwrite = true) }
            println("configs accepted by the core: ${app.repo.servers.value.size}; quick.json ${quick.length()} bytes")
        }

        // The first server is reused for the server info and server form routes.
        val serverId = app.repo.servers.value.first().id
        // Every navigation destination gets a frame.
        val screens = listOf(
            "01-connect" to { app.navigator.reset(Tab.CONNECT) },
            "02-smartping" to { app.navigator.reset(Tab.SMART_PING) },
            "03-settings" to { app.navigator.reset(Tab.SETTINGS) },
            "04-network" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.Network) },
            "05-routing" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.Routing) },
            "06-sites" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.SiteRules) },
            "07-advanced" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.Advanced) },
            "08-subscriptions" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.Subscriptions) },
            "09-applock" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.AppLock) },
            "10-logs" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.Logs) },
            "11-about" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.About) },
            "12-excluded" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.ExcludedCountries) },
            "12b-geo" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.GeoFiles) },
            "13-vpnprofile" to { app.navigator.reset(Tab.SETTINGS); app.navigator.push(Route.VpnProfile) },
            "14-serverinfo" to { app.navigator.reset(Tab.CONNECT); app.navigator.push(Route.ServerInfo(serverId)) },
            "15-serverform" to { app.navigator.reset(Tab.CONNECT); app.navigator.push(Route.ServerForm(serverId)) },
            // One narrow frame to see the phone-width layout.
            "16-narrow-connect" to { app.navigator.reset(Tab.CONNECT) },
        )

        for ((name, setup) in screens) {
            // Set the route BEFORE building the scene, so the first frame is
            // already the screen.
            setup()
            // Only the screen whose name holds "narrow" is drawn 460 px wide; every other one is
            // 1100 px, all 760 px tall at density 1.
            val narrow = name.contains("narrow")
            val scene = ImageComposeScene(
                width = if (narrow) 460 else 1100,
                height = 760,
                density = Density(1f),
            ) {
                // HammerRoot reads the app from LocalContext.
                CompositionLocalProvider(LocalContext provides app) {
                    // NoPlatform stands in for device actions, so buttons that reach the platform
                    // do nothing here.
                    HammerRoot(app.navigator, NoPlatform, false) {}
                }
            }
            try {
                // Let launched effects (settle() and the like) run their
                // course before we read the frame.
                var image = scene.render(0L)
                // Twelve more frames at a clock of i * 100 ms, so animations see 1.2 s of scene
                // time; the 40 ms real sleep lets coroutines dispatched off the render thread
                // finish between frames.
                for (i in 1 until 13) {
                    Thread.sleep(40)
                    image = scene.render(i * 100_000_000L)
                }
                // encodeToData returns null when encoding fails; the !! turns that into a crash
                // instead of writing nothing.
                val png = image.encodeToData(EncodedImageFormat.PNG)!!.bytes
                File(outDir, "$name.png").writeBytes(png)
                // The file is written before the size check, so a blank frame is still left on
                // disk to look at when the run fails.
                assertTrue(png.size > 5_000, "$name rendered an (almost) empty picture")
            } finally {
                // Closed even when the size check throws, so a failed frame does not leak its
                // scene.
                scene.close()
            }
        }
        println("rendered ${screens.size} screens to $outDir")
        // Exit explicitly so threads left behind by the scene can't keep the
        // process alive.
        System.exit(0)
    }

    /**
     * Every action is a no-op, paste yields nothing, and permission requests are always granted so
     * screens that wait on them keep going.
     */
    private object NoPlatform : PlatformActions {
        override fun requestVpnPermission(intent: Intent) {}

        override fun scanQr(onResult: (String?) -> Unit) {}

        override fun pickTextFile(onResult: (String?) -> Unit) {}

        override fun saveTextFile(name: String, text: String) {}

        override fun share(text: String, subject: String?) {}

        override fun shareFile(name: String, text: String) {}

        override fun copy(text: String, sensitive: Boolean) {}

        override fun paste(): String? = null

        override fun openUrl(url: String) {}

        override fun openSystem(intent: Intent) {}

        override fun toast(text: String) {}

        override fun restartForLanguage() {}

        override fun requestPermissions(perms: Array<String>, onResult: (Boolean) -> Unit) {
            // Reports success at once so screens waiting on a permission answer continue.
            onResult(true)
        }
    }
}
