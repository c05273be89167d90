package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Implements () -> Unit, so it can be invoked with no arguments at all.
 */
class OpenInstalledAppsPicker(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openInstalledAppsPicker()
    }
}
