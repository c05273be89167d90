/*
 * Function object forwarding each no-argument call to the view model's clearProxyError.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class ClearProxyError(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearProxyError()
    }
}
