/*
 * Copies each traffic snapshot from the flow into the view model's UI state, replacing the last
 * one.
 */
package com.example.ui

import com.example.vpn.VpnTrafficSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TrafficSnapshotCollector(
    private val viewModel: ShamTunnelViewModel
) : FlowCollector<VpnTrafficSnapshot> {
    override suspend fun emit(snapshot: VpnTrafficSnapshot) {
        viewModel._uiState.update { it.copy(trafficSnapshot = snapshot) }
    }
}
