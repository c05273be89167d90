package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Adapts the view model's showPremiumOnlyDialog call into a no-argument callback object.
 */
internal class ShowPremiumOnlyDialog(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showPremiumOnlyDialog()
    }
}
