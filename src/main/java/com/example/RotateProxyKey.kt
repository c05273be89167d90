package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * id comes before name. Both are Strings, so the compiler won't catch a swap.
 */
class RotateProxyKey(private val viewModel: ShamTunnelViewModel) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) {
        viewModel.rotateProxyKey(id, name)
    }
}
