/*
 * Runs verifyOperation on the held view model when invoked, taking no arguments.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class VerifyOperationAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.verifyOperation()
    }
}
