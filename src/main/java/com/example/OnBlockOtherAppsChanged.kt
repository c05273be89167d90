package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Passes the new block-other-apps setting to the view model.
 */
class OnBlockOtherAppsChanged(private val viewModel: ShamTunnelViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onBlockOtherAppsChanged(enabled)
    }
}
