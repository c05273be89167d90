package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Has the same Int signature as OnSelectProxyBuyGb but calls buyProxyData instead.
 */
class BuyProxyData(private val viewModel: ShamTunnelViewModel) : (Int) -> Unit {
    override fun invoke(gb: Int) {
        viewModel.buyProxyData(gb)
    }
}
