package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.AuthRepository
import com.example.data.TunnelMode
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var inMemoryConfigMode: TunnelMode? = null

    @Volatile
    private var inMemoryWireGuardConfig: String? = null

    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /**
     * Handle wallet copy action: set the copied flag, show a snackbar, and clear the flag after 2.5 seconds.
     */
    fun onWalletCopied() {
        _uiState.update { current ->
            current.copy(walletCopied = true)
        }
        // Runs in viewModelScope, so the flag reset is skipped if the ViewModel is cleared first.
        viewModelScope.launch {
            // Show native-style feedback Snackbar
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_copied_snackbar))
            // Clear the copied flag after 2.5 seconds
            delay(2500)
            _uiState.update { current ->
                current.copy(walletCopied = false)
            }
        }
    }

    /** Returns true if the current or cached user profile is premium */
    private fun isUserPremiumAllowed(): Boolean {
        // Falls back to the cached profile while the UI state has none; no profile at all means
        // not premium.
        val profile = _uiState.value.userProfile ?: authRepository.getCachedProfile()
        val isPremium = profile?.premium ?: false
        return isPremium
    }

    /** Navigates to the subscription screen */
    fun showPremiumOnlyDialog() {
        viewModelScope.launch {
            _events.send(ShamTunnelEvent.NavigateToSubscription)
        }
    }

    /** Closes the premium/server subscribe dialog */
    fun dismissPremiumOnlyDialog() {
        _uiState.update { it.copy(showPremiumOnlyDialog = false) }
    }

    /** Handle tunnel mode changes. Triggers reconnect confirm dialog if changed while connected */
    fun onTunnelModeSelected(newMode: TunnelMode) {
        // Read before the state refresh below replaces tunnelSettings, so the comparison is
        // against the mode the screen last showed.
        val current = _uiState.value.tunnelSettings.tunnelMode
        val changed = current != newMode
        
        authRepository.setTunnelMode(newMode)

        // Clear the in-memory config caches when the mode changes
        if (changed) {
            // Config and mode caches are cleared together so a stale config is never paired with
            // the new mode.
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(null, null)
        }

        // Counts as connected if either the flag or the tunnel status says so.
        val isConnected = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        val shouldConfirm = changed && isConnected

        _uiState.update { 
            it.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                showReconnectConfirmDialog = if (shouldConfirm) true else it.showReconnectConfirmDialog
            )
        }

        // If user chooses Selected Apps immediately, pop the installed apps picker
        if (newMode == TunnelMode.SELECTED_APPS) {
            // Opens on every SELECTED_APPS pick, even when the mode was already SELECTED_APPS.
            openInstalledAppsPicker()
        }
    }

    /** Handle block other apps toggle. Reconnects right away if changed while connected */
    fun onBlockOtherAppsChanged(enabled: Boolean) {
        if (!isUserPremiumAllowed()) {
            authRepository.setBlockOtherAppsEnabled(true)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        // Compared before persisting, since the refresh below overwrites tunnelSettings.
        val changed = _uiState.value.tunnelSettings.blockOtherAppsInShamOnly != enabled
        authRepository.setBlockOtherAppsEnabled(enabled)
        val isConnected = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED

        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }

        if (changed && isConnected) {
            // Unlike a mode change, this reconnects at once with no confirm dialog.
            confirmReconnectNow()
        }
    }

    /** Handle auto reconnect toggle */
    fun onAutoReconnectChanged(enabled: Boolean) {
        if (!isUserPremiumAllowed()) {
            // For non-premium users the setting is forced off and the UI is refreshed so the
            // toggle snaps back.
            authRepository.setAutoReconnectEnabled(false)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        authRepository.setAutoReconnectEnabled(enabled)
        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
    }

    /** Handle start on boot toggle */
    fun onStartOnBootChanged(enabled: Boolean) {
        if (!isUserPremiumAllowed()) {
            authRepository.setStartOnBootEnabled(false)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        authRepository.setStartOnBootEnabled(enabled)
        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
    }

}
