package com.velnovel.app

import com.velnovel.app.vpn.VpnState
import com.velnovel.app.vpn.VpnStatus

// Forwards whether each VPN state is CONNECTED to the downstream collector.
class VpnConnectedCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        // Every state yields one Boolean, so repeated states repeat the same value; any status
        // other than CONNECTED maps to false.
        downstream.emit(value.status == VpnStatus.CONNECTED)
    }
}
