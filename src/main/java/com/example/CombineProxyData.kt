/*
 * Function object forwarding each no-argument call to the view model's combineProxyData.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class CombineProxyData(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.combineProxyData()
    }
}
