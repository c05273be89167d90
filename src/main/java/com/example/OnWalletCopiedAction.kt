/*
 * Notifies the view model through onWalletCopied whenever this no-argument callback is invoked.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class OnWalletCopiedAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.onWalletCopied()
    }
}
