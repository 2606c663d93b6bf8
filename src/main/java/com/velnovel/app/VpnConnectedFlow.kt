/*
 * Turns VPN states into a Boolean flow that is true when a state is CONNECTED.
 */
package com.velnovel.app

import com.velnovel.app.vpn.VpnState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VpnConnectedFlow(
    private val source: Flow<VpnState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect collects source again, and repeated values are passed on unchanged.
        source.collect(VpnConnectedCollector(collector))
    }
}
