/*
 * Function object forwarding each no-argument call to the view model's refreshConnectionLogs.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class RefreshConnectionLogs(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshConnectionLogs()
    }
}
