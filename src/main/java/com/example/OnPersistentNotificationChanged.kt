/*
 * Boolean function object passing each new value, unchecked and unchanged, to the view model's
 * onPersistentNotificationChanged.
 */
package com.example

import com.example.ui.ShamTunnelViewModel

class OnPersistentNotificationChanged(private val viewModel: ShamTunnelViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.onPersistentNotificationChanged(enabled)
    }
}
