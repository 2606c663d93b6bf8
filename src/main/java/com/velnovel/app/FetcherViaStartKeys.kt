/*
 * Adapts HammerApp.viaStartKeys into a plain function type, adding no logic of its own.
 */
package com.velnovel.app

import com.velnovel.app.core.net.FetchResult

/** Named adapter for the FetchDriver viaStartKeys port. */
private class FetcherViaStartKeys(private val app: HammerApp) :
    (String, (java.net.Proxy) -> FetchResult) -> FetchResult? {
    /**
     * A null result comes straight from viaStartKeys, with no fallback added.
     */
    override fun invoke(key: String, block: (java.net.Proxy) -> FetchResult): FetchResult? =
        app.viaStartKeys(key, block)
}
