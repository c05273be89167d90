package com.example

import com.example.ui.ShamTunnelViewModel

/**
 * Both parameters are Strings, so callers must pass keyId before name.
 */
class LoadKeyTopHosts(private val viewModel: ShamTunnelViewModel) : (String, String) -> Unit {
    override fun invoke(keyId: String, name: String) {
        viewModel.loadKeyTopHosts(keyId, name)
    }
}
