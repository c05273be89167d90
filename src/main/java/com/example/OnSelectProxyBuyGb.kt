/*
 * Function object passing the Int gigabyte count unchanged to the view model's onSelectProxyBuyGb.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class OnSelectProxyBuyGb(private val viewModel: ShamTunnelViewModel) : (Int) -> Unit {
    override fun invoke(gb: Int) {
        viewModel.onSelectProxyBuyGb(gb)
    }
}
