package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Calls the same resetCurrentInvoice as ResetCurrentInvoiceAction, so both reset identically.
 */
internal class ResetCurrentInvoiceAltAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.resetCurrentInvoice()
    }
}
