/*
 * Function object forwarding each no-argument call to the view model's clearConnectionLogs.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class ClearConnectionLogs(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearConnectionLogs()
    }
}
