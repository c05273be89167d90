/*
 * Function object passing the Double value unchanged to the view model's splitProxyData.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class SplitProxyData(private val viewModel: ShamTunnelViewModel) : (Double) -> Unit {
    override fun invoke(value: Double) {
        viewModel.splitProxyData(value)
    }
}
