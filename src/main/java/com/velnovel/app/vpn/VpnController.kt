package com.velnovel.app.vpn

import com.velnovel.app.core.log.HLog
import com.velnovel.app.platform.HelperClient
import kotlinx.coroutines.launch

class VpnController {

    /**
     * Asks the helper to pause the tunnel for [minutes], then refreshes the
     * state once. Fire-and-forget: runs in the controller's scope.
     */
    fun pause(minutes: Int) {
        scope.launch {
            val r = HelperClient.pause(minutes)
            // A null result means the helper could not be reached; a non-ok result carries the
            // refusal reason.
            if (r == null || !r.ok) {
                HLog.w("VPN", "pause refused: ${r?.error ?: "helper unreachable"}")
            }
            // Refresh runs even after a refused pause, and its failure is swallowed so the launch
            // never throws.
            runCatching { pollOnce() }
        }
    }

    var serverIdByName: (String) -> String? = { null }

}
