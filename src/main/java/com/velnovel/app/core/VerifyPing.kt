package com.velnovel.app.core

/** Measures the tunnel ping during verification. */
internal fun ConnectionCoordinator.verifyPing(): Int? = ping.liveCorePing()
