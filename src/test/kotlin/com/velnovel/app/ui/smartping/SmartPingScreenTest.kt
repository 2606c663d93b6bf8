package com.velnovel.app.ui.smartping

import androidx.compose.runtime.CompositionLocalProvider
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.OutsideStandIn
import com.velnovel.app.core.settings.ThemeMode
import com.velnovel.app.platform.HelperClient
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.NoPlatform
import com.velnovel.app.ui.SceneNodes
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.theme.HammerTheme
import com.velnovel.app.vpn.VpnStatus
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Test

/**
 * The Smart Ping tab against a local site (the outside stand-in), servers that are listeners on this
 * machine, the core stand-in and its helper.
 */
class SmartPingScreenTest {
    private val processes = ArrayList<Process>()
    private val sockets = ArrayList<ServerSocket>()
    private val app = HammerApp()

    /**
     * Polls ok every 50 ms until it returns true; check throws once ms milliseconds pass, naming
     * what, so a hang fails the test instead of blocking it.
     */
    private fun waitFor(what: String, ms: Long = 30_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun server(name: String, live: Boolean): Server {
        // Port 0 takes any free port; a dead server closes its socket at once, so connecting to
        // that port is refused.
        val ss = ServerSocket(0)
        if (live) {
            sockets += ss
            // The loop ends only when accept throws, which happens once stop closes the socket.
            thread(isDaemon = true) { while (true) runCatching { ss.accept().close() }.getOrNull() ?: break }
        } else ss.close()
        return Server.fromLink("vless://0b0c6f2e-6a4b-4c53-9a0e-3f0e2f0c6d11@127.0.0.1:${ss.localPort}?encryption=none&security=none&type=tcp#$name")!!
    }

    @AfterTest
    fun stop() {
        // The wait that follows holds teardown until the state reaches DISCONNECTED, so the helper
        // is destroyed only after the tunnel is down.
        runBlocking { withContext(Dispatchers.Main) { app.coordinator.disconnect() } }
        waitFor("disconnect") { app.vpn.state.value.status == VpnStatus.DISCONNECTED }
        processes.forEach { it.destroy(); it.waitFor() }
        sockets.forEach { it.close() }
        app.repo.setServers(emptyList())
    }

    @Test
    fun checkingALocalSiteRanksTheServersAndConnectsToTheBest() = OutsideStandIn.use {
        System.setProperty("hammer.core", File("stubs/hammer-core").absolutePath)
        processes += ProcessBuilder("python3", "stubs/hammer-core", "serve")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/helper.log"))).start()
        waitFor("helper") { HelperClient.version() != null }
        val dead = server("Dead", live = false)
        val a = server("A", live = true)
        val b = server("B", live = true)
        app.repo.setServers(listOf(dead, a, b))
        // Starting from 1 means the later check for 0 proves the dialog wrote the setting.
        app.settings.smartPingLimit = 1
        val nav = app.navigator.apply { tab = Tab.SMART_PING }
        val ui = SceneNodes(600, 1400) {
            CompositionLocalProvider(LocalContext provides app, LocalNav provides nav, LocalPlatform provides NoPlatform()) {
                HammerTheme(ThemeMode.DARK) { SmartPingScreen() }
            }
        }
        ui.advance()
        // The scope dialog's "all" is kept as the setting's 0, which the run reads as every server.
        ui.click(app.getString(R.string.scope_summary, 3, 3))
        ui.click(app.getString(R.string.scope_all))
        ui.click(app.getString(R.string.alert_ok))
        assertEquals(0, app.settings.smartPingLimit)

        ui.type("127.0.0.1:${OutsideStandIn.port}")
        ui.click(app.getString(R.string.smartping_start))
        // Calling ui.advance inside the predicate keeps the screen recomposing during the run, and
        // 60 s leaves time to try every server.
        waitFor("the run", 60_000) { ui.advance(); !app.smartPing.state.value.running }
        val st = app.smartPing.state.value
        assertEquals(setOf(a.id, b.id), st.accessible.map { it.server.id }.toSet())
        // The closed-port server lands last among the rows.
        assertEquals(dead.id, st.rows.last().server.id)
        ui.advance()
        // The done text is formatted with 2, the number of accessible servers.
        assertTrue(ui.has(app.getString(R.string.smartping_done, 2)))

        ui.click(app.getString(R.string.smartping_connect_best))
        assertEquals(Tab.CONNECT, nav.tab)
        waitFor("connected") { app.vpn.state.value.status == VpnStatus.CONNECTED }
        // The best server is the first entry of the accessible list.
        assertEquals(st.accessible.first().server.id, app.vpn.state.value.serverId)
        ui.close()
    }
}
