/*
 * Adapts the view model's closeManualDepositForm call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class CloseManualDepositFormAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeManualDepositForm()
    }
}
