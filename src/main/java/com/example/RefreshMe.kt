/*
 * Function object forwarding each no-argument call to the view model's refreshMe.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class RefreshMe(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshMe()
    }
}
