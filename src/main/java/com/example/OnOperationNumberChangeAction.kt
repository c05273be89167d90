/*
 * Passes each new operation-number text unchanged to the view model, as a callback taking one
 * string.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class OnOperationNumberChangeAction(private val viewModel: ShamTunnelViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) {
        viewModel.onOperationNumberChange(value)
    }
}
