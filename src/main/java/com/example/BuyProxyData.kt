package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Buys the given number of GB of proxy data.
 */
class BuyProxyData(private val viewModel: ShamTunnelViewModel) : (Int) -> Unit {
    override fun invoke(gb: Int) {
        viewModel.buyProxyData(gb)
    }
}
