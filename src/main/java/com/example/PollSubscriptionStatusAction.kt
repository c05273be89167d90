/*
 * Each invocation delegates to pollSubscriptionStatusIfNeeded on the held view model and takes no
 * arguments.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

internal class PollSubscriptionStatusAction(private val viewModel: ShamTunnelViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.pollSubscriptionStatusIfNeeded()
    }
}
