/*
 * Adapts the view model's dismissPremiumOnlyDialog call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class DismissPremiumOnlyDialog(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissPremiumOnlyDialog()
    }
}
