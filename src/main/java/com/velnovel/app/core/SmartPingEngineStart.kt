/*
 * Probes one server's TCP connect time inside the shared semaphore, stores it on that server's
 * engine row, then counts it done.
 */
package com.velnovel.app.core

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.pingServer(
    engine: SmartPingEngine,
    gate: Semaphore,
    skipTcp: Boolean,
    s: Server
) {
    gate.withPermit {
        if (!isActive) return@withPermit
        // Skipped probes record 0; UDP-transport servers are probed on port 443, others on their
        // own port.
        val tcp = if (skipTcp || s.protocolType == "XrayJSON" || s.runsOnSingBox) 0
        else PingManager.tcpConnect(
            s.address, if (s.usesUdpTransport) 443 else s.port, 3000)
        engine.update(s.id) { it.copy(tcpMs = tcp) }
        engine._state.update { it.copy(done = it.done + 1) }
    }
}
