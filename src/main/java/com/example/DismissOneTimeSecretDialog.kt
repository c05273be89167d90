/*
 * Function object forwarding each no-argument call to the view model's dismissOneTimeSecretDialog.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class DismissOneTimeSecretDialog(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOneTimeSecretDialog()
    }
}
