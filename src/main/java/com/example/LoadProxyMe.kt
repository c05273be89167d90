/*
 * Function object forwarding each no-argument call to the view model's loadProxyMe.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class LoadProxyMe(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadProxyMe()
    }
}
