/*
 * Adapts the view model's dismissReconnectDialog call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class DismissReconnectDialog(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissReconnectDialog()
    }
}
