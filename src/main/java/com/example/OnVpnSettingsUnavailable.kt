/*
 * Adapts the view model's onVpnSettingsUnavailable call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class OnVpnSettingsUnavailable(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onVpnSettingsUnavailable()
    }
}
