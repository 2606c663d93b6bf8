package com.velnovel.app.core

import android.content.Context
import com.velnovel.app.core.Diagnostics.Verdict
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.OutsideStandIn
import com.velnovel.app.core.ping.PingManager
import com.velnovel.app.core.settings.Settings
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DiagnosticsTest {
    companion object {
        init {
            System.setProperty("hammer.core", File("stubs/hammer-core").absolutePath)
        }

        /** Accepts every TCP connect and closes it at once: reachable, but answers nothing. */
        fun listening(): Int {
            val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            thread(isDaemon = true) { while (true) runCatching { s.accept().close() }.getOrElse { break } }
            return s.localPort
        }

        fun vless(port: Int, security: String = "none") = checkNotNull(Server.fromLink(
            "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?type=tcp&security=$security" +
                "&pbk=PK&sid=ab&sni=www.example.com#d"))
    }

    private val ping = PingManager(Context(), Settings(Context()))
    private val mute = "127.0.0.1:${listening()}"

    @Test
    fun aFailedConnectIsDiagnosedFromRealChecks() = runBlocking {
        // Outside reachable, the server too, and the trace comes back through a temporary core.
        assertEquals(Verdict.HEALTHY, OutsideStandIn.use { Diagnostics.run(vless(listening()), ping, false) })
        // The outside stand-in stopped: no network at all.
        val down = "127.0.0.1:${OutsideStandIn.closedPort()}"
        assertEquals(Verdict.NO_NETWORK, OutsideStandIn.use(down) { Diagnostics.run(vless(listening()), ping, false) })
    }

    @Test
    fun theFirstFailingLayerDecidesTheVerdict() = runBlocking {
        assertEquals(Verdict.SERVER_UNREACHABLE,
            OutsideStandIn.use { Diagnostics.run(vless(OutsideStandIn.closedPort()), ping, false) })
        // The server answers but nothing comes back through it: TLS-like profiles point to the
        // handshake, the rest to the server's own egress.
        assertEquals(Verdict.HANDSHAKE, OutsideStandIn.use(mute) { Diagnostics.run(vless(listening(), "reality"), ping, false) })
        assertEquals(Verdict.NO_EGRESS, OutsideStandIn.use(mute) { Diagnostics.run(vless(listening()), ping, false) })
        // Everything works but the running tunnel's core does not answer.
        assertEquals(Verdict.DEVICE, OutsideStandIn.use { Diagnostics.run(vless(listening()), ping, true) })
    }
}
