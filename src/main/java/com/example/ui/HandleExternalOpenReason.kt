/*
 * Turns a reason string from an external open into one UI action: banned or upgrade handling, a
 * consent-driven connect, a navigation event or a dialog flag. Unknown reasons are ignored.
 */
package com.example.ui

import com.example.R
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.flow.update

internal suspend fun ShamTunnelViewModel.processExternalOpenReason(reason: String) {
    when (reason) {
        ConnectionController.REASON_BANNED -> {
            handleBannedState()
        }
        ConnectionController.REASON_UPGRADE_REQUIRED -> {
            // The upgrade URL is read from the repository each time this reason arrives.
            val upgradeUrl = authRepository.getUpgradeUrl()
            handleUpgradeRequiredState(upgradeUrl)
        }
        ConnectionController.REASON_VPN_CONSENT -> {
            // Consent only starts a connection from an idle state, so an open while CONNECTED or
            // CONNECTING never calls toggleConnection.
            if (_uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTING) return
            toggleConnection()
        }
        ConnectionController.REASON_LOGIN -> {
            _events.send(ShamTunnelEvent.NavigateToLogin)
        }
        ConnectionController.REASON_SUBSCRIPTION -> {
            _events.send(ShamTunnelEvent.NavigateToSubscription)
        }
        ConnectionController.REASON_SHAMCASH_MISSING -> {
            _uiState.update { it.copy(showShamCashNotInstalledDialog = true) }
        }
        ConnectionController.REASON_SETTINGS -> {
            // Two events are sent in sequence: navigation to settings, then the no-selected-apps
            // snackbar.
            _events.send(ShamTunnelEvent.NavigateToSettings)
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_selected_apps))
        }
        else -> { /* Ignore unknown reasons */ }
    }
}
