/*
 * Function object taking an ExitMode and passing it unchanged to the view model's
 * onSelectExitMode.
 */
package com.example

import com.example.data.ExitMode
import com.example.ui.ShamTunnelViewModel

class OnSelectExitMode(private val viewModel: ShamTunnelViewModel) : (ExitMode) -> Unit {
    override fun invoke(mode: ExitMode) {
        viewModel.onSelectExitMode(mode)
    }
}
