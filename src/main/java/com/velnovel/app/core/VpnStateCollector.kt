/*
 * Passes each VPN state received from a flow straight to the coordinator's onState, suspending
 * until it returns.
 */
package com.velnovel.app.core

import com.velnovel.app.vpn.VpnState

import kotlinx.coroutines.flow.FlowCollector

internal class VpnStateCollector(private val coordinator: ConnectionCoordinator) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        coordinator.onState(value)
    }
}
