/*
 * Exercises PingManager's delay checks, site check, throughput measurement and app-core fetch
 * against listeners on 127.0.0.1. The companion starts one loopback HttpServer shared by every
 * test, and sets the hammer.core and hammer.outside properties when the class initialises, which
 * is before any test instance builds its PingManager. Its helpers hand out a port with an
 * accepting thread for a live server, or a port that was bound and released for a dead one. Each
 * test wraps those ports in VLESS links and reads the outcome from the manager's results flow or
 * cache. The @AfterAll hook clears hammer.outside and stops the page server.
 */
package com.velnovel.app.core.ping

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.BlockBypass
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The core jobs against the hammer-core stand-in, with "servers" and web pages on this machine. */
class PingManagerTest {
    companion object {
        /** Answers every path with `bytes` bytes (64 by default); HEAD gets headers only. */
        private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The body size comes from a bytes=N query parameter: /__down?bytes=2000000 sends
            // 2,000,000 zero bytes, while /site has no query and sends the default 64.
            createContext("/") { ex ->
                val n = Regex("bytes=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 64
                // A length of -1 tells HttpServer that no body follows, which is what a HEAD reply
                // needs; otherwise the fixed length n lets the client read exactly n bytes.
                ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else n.toLong())
                ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(ByteArray(n)) }
            }
            // With a cached pool, requests that arrive together are answered in parallel rather
            // than one at a time on the dispatcher thread.
            executor = Executors.newCachedThreadPool()
            start()
        }
        /**
         * Binding port 0 gives an ephemeral port, so the base URL is only known after the server
         * has started.
         */
        private val local = "http://127.0.0.1:${web.address.port}"

        init {
            // The path is resolved against the working directory the tests run from.
            System.setProperty("hammer.core", File("stubs/hammer-core").absolutePath)
            // The probe target and the trace URL point at the page server.
            System.setProperty("hammer.outside", "127.0.0.1:${web.address.port}")
        }

        @AfterAll
        @JvmStatic
        fun done() {
            System.clearProperty("hammer.outside")
            // stop(0) returns without waiting for open exchanges to finish.
            web.stop(0)
        }

        /** A proxy server as the stand-in sees it: something that accepts a TCP connect. */
        private fun listening(): Int {
            // The backlog of 50 leaves room for many connects to queue while the accept loop
            // catches up.
            val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            // Each accepted socket is left open and unread, so a TCP connect succeeds. The loop
            // ends only if accept throws, for example when the socket is closed.
            thread(isDaemon = true) { while (true) runCatching { s.accept() }.getOrElse { break } }
            return s.localPort
        }

        /**
         * The port is bound and then closed at once, so nothing listens on it afterwards and a
         * connect is normally refused.
         */
        private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

        /**
         * Builds a plain-TCP VLESS link with security=none to loopback, named by its fragment. If
         * Server.fromLink returns null, checkNotNull fails the test.
         */
        private fun vless(port: Int, name: String) = checkNotNull(Server.fromLink(
            "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?type=tcp&security=none#$name"))
    }

    /**
     * JUnit Jupiter creates a new instance for each test method, so every test gets fresh Settings
     * and a fresh PingManager.
     */
    private val settings = Settings(Context())
    private val ping = PingManager(Context(), settings)

    @Test
    fun pingAllGivesDelaysForLiveServersAndAFailureForTheClosedOne() = runBlocking {
        val a = vless(listening(), "a")
        val b = vless(listening(), "b")
        val closed = vless(closedPort(), "c")
        // join() waits for the whole pass, so the results and isRunning read below are final.
        ping.pingAll(listOf(a, b, closed), force = true).join()
        val r = ping.results.value
        assertNotNull(r[a.id]?.verifiedDelay)
        assertNotNull(r[b.id]?.verifiedDelay)
        // The closed port must give no delay. The safe call also passes if the pass stored no
        // entry for it.
        assertNull(r[closed.id]?.delayMs)
        assertFalse(ping.isRunning)
    }

    @Test
    fun pingOneRemeasuresARowThroughTheCore() {
        val a = vless(listening(), "a")
        // pingOne returns its result and also stores it, so cached returns the same value.
        val r = ping.pingOne(a)
        assertNotNull(r.verifiedDelay)
        assertEquals(r, ping.cached(a.id))
        // Unreachable through the core: the TCP fallback finds nothing either.
        assertNull(ping.pingOne(vless(closedPort(), "c")).delayMs)
    }

    @Test
    fun siteCheckFetchesThePageThroughTheServer() {
        // Pages on this machine would go direct as LAN addresses in the default mode.
        settings.routingMode = RoutingMode.PROXY_ALL
        try {
            // A live listener gives a non-null answer and a refused one gives null, for the same
            // page URL.
            assertNotNull(ping.siteCheck(vless(listening(), "a"), "$local/site", null))
            assertNull(ping.siteCheck(vless(closedPort(), "c"), "$local/site", null))
        } finally { settings.routingMode = RoutingMode.BYPASS_LAN }
    }

    @Test
    fun throughputIsMeasuredOnADownloadThroughTheServer() {
        val a = vless(listening(), "a")
        // assertNotNull returns the checked value, so t can be used below. The download is
        // 2,000,000 bytes, within a 5000 ms budget.
        val t = assertNotNull(ping.measureThroughput(a, "$local/__down?bytes=2000000", maxMs = 5000))
        assertEquals(2_000_000L, t.bytes)
        assertTrue(t.mbps > 0)
        // The measurement is kept, so freshThroughput returns the same object for that server id.
        assertEquals(t, ping.freshThroughput(a.id))
    }

    @Test
    fun blockBypassCoreCarriesAFetch() {
        // The first lambda builds the core config for the port it is given. The block receives
        // whether the core is running and that port, and its value becomes body.
        val body = ping.withAppCore({ port -> BlockBypass.config(port) }) { running, port ->
            assertTrue(running)
            (URL("$local/page?bytes=5").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))))
                .getInputStream().use { it.readBytes() }
        }
        assertEquals(5, body.size)
    }
}
