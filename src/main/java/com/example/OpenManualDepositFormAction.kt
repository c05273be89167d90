/*
 * Packages the view model's openManualDepositForm call as a reusable no-argument callback.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class OpenManualDepositFormAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.openManualDepositForm()
    }
}
