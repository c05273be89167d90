/*
 * Boolean function object passing the new auto-reconnect value unchanged to the view model's
 * onAutoReconnectChanged.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class OnAutoReconnectChanged(private val viewModel: ShamTunnelViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onAutoReconnectChanged(enabled)
    }
}
