package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Drops the current invoice when it is reset from the invoice screen.
 */
internal class ResetCurrentInvoiceForInvoiceScreenAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.resetCurrentInvoice()
    }
}
