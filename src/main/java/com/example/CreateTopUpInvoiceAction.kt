package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Implements Function0 so it can be passed wherever a () -> Unit callback is expected.
 */
internal class CreateTopUpInvoiceAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.createTopUpInvoice()
    }
}
