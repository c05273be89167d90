package com.example.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkConnectivityCollector(
    private val viewModel: ShamTunnelViewModel,
    private val previousOnline: Ref.BooleanRef
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.update { it.copy(isOnline = value) }
        // Refreshes only on an offline-to-online transition with a stored token; repeated true
        // emissions do nothing.
        if (!previousOnline.element && value && viewModel.authRepository.hasStoredToken()) {
            viewModel.refreshMe()
            viewModel.loadHistory()
        }
        // Updated after the check, so the next emission compares against this one.
        previousOnline.element = value
    }
}
