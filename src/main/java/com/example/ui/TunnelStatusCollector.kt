/*
 * Copies each tunnel status into UI state and sets isConnected to true only for CONNECTED, so
 * CONNECTING sets it false.
 */
package com.example.ui

import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TunnelStatusCollector(
    private val viewModel: ShamTunnelViewModel
) : FlowCollector<VpnTunnelStatus> {
    override suspend fun emit(status: VpnTunnelStatus) {
        viewModel._uiState.update { it.copy(tunnelStatus = status, isConnected = status == VpnTunnelStatus.CONNECTED) }
    }
}
