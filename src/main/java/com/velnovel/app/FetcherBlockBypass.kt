package com.velnovel.app

import com.velnovel.app.core.net.FetchResult

/** Named adapter for the FetchDriver block-bypass port. */
private class FetcherBlockBypass(private val app: HammerApp) :
    ((java.net.Proxy) -> FetchResult) -> FetchResult {
    /**
     * The block receives the proxy chosen by the app and its result is returned unchanged.
     */
    override fun invoke(block: (java.net.Proxy) -> FetchResult): FetchResult = app.blockBypass(block)
}
