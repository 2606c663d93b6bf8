/*
 * Lets code that holds only a function ask HammerApp for its tunnel proxy, which may be null.
 */
package com.velnovel.app

import java.net.Proxy

// Function reference to HammerApp.tunnelProxy().
internal class TunnelProxyGetter(
    private val receiver: HammerApp,
) : Function0<Proxy?> {
    override fun invoke(): Proxy? = receiver.tunnelProxy()
}
