/*
 * Adapts the view model's toggleSelectedPackage call into a callback object that takes a package
 * name.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class ToggleSelectedPackage(private val viewModel: ShamTunnelViewModel) : (String) -> Unit {
    override fun invoke(packageName: String) {
        viewModel.toggleSelectedPackage(packageName)
    }
}
