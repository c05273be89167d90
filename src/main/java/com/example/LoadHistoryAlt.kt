package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Calls the same loadHistory method as LoadHistory, so the two behave identically.
 */
class LoadHistoryAlt(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadHistory()
    }
}
