/*
 * Triggers the view model's submitManualDeposit each time this no-argument callback runs.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class SubmitManualDepositAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.submitManualDeposit()
    }
}
