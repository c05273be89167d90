/*
 * Wraps resetCurrentInvoice on the held view model as a no-argument callback.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class ResetCurrentInvoiceAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.resetCurrentInvoice()
    }
}
