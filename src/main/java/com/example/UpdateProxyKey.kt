/*
 * Five-argument function object that passes a key's id, name, region, maxConc and whitelist to
 * updateProxyKey.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class UpdateProxyKey(private val viewModel: ShamTunnelViewModel) : (String, String, String, Int, List<String>) -> Unit {
    override fun invoke(
        keyId: String,
        name: String,
        region: String,
        maxConc: Int,
        whitelist: List<String>
    ) {
        // Arguments keep their received order; three are Strings, so a swap still compiles.
        viewModel.updateProxyKey(
            keyId,
            name,
            region,
            maxConc,
            whitelist
        )
    }
}
