/*
 * Runs one HammerApp for the whole class and drives its coordinator end to end. A python helper
 * from stubs/hammer-core is restarted around each test, and servers are local sockets. Results are
 * read from the VPN state, the coordinator's events, notice and exit country, and the settings.
 * Because the app and its settings are shared, each test resets the settings it changed, and every
 * wait is a poll with a deadline.
 */
package com.velnovel.app.core

import androidx.compose.runtime.CompositionLocalProvider
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.OutsideStandIn
import com.velnovel.app.core.settings.AutoConnectMode
import com.velnovel.app.core.settings.AutoConnectType
import com.velnovel.app.core.settings.ThemeMode
import com.velnovel.app.core.xray.WarpAccount
import com.velnovel.app.platform.HelperClient
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.NoPlatform
import com.velnovel.app.ui.SceneNodes
import com.velnovel.app.ui.connect.ConnectScreen
import com.velnovel.app.ui.theme.HammerTheme
import com.velnovel.app.vpn.VpnState
import com.velnovel.app.vpn.VpnStatus
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The connection jobs through HammerApp's coordinator and controller, against the helper
 * stand-in (stubs/hammer-core serve) and the outside stand-in (stubs/outside.py); servers are
 * listeners on this machine.
 */
class ConnectionCoordinatorTest {
    companion object {
        private lateinit var app: HammerApp
        /**
         * Written by the collector coroutine on Dispatchers.Default while test threads read it,
         * hence a copy-on-write list.
         */
        private val events = CopyOnWriteArrayList<UiEvent>()
        private val listeners = ArrayList<ServerSocket>()

        @JvmStatic @BeforeAll
        fun start() {
            // Both properties are set before the app is created and started.
            System.setProperty("hammer.outside", "127.0.0.1:${OutsideStandIn.port}")
            System.setProperty("hammer.core", File("stubs/hammer-core").absolutePath)
            app = HammerApp()
            app.onCreate()
            // Started once for the class; BeforeEach clears the list, so each test sees only its
            // own events.
            CoroutineScope(Dispatchers.Default).launch { app.coordinator.events.collect { events += it } }
        }

        @JvmStatic @AfterAll
        fun stop() {
            System.clearProperty("hammer.outside")
            listeners.forEach { it.close() }
        }

        /**
         * Polls ok every 50 ms and throws from check, naming what, once ms has passed with ok
         * still false. A condition already true returns at once.
         */
        fun waitFor(what: String, ms: Long = 20_000, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!ok()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(50)
            }
        }

        /** A server that takes connections and holds them, as a proxy server the core reaches. */
        fun liveServer(name: String): Server {
            // Port 0 takes a free port; the socket is kept so stop can close it.
            val ss = ServerSocket(0).also { listeners += it }
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once the socket is closed, which ends the loop.
                    val c = runCatching { ss.accept() }.getOrNull() ?: break
                    // Reading to the end of the stream keeps each connection open until the peer
                    // closes it.
                    thread(isDaemon = true) { c.use { it.getInputStream().readAllBytes() } }
                }
            }
            return server(name, ss.localPort)
        }

        /** A server whose port refuses every connection. */
        fun deadServer(name: String): Server = server(name, ServerSocket(0).use { it.localPort })

        fun server(name: String, port: Int) =
            Server.fromLink("vless://0b0c6f2e-6a4b-4c53-9a0e-3f0e2f0c6d11@127.0.0.1:$port?encryption=none&security=none&type=tcp#$name")!!

        /** Sends [payload] to an echo listener through the tunnel's socks inbound app-in. */
        fun throughAppIn(payload: ByteArray): ByteArray {
            val echo = ServerSocket(0)
            // The echo reads exactly payload.size bytes, writes them back, then closes.
            thread(isDaemon = true) { echo.accept().use { c -> c.getOutputStream().write(c.getInputStream().readNBytes(payload.size)) } }
            // 10820 is the port the test expects app-in on.
            Socket("127.0.0.1", 10820).use { s ->
                s.soTimeout = 5000
                val o = s.getOutputStream()
                val i = DataInputStream(s.getInputStream())
                // SOCKS5 greeting: version 5, one method, no authentication. The two-byte reply is
                // read but not checked.
                o.write(byteArrayOf(5, 1, 0)); i.readFully(ByteArray(2))
                val p = echo.localPort
                o.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (p shr 8).toByte(), p.toByte()))
                // The reply for an IPv4 bind address is 10 bytes; byte 1 is the status, 0 for
                // success.
                val head = ByteArray(10).also { i.readFully(it) }
                assertEquals(0, head[1].toInt(), "socks reply")
                o.write(payload)
                return ByteArray(payload.size).also { i.readFully(it) }.also { echo.close() }
            }
        }
    }

    private var helper: Process? = null

    @BeforeEach
    fun startHelper() {
        helper = ProcessBuilder("python3", "stubs/hammer-core", "serve")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/helper.log"))).start()
        // Returns only once the helper answers a version request.
        waitFor("helper") { HelperClient.version() != null }
        events.clear()
        app.settings.apply {
            // The app outlives each test, so these are put back into one known state.
            verifyConnectivity = true; skipDeadServers = true; autoFixConnection = true; adaptiveAntiDPI = false
            selectedGroup = ""
        }
    }

    @AfterEach
    fun stopHelper() {
        // The disconnect is made and awaited while the helper still runs; only then is the process
        // killed.
        runBlocking { withContext(Dispatchers.Main) { app.coordinator.disconnect() } }
        waitFor("disconnect") { app.vpn.state.value.status == VpnStatus.DISCONNECTED }
        helper?.destroy(); helper?.waitFor()
    }

    /**
     * Coordinator calls run on Dispatchers.Main, and the test thread blocks only until the call
     * returns; the tunnel's progress is then polled.
     */
    private fun onMain(block: () -> Unit) = runBlocking { withContext(Dispatchers.Main) { block() } }
    /**
     * A getter, so each poll in waitFor sees the current state.
     */
    private val state: VpnState get() = app.vpn.state.value

    @Test
    fun toggleConnectsRelaysThroughAppInMetersTrafficAndDisconnects() {
        val a = liveServer("Alpha")
        app.repo.setServers(listOf(a))
        app.settings.selectedServerId = a.id
        // Taken before the toggle, so connectedAt must not be earlier.
        val before = System.currentTimeMillis()
        onMain { app.coordinator.toggle() }
        waitFor("connected") { state.status == VpnStatus.CONNECTED }
        assertEquals("Alpha", state.serverName)
        assertTrue(state.connectedAt >= before)

        waitFor("exit verified") { app.coordinator.exitCountry.value == OutsideStandIn.COUNTRY }
        // 50 000 bytes counting 0 to 255 over and over, so any lost or reordered byte shows.
        val payload = ByteArray(50_000) { it.toByte() }
        assertContentEquals(payload, throughAppIn(payload))
        // The meter must count at least the bytes sent up.
        waitFor("traffic meter") { app.traffic.traffic.value.totalUp >= payload.size }

        onMain { app.coordinator.toggle() }
        waitFor("disconnected") { state.status == VpnStatus.DISCONNECTED }
        // Once disconnected, nothing listens on 10820, so the connect must fail.
        assertTrue(runCatching { Socket("127.0.0.1", 10820).close() }.isFailure, "app-in closed")
    }

    @Test
    fun pauseAndResumeFromTheConnectTabGoThroughTheHelper() {
        val a = liveServer("Alpha")
        app.repo.setServers(listOf(a))
        onMain { app.coordinator.connect(a) }
        waitFor("connected") { state.isLive }
        // Renders ConnectScreen at 600 by 1200 with the app as context, its navigator, and no
        // platform.
        val ui = SceneNodes(600, 1200) {
            CompositionLocalProvider(LocalContext provides app, LocalNav provides app.navigator, LocalPlatform provides NoPlatform()) {
                HammerTheme(ThemeMode.DARK) { ConnectScreen {} }
            }
        }
        try {
            ui.advance()
            // Opens the pause menu, then picks five minutes.
            ui.click(app.getString(R.string.x_pause))
            ui.click(app.getString(R.string.x_pause_minutes, 5))
            waitFor("paused") { state.isPaused }
            assertEquals("paused", HelperClient.status()?.state)
            // Four minutes rather than five leaves a margin for the time spent getting here.
            assertTrue(state.pausedUntil >= System.currentTimeMillis() + 4 * 60_000)
            assertEquals(5, app.settings.pauseMinutes)
            ui.advance()
            // Formatted the same short way the screen is expected to show it.
            val until = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.pausedUntil))
            assertTrue(ui.has(app.getString(R.string.x_pause_state)) && ui.has(app.getString(R.string.x_pause_until, until)))
            ui.click(app.getString(R.string.x_pause_resume))
            waitFor("resumed") { state.isLive }
            ui.advance()
            assertTrue(ui.has(app.getString(R.string.status_connected)) && ui.has(app.getString(R.string.x_pause)))
        } finally {
            // Closed in finally so a failed assertion does not leave the scene open.
            ui.close()
        }
    }

    @Test
    fun aDeadServerGetsTheAntiDpiStepsThenFailsOverToTheNextOne() {
        app.settings.adaptiveAntiDPI = true
        // Starts at level 1 so the steps taken can be counted.
        app.settings.antiDPILevel = 1
        val dead = deadServer("Dead")
        val live = liveServer("Live")
        app.repo.setServers(listOf(dead, live))
        onMain { app.coordinator.connect(dead) }
        waitFor("failover", 60_000) { state.serverId == live.id && app.coordinator.exitCountry.value == OutsideStandIn.COUNTRY }
        // Level 1 plus two steps on the dead server before failover moves on.
        assertEquals(3, app.settings.antiDPILevel)   // two steps up on the same server first
        // Put back because the settings outlive this test.
        app.settings.antiDPILevel = 0
        // single demands exactly one switch message, naming the live server.
        val switched = events.filterIsInstance<UiEvent.Message>().single { it.res == R.string.failover_switched }
        assertEquals(listOf<Any>("Live"), switched.args.toList())
        assertEquals(live.id, app.settings.selectedServerId)
    }

    @Test
    fun aSpentLadderStopsTheTunnelOrWithTheKillSwitchKeepsItWithANotice() {
        // With no skipping, the single dead server uses up its ladder and the connect gives up.
        app.settings.skipDeadServers = false
        val dead = deadServer("Dead")
        app.repo.setServers(listOf(dead))
        onMain { app.coordinator.connect(dead) }
        waitFor("give-up", 30_000) { events.any { it is UiEvent.ConnectionFailed } }
        assertEquals(dead.id, (events.first { it is UiEvent.ConnectionFailed } as UiEvent.ConnectionFailed).server?.id)
        waitFor("stopped") { state.status == VpnStatus.DISCONNECTED }
        // Without the kill switch, no notice is left behind.
        assertNull(app.coordinator.notice.value)

        events.clear()
        app.settings.killSwitch = true
        // try/finally so that a failure still turns the kill switch off.
        try {
            onMain { app.coordinator.connect(dead) }
            waitFor("give-up", 30_000) { events.any { it is UiEvent.ConnectionFailed } }
            assertEquals("Dead", app.coordinator.notice.value?.serverName)
            // With the kill switch on, the blocking tunnel stays CONNECTED and the notice names
            // the server.
            assertEquals(VpnStatus.CONNECTED, state.status)   // the block stays up
            onMain { app.coordinator.dismissNotice() }
        } finally { app.settings.killSwitch = false }
    }

    @Test
    fun selectingWithReconnectMovesALiveTunnelAndReapplyFollowsChangedSettings() {
        val a = liveServer("Alpha")
        val b = liveServer("Beta")
        app.repo.setServers(listOf(a, b))
        onMain { app.coordinator.connect(a) }
        waitFor("connected") { state.isLive && state.serverId == a.id }
        // Without reconnect, only the saved server changes; the tunnel stays on a.
        onMain { app.coordinator.select(b, reconnect = false) }
        assertEquals(b.id, app.settings.selectedServerId)
        assertEquals(a.id, state.serverId)
        onMain { app.coordinator.select(b, reconnect = true) }
        waitFor("moved") { state.isLive && state.serverId == b.id }

        val was = state.connectedAt
        onMain { app.coordinator.reapplyIfNeeded() }   // nothing changed: stays
        // false: the config rebuilt now matches the running one.
        assertFalse(runBlocking { app.vpn.reloadReportingNow() })
        // Flips between 1400 and 1380, so the value differs whatever it was before.
        app.settings.mtu = if (app.settings.mtu == 1400) 1380 else 1400
        assertTrue(runBlocking { app.vpn.reloadReportingNow() })   // the rebuilt config differs
        onMain { app.coordinator.reapplyIfNeeded() }
        // A later connectedAt shows the tunnel was restarted.
        waitFor("reapplied") { state.isLive && state.connectedAt > was }
        assertTrue(events.any { it is UiEvent.Message && it.res == R.string.settings_reapplying })
    }

    @Test
    fun pickingAGroupLetsTheRankingChooseInsideItOnReconnect() {
        val solo = liveServer("Solo")
        // The group key used below joins subscriptionId and serverGroup with '|', as in "sub1|g".
        val a = liveServer("GroupA").copy(subscriptionId = "sub1", serverGroup = "g")
        val b = liveServer("GroupB").copy(subscriptionId = "sub1", serverGroup = "g")
        app.repo.setServers(listOf(solo, a, b))
        onMain { app.coordinator.connect(solo) }
        waitFor("connected") { state.isLive && state.serverId == solo.id }
        onMain { app.coordinator.selectGroup("sub1|g", autoReconnect = false) }
        assertEquals(a.id, app.settings.selectedServerId)   // the saved server moves inside the group
        // Without autoReconnect, the tunnel stays on solo.
        assertEquals(solo.id, state.serverId)
        onMain { app.coordinator.selectGroup("sub1|g", autoReconnect = true) }
        // Either member may win; the ranking picks inside the group.
        waitFor("in the group") { state.isLive && state.serverId in setOf(a.id, b.id) }
        onMain { app.coordinator.select(solo, reconnect = false) }
        // Choosing a single server clears the group.
        assertEquals("", app.settings.selectedGroup)
    }

    @Test
    fun autoConnectOnLaunchConnectsTheLastUsedServer() {
        val a = liveServer("Alpha")
        app.repo.setServers(listOf(a))
        app.settings.selectedServerId = a.id
        app.settings.autoConnectMode = AutoConnectMode.ALWAYS
        app.settings.autoConnectType = AutoConnectType.LAST_USED
        onMain { app.coordinator.autoConnectOnLaunch() }
        waitFor("connected") { state.isLive && state.serverName == "Alpha" }
        // Turned off again so later tests do not auto-connect.
        app.settings.autoConnectMode = AutoConnectMode.OFF
    }

    @Test
    fun aTunnelTheHelperAlreadyRunsIsAdoptedByItsLabel() {
        val r = liveServer("Restored")
        app.repo.setServers(listOf(r))
        // A plan for r is started straight through HelperClient, not the coordinator, with the
        // label "Restored".
        val plan = app.vpn.plan(r).getOrThrow()
        assertTrue(HelperClient.start(plan.config, plan.dns, plan.ipv6, label = "Restored").ok)
        // resync finds the running tunnel and matches it to r by that label, so serverId is r's.
        app.vpn.resync()
        waitFor("adopted") { state.isLive }
        assertEquals(r.id, state.serverId)
        waitFor("exit looked up") { app.coordinator.exitCountry.value == OutsideStandIn.COUNTRY }
    }

    @Test
    fun withoutTheHelperAConnectAsksForTheInstall() {
        // Stops the helper before connecting.
        helper?.destroy(); helper?.waitFor()
        // Waits until the helper's socket file is gone, so the connect cannot reach it.
        waitFor("socket gone") { !File(HelperClient.SOCKET).exists() }
        app.repo.setServers(listOf(liveServer("Alpha")))
        onMain { app.coordinator.connect() }
        // A 5 s limit, so the permission request must come promptly.
        waitFor("install prompt", 5_000) { events.any { it is UiEvent.NeedsPermission } }
        assertNotNull((events.first { it is UiEvent.NeedsPermission } as UiEvent.NeedsPermission).intent)
        // Nothing was started.
        assertEquals(VpnStatus.DISCONNECTED, state.status)
    }

    @Test
    fun warpOnlyRegistersAnAccountAndConnectsAsCloudflareWarp() {
        // Cleared so that connectWarpOnly has to register a new account.
        app.settings.warpAccountJSON = null
        OutsideStandIn.use {
            onMain { app.coordinator.connectWarpOnly(app.warp) }
            waitFor("WARP-only tunnel") { state.status == VpnStatus.CONNECTED }
        }
        assertEquals("Cloudflare WARP", state.serverName)
        // The registered account was saved and parses back.
        assertNotNull(WarpAccount.fromJson(app.settings.warpAccountJSON))
    }
}
