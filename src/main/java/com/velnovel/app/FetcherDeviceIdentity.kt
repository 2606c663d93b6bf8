/*
 * Adapts HammerApp.deviceIdentity() into a no-argument function that returns its possibly null
 * result.
 */
package com.velnovel.app

import com.velnovel.app.core.net.DeviceIdentity

private class FetcherDeviceIdentity(private val app: HammerApp) : () -> DeviceIdentity? {
    override fun invoke(): DeviceIdentity? = app.deviceIdentity()
}
