package com.velnovel.app.core

/** Re-measure the current tunnel ping in ms. */
internal fun ConnectionCoordinator.recheckMsPing(): Int? = ping.liveCorePing()
