package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Implements (Boolean) -> Unit, so it can be passed wherever such a callback fits.
 */
class OnBlockOtherAppsChanged(private val viewModel: ShamTunnelViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onBlockOtherAppsChanged(enabled)
    }
}
