package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * id comes before script. Both are Strings, so the compiler won't catch a swap.
 */
class RotateProxyKey(private val viewModel: ShamTunnelViewModel) : (String, String) -> Unit {
    override fun invoke(id: String, script: String) {
        viewModel.rotateProxyKey(id, script)
    }
}
