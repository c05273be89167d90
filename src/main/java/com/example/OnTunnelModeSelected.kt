/*
 * Adapts the view model's onTunnelModeSelected call into a callback object that takes the chosen
 * TunnelMode.
 */
package com.example

import com.example.data.TunnelMode
import com.example.ui.ShamTunnelViewModel

internal class OnTunnelModeSelected(private val viewModel: ShamTunnelViewModel) : (TunnelMode) -> Unit {
    override fun invoke(mode: TunnelMode) {
        viewModel.onTunnelModeSelected(mode)
    }
}
