package com.velnovel.app.core.ping

import com.velnovel.app.core.model.Server

import java.util.concurrent.atomic.AtomicInteger

/** Publishes a provisional ICMP-based result for [s] and advances the sweep progress. */
internal fun pingIcmp(manager: PingManager, s: Server, done: AtomicInteger, servers: List<Server>) {
    // Marked provisional so a later measured result for the same server can replace it.
    manager.publish(PingResult(s.id, PingManager.icmp(s.address), provisional = true))
    // Progress advances even though this result is provisional.
    tick(manager, done, servers)
}
