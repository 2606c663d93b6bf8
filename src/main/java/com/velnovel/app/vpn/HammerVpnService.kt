package com.velnovel.app.vpn

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Constants used to signal the [HammerVpnService] lifecycle.
 */
@StabilityInferred(parameters = 1)
object HammerVpnService {
    /** Error reason reported when the VPN permission has not been granted. */
    const val ERROR_NO_PERMISSION = "no_permission"
}
