/*
 * Adapts the view model's onBrowserUnavailable call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class OnBrowserUnavailable(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onBrowserUnavailable()
    }
}
