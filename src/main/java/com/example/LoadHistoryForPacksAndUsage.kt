package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Loads the packs and top-ups history for the packs & usage screen.
 */
class LoadHistoryForPacksAndUsage(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadHistory()
    }
}
