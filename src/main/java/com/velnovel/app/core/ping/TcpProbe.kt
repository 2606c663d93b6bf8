package com.velnovel.app.core.ping

import com.velnovel.app.core.model.Server

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Measures the TCP connect time to [s] while holding a permit of [gate24]. */
internal suspend fun tcpProbe(gate24: Semaphore, s: Server): Pair<Server, Int?> = gate24.withPermit {
    // Fixed 2000 ms connect budget, independent of the pacer's adaptive timeout.
    Pair(s, PingManager.tcpConnect(s.address, s.port, timeoutMs = 2000))
}
