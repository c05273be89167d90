package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Creates a top-up invoice for the entered amount and currency.
 */
internal class CreateTopUpInvoiceAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.createTopUpInvoice()
    }
}
