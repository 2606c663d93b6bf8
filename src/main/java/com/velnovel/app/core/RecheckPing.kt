package com.velnovel.app.core

/** Re-measure the current tunnel ping. */
internal fun ConnectionCoordinator.recheckPing(): Int? = ping.liveCorePing()
