/*
 * Function object forwarding each no-argument call to the view model's loadHistory.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class LoadHistory(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadHistory()
    }
}
