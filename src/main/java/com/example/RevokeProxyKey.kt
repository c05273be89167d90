/*
 * Function object passing the given key id unchanged to the view model's revokeProxyKey.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class RevokeProxyKey(private val viewModel: ShamTunnelViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.revokeProxyKey(id)
    }
}
