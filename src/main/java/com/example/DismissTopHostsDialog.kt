/*
 * Function object forwarding each no-argument call to the view model's dismissTopHostsDialog.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class DismissTopHostsDialog(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissTopHostsDialog()
    }
}
