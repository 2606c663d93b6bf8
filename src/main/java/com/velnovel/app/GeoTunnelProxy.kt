package com.velnovel.app

import java.net.Proxy

/** Named adapter for the geo tunnel-proxy port. */
private class GeoTunnelProxy(private val app: HammerApp) : () -> Proxy? {
    /**
     * Null when no tunnel proxy is available for geo lookups.
     */
    override fun invoke(): Proxy? = app.tunnelProxy()
}
