package com.velnovel.app.core.ping

import com.velnovel.app.core.model.Server

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Measures a single server and publishes its [PingResult] when the probe succeeds. */
internal suspend fun measureOne(
    gate: Semaphore,
    manager: PingManager,
    server: Server,
    pacer: ProbePacer,
    port: Int,
    measureGate: java.util.concurrent.Semaphore,
    measured: AtomicInteger,
    tick: () -> Unit,
) = gate.withPermit {
    // Suspect servers get a bounded 2s budget instead of the adaptive timeout.
    val timeout = if (manager.isSuspect(server.id))
        // A timeout below 2000 ms is kept; only longer adaptive timeouts are cut to 2000.
        pacer.getTimeoutMs().coerceAtMost(2000L)
    else pacer.getTimeoutMs()
    val r = manager.probe(port, timeout, measureGate)
    // Recorded for every probe, success or failure, so suspect tracking sees timeouts too.
    manager.noteProbe(server.id, r != null)
    // A failed probe publishes nothing and leaves the measured count and tick untouched.
    if (r != null) {
        // Adaptive feedback: the pacer records each successful server's cold (handshake) delay.
        pacer.record(r.coldMs)
        manager.publish(PingResult(server.id, r.displayMs))
        measured.incrementAndGet(); tick()
    }
}
