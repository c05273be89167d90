/*
 * Function object forwarding each no-argument call to the view model's closeInstalledAppsPicker.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class CloseInstalledAppsPicker(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeInstalledAppsPicker()
    }
}
