package com.velnovel.app.vpn

/**
 * One published state of the tunnel, as [VpnController] derives it from the helper.
 * [error] "no_permission" ([HammerVpnService.ERROR_NO_PERMISSION]) means the helper is missing.
 */
data class VpnState(
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val serverId: String? = null,
    val serverName: String? = null,
    /** Epoch ms the tunnel came up; 0 while not connected. */
    val connectedAt: Long = 0,
    val error: String? = null,
    /** The helper holds the network blocked (kill switch) whatever the status. */
    val blocking: Boolean = false,
    /** Published before the helper confirmed it. */
    val stale: Boolean = false,
    /** Epoch ms a pause ends; 0 when not paused. */
    val pausedUntil: Long = 0,
    /** Grows with every published state of one controller. */
    val seq: Long = 0,
    /** Identifies the controller instance that published it. */
    val epoch: Long = 0,
) {
    /** A tunnel is up or on its way up. */
    val isActive: Boolean get() = status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING

    val isPaused: Boolean get() = status == VpnStatus.CONNECTED && pausedUntil > 0

    /** Connected and carrying traffic, not paused. */
    val isLive: Boolean get() = status == VpnStatus.CONNECTED && !isPaused
}
