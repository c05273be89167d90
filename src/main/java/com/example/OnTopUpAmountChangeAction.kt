/*
 * Forwards each edited top-up amount string unchanged to the view model's change handler.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class OnTopUpAmountChangeAction(private val viewModel: ShamTunnelViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.onTopUpAmountChange(value)
    }
}
