/*
 * Runs measureOne for every server-port pair at once on the IO dispatcher, with all probes sharing
 * the same gates, pacer and counter, and returns after all of them finish.
 */
package com.velnovel.app.core.ping

import com.velnovel.app.core.model.Server

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Measures one chunk of servers in parallel. */
internal suspend fun measureChunk(
    pairs: List<Pair<Server, Int>>,
    gate: Semaphore,
    manager: PingManager,
    pacer: ProbePacer,
    measureGate: java.util.concurrent.Semaphore,
    measured: AtomicInteger,
    tick: () -> Unit,
) = coroutineScopeIO {
    // The collected values are Unit, because measureOne delivers results through manager.publish;
    // if one probe fails, the scope cancels the other probes.
    pairs.map { (server, port) -> async { measureOne(gate, manager, server, pacer, port, measureGate, measured, tick) } }.awaitAll()
}
