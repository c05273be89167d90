/*
 * Mirrors connectivity into UI state and refreshes account data and history when the network comes
 * back.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkConnectivityCollector(
    private val viewModel: ShamTunnelViewModel,
    private var previousOnline: Boolean
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(isOnline = value) }
        // Only an offline-to-online change with a stored token refreshes. For example, true after
        // true does nothing.
        if (!previousOnline && value && viewModel.authRepository.hasStoredToken()) {
            viewModel.refreshMe()
            viewModel.loadHistory()
        }
        // Set after the check so the next value is compared with this one.
        previousOnline = value
    }
}
