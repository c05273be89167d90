package com.example.ui

import com.example.R
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.flow.update

/**
 * Reasons not matched below fall through to the empty else branch, so unknown values are dropped
 * silently.
 */
internal suspend fun ShamTunnelViewModel.processExternalOpenReason(reason: String) {
    when (reason) {
        "banned" -> {
            handleBannedState()
        }
        "upgrade_required" -> {
            val upgradeUrl = authRepository.getUpgradeUrl()
            handleUpgradeRequiredState(upgradeUrl)
        }
        "vpn_consent" -> {
            // Returns early when already connected or connecting, so a consent reason only starts
            // a connection from an idle tunnel.
            if (_uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTING) return
            toggleConnection()
        }
        "login" -> {
            _events.send(ShamTunnelEvent.NavigateToLogin)
        }
        "subscription" -> {
            _events.send(ShamTunnelEvent.NavigateToSubscription)
        }
        "shamcash_missing" -> {
            _uiState.update { it.copy(showShamCashNotInstalledDialog = true) }
        }
        "settings" -> {
            _events.send(ShamTunnelEvent.NavigateToSettings)
            // Sent after the navigation event, so the snackbar is queued behind it.
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_selected_apps))
        }
        else -> { /* Ignore unknown reasons */ }
    }
}
