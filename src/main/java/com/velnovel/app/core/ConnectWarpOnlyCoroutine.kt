/*
 * Connects in WARP-only mode: it gets an account first, then asks the VPN controller to connect. A
 * permission request or a failure becomes a UI event, and other results are ignored.
 */
package com.velnovel.app.core

import com.velnovel.app.R
import com.velnovel.app.core.net.WarpService
import com.velnovel.app.vpn.VpnController

internal suspend fun ConnectionCoordinator.connectWarpOnlyCoroutine(warp: WarpService) {
    val account = warp.ensureAccount()
    if (account == null) {
        emit(UiEvent.Message(R.string.warp_failed)); return
    }
    // Clears the attempt, which happens only once an account exists. If no permission intent is
    // returned, nothing is emitted.
    attempt = null
    when (val r = vpn.connectWarpOnly()) {
        is VpnController.ConnectResult.NeedsPermission ->
            vpn.permissionIntent()?.let { emit(UiEvent.NeedsPermission(it)) }
        is VpnController.ConnectResult.Failed -> emit(UiEvent.Text(r.reason))
        else -> Unit
    }
}
