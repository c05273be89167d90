/*
 * Forwards each invocation to the view model to dismiss the first-run welcome dialog.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class DismissFirstRunWelcomeDialogAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissFirstRunWelcomeDialog()
    }
}
