/*
 * Adapts the view model's confirmReconnectNow call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class ConfirmReconnectNow(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmReconnectNow()
    }
}
