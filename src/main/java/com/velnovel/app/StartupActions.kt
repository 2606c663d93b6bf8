/*
 * Called from App's one-time effect; the steps run in order, so connecting starts only after the
 * country refresh and the ping check.
 */
package com.velnovel.app

import kotlinx.coroutines.delay

/** First-run work: home-country refresh, background re-ping, then (auto)connect. */
internal suspend fun startupActions(connectNow: Boolean) {
    app.coordinator.refreshHomeCountry()
    if (app.repo.servers.value.isNotEmpty() && app.ping.results.value.isEmpty()) {
        delay(1_500)
        // Rechecked after the 1.5 s wait, so a ping already running is not started twice.
        if (!app.ping.isRunning) app.ping.pingAll(app.repo.servers.value)
    }
    if (connectNow) app.coordinator.connect() else app.coordinator.autoConnectOnLaunch()
}
