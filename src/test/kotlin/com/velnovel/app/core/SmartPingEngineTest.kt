/*
 * Runs SmartPingEngine against three vless servers, two on listening ports and one on a closed
 * port, with the OutsideStandIn port as the target. The test polls the engine's state flow until
 * it stops running, then checks the final phase, the accessible set and the placement of the dead
 * server.
 */
package com.velnovel.app.core

import android.content.Context
import com.velnovel.app.core.net.OutsideStandIn
import com.velnovel.app.core.ping.PingManager
import com.velnovel.app.core.settings.Settings
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class SmartPingEngineTest {
    init {
        // An init block runs before the property initializers below it, so the property is set
        // before Settings and the engine are created.
        System.setProperty("hammer.core", File("stubs/hammer-core").absolutePath)
    }

    private val settings = Settings(Context())
    private val engine = SmartPingEngine(settings, PingManager(Context(), settings))

    @Test
    fun reachableServersThatOpenTheTargetRankFirstAndTheDeadOneLast() {
        // A limit of 10 is above the three servers, so none is left out.
        settings.smartPingLimit = 10
        val dead = DiagnosticsTest.vless(OutsideStandIn.closedPort())
        val a = DiagnosticsTest.vless(DiagnosticsTest.listening())
        val b = DiagnosticsTest.vless(DiagnosticsTest.listening())
        val target = assertNotNull(engine.normalize("127.0.0.1:${OutsideStandIn.port}"))
        engine.start(target, listOf(dead, a, b))
        val end = System.currentTimeMillis() + 60_000
        // Polls every 50 ms with a 60 s deadline; if the deadline passes, the assertions run on
        // whatever state exists then.
        while (engine.state.value.running && System.currentTimeMillis() < end) Thread.sleep(50)
        val st = engine.state.value
        assertEquals(3, st.phase)
        assertEquals(target, st.target)
        assertEquals(setOf(a.id, b.id), st.accessible.map { it.server.id }.toSet())
        // The dead server is ranked last, with no TCP time and its status still PENDING.
        assertEquals(dead.id, st.rows.last().server.id)
        assertNull(st.rows.last().tcpMs)
        assertEquals(SiteStatus.PENDING, st.rows.last().status)
    }
}
