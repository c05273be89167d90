/*
 * Function object passing the given name unchanged to the view model's createProxyKey.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class CreateProxyKey(private val viewModel: ShamTunnelViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.createProxyKey(name)
    }
}
