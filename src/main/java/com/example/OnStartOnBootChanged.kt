/*
 * Boolean function object passing the new start-on-boot value unchanged to the view model's
 * onStartOnBootChanged.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class OnStartOnBootChanged(private val viewModel: ShamTunnelViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onStartOnBootChanged(enabled)
    }
}
