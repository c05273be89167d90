/*
 * Handles the outcome of the VPN permission prompt as an extension on the view model, reading and
 * changing its connection flags, cached config and UI state. A denial or a missing config ends in
 * DISCONNECTED or FAILED with a snackbar. Otherwise the status moves to CONNECTING before the
 * tunnel start is attempted, and a successful start hands off to the handshake watchdog. Each path
 * updates the tunnel manager's status and the UI state together.
 */
package com.example.ui

import com.example.R
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import com.wireguard.config.BadConfigException
import kotlinx.coroutines.flow.update

/**
 * Runs once the VPN consent dialog returns.
 */
internal suspend fun ShamTunnelViewModel.handleVpnConsentResult(granted: Boolean) {
    // A denial clears the user's intent and the handshake flag, but unlike the failure paths it
    // does not add to failedConnectRetriesSinceFetch.
    if (!granted) {
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false
        authRepository.recordConnectionEvent("failed", "vpn_permission_denied")
        VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
        _uiState.update { state ->
            state.copy(
                tunnelStatus = VpnTunnelStatus.DISCONNECTED,
            )
        }
        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_vpn_permission_denied))
        return
    }

    val config = inMemoryWireGuardConfig
    // A null or whitespace-only config counts as a failed retry, and the snackbar offers a
    // CONNECT_VPN retry.
    if (config.isNullOrBlank()) {
        userWantsConnected = false
        failedConnectRetriesSinceFetch += 1
        authRepository.recordConnectionEvent("failed", "empty_config")
        VpnTunnelManager.setStatus(VpnTunnelStatus.FAILED, appContext)
        _uiState.update {
            it.copy(
                tunnelStatus = VpnTunnelStatus.FAILED,
                hasVpnConfigInMemory = false,
            )
        }
        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_vpn_config_invalid, retryAction = RetryAction.CONNECT_VPN))
        return
    }
    // The notification permission request is sent before the tunnel starts, and only when the
    // persistent notification setting is on.
    if (_uiState.value.tunnelSettings.persistentNotification) {
        _events.send(ShamTunnelEvent.RequestNotificationPermission)
    }

    // reconnectAttempt is reset to 0 because this is a fresh connect rather than a reconnect.
    VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTING, appContext)
    _uiState.update {
        it.copy(
            tunnelStatus = VpnTunnelStatus.CONNECTING,
            reconnectAttempt = 0,
            hasVpnConfigInMemory = true,
        )
    }

    // A null profile counts as non-premium.
    val isPremiumUser = _uiState.value.userProfile?.premium == true
    val tunnelMode = authRepository.getEffectiveTunnelMode(isPremiumUser)
    val blockOtherApps = authRepository.getEffectiveBlockOtherApps(isPremiumUser)
    val tunnelSettings = _uiState.value.tunnelSettings
    VpnTunnelManager.startTunnel(
        context = appContext,
        rawConfigText = config,
        mode = tunnelMode,
        blockOtherApps = blockOtherApps,
        selectedPackages = tunnelSettings.selectedPackages,
        persistentNotification = tunnelSettings.persistentNotification,
        keepConnectingUntilHandshake = true,
    ).onSuccess {
        startHandshakeWatchdog()
    }.onFailure { e ->
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false
        failedConnectRetriesSinceFetch += 1
        // Only a BadConfigException clears the cached config; any other start failure keeps it for
        // the retry.
        val isParseError = e is BadConfigException
        if (isParseError) {
            // A config that fails to parse is dropped so it is fetched again.
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(configText = null, mode = null)
        }
        authRepository.recordConnectionEvent(
            "failed",
            if (isParseError) "bad_config" else "start_tunnel_failed",
        )
        // hasVpnConfigInMemory is recomputed after the possible clearing, so it is false after a
        // parse error and true otherwise, since the config was non-blank.
        _uiState.update {
            it.copy(
                tunnelStatus = VpnTunnelStatus.FAILED,
                hasVpnConfigInMemory = !inMemoryWireGuardConfig.isNullOrBlank(),
            )
        }
        val errRes = when (e) {
            is BadConfigException -> R.string.error_vpn_config_invalid
            else -> R.string.error_vpn_start_failed
        }
        _events.send(ShamTunnelEvent.ShowSnackbar(errRes, retryAction = RetryAction.CONNECT_VPN))
    }
}
