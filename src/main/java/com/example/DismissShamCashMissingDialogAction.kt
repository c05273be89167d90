/*
 * Delegates each call to the view model's dismissShamCashMissingDialog, packaging it as a
 * no-argument callback.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class DismissShamCashMissingDialogAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissShamCashMissingDialog()
    }
}
