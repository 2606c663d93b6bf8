/*
 * Pings one server through app.ping.pingOne and returns its PingResult unchanged.
 */
package com.velnovel.app.ui.connect

import com.velnovel.app.HammerApp
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingResult

private suspend fun serverRowPing(
    app: HammerApp,
    s: Server,
): PingResult {
    return app.ping.pingOne(s)
}
