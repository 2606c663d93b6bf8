package com.velnovel.app

import java.net.Proxy

/** Named adapter for the branding tunnel-proxy port. */
private class BrandingTunnelProxy(private val app: HammerApp) : () -> Proxy? {
    /**
     * Returns null when the app has no tunnel proxy to offer.
     */
    override fun invoke(): Proxy? = app.tunnelProxy()
}
