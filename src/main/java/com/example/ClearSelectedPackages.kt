/*
 * Adapts the view model's clearSelectedPackages call into a no-argument callback object.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class ClearSelectedPackages(private val viewModel: ShamTunnelViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearSelectedPackages()
    }
}
