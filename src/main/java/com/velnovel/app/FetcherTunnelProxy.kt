package com.velnovel.app

import java.net.Proxy

/** Named adapter for the FetchDriver tunnel-proxy port. */
private class FetcherTunnelProxy(private val app: HammerApp) : () -> Proxy? {
    /**
     * Same tunnel proxy the branding and geo adapters hand out.
     */
    override fun invoke(): Proxy? = app.tunnelProxy()
}
