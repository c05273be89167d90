package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Opens the picker of installed apps.
 */
class OpenInstalledAppsPicker(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openInstalledAppsPicker()
    }
}
