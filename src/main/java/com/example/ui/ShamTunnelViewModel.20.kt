package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.AuthRepository
import com.example.data.TunnelMode
import com.example.vpn.ShamTunnelForegroundService
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var hasEstablishedHandshakeInSession = false

    @Volatile
    private var userWantsConnected = false

    private lateinit var appContext: Context
    private lateinit var authRepository: AuthRepository

    private lateinit var _uiState: MutableStateFlow<ShamTunnelUiState>
    private lateinit var _events: Channel<ShamTunnelEvent>

    fun onPersistentNotificationChanged(enabled: Boolean) {
        // Non-premium users cannot enable this at all: whatever `enabled` asks for, the setting is
        // forced off, the service is stopped and the user is sent to the subscription screen.
        if (!isUserPremiumAllowed()) {
            authRepository.persistentNotificationEnabled = false
            ShamTunnelForegroundService.stop(appContext)
            _uiState.update { it.copy(tunnelSettings = authRepository.tunnelSettings) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        authRepository.persistentNotificationEnabled = enabled
        _uiState.update { it.copy(tunnelSettings = authRepository.tunnelSettings) }
        if (enabled) {
            // Only queues the permission request; the service is started on the next line without
            // waiting for the user's answer.
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.RequestNotificationPermission)
            }
            ShamTunnelForegroundService.start(appContext)
        } else {
            ShamTunnelForegroundService.stop(appContext)
        }
    }

    fun openInstalledAppsPicker() {
        _uiState.update { s ->
            s.copy(
                isAppsLoading = s.installedLaunchableApps.isEmpty(),
                showInstalledAppsPicker = true
            )
        }
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                loadInstalledApps(this@ShamTunnelViewModel)
            }
            _uiState.update { it.copy(installedLaunchableApps = loaded, isAppsLoading = false) }
        }
    }

    fun closeInstalledAppsPicker() {
        _uiState.update { it.copy(showInstalledAppsPicker = false) }
    }

    /**
     * Toggles a package in the per-app routing selection. When the tunnel is up in
     * selected-apps mode, the reconnect prompt is shown so the change can take effect.
     */
    fun toggleSelectedPackage(packageName: String) {
        // Trimmed so names that differ only by whitespace map to one entry; blank names are
        // ignored.
        val canonical = packageName.trim()
        if (canonical.isEmpty()) return
        // Copies the set and assigns the whole set back so the repository setter stores the
        // change.
        val updated = authRepository.selectedPackages.toMutableSet().apply {
            if (contains(canonical)) remove(canonical) else add(canonical)
        }
        authRepository.selectedPackages = updated
        // Either signal counts as connected.
        val isConnected = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        val selectedAppsMode = _uiState.value.tunnelSettings.tunnelMode == TunnelMode.SELECTED_APPS
        _uiState.update {
            it.copy(
                tunnelSettings = authRepository.tunnelSettings,
                showReconnectConfirmDialog = if (isConnected && selectedAppsMode) true else it.showReconnectConfirmDialog
            )
        }
    }

    /** Clears all per-app routing selections */
    fun clearSelectedPackages() {
        authRepository.selectedPackages = emptySet()
        _uiState.update { it.copy(tunnelSettings = authRepository.tunnelSettings) }
    }

    /** Dismiss reconnect dialog without reconnecting */
    fun dismissReconnectDialog() {
        _uiState.update { it.copy(showReconnectConfirmDialog = false) }
    }

    /** Reconnect with updated app selection */
    fun confirmReconnectNow() {
        _uiState.update { it.copy(showReconnectConfirmDialog = false) }
        viewModelScope.launch {
            // Both flags are cleared before disconnecting so the following connect starts a new
            // session.
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            authRepository.recordConnectionEvent("retry", "settings_changed_reconnect")
            // The config cache is kept for the immediate reconnect.
            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = false)
            toggleConnection(true)
        }
    }

    fun onVpnSettingsUnavailable() {
        viewModelScope.launch {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.settings_vpn_settings_unavailable))
        }
    }

    fun handleExternalOpenReason(reason: String) {
        viewModelScope.launch {
            externalOpenReason(reason, this@ShamTunnelViewModel)
        }
    }

}
