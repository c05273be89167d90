/*
 * Delegates to the view model's showShamCashMissingDialog and pairs with the matching dismiss
 * action.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class ShowShamCashMissingDialogAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.showShamCashMissingDialog()
    }
}
