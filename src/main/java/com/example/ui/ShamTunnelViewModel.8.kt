package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.ExitMode
import com.example.data.TunnelMode
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepository(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Cleared together with the shared cache in ConnectionController whenever the exit mode or
     * region changes or a new IP is requested.
     */
    @Volatile private var inMemoryConfigMode: TunnelMode? = null
    @Volatile private var inMemoryWireGuardConfig: String? = null

    fun loadRegions() {
        // Offline or without a stored token this returns silently, so the sheet opens showing the
        // previous region list.
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return

        viewModelScope.launch {
            val regionsResult = authRepository.getRegions()
            when (regionsResult) {
                is ApiResult.Success -> {
                    _uiState.update { current ->
                        current.copy(exitRegions = regionsResult.data)
                    }
                }

                is ApiResult.ServerError -> {
                    if (regionsResult.isUpgradeRequired()) {
                        handleUpgradeRequiredState(regionsResult.updateUrl)
                    } else if (regionsResult.isBanned()) {
                        handleBannedState()
                    }
                }
            }
        }
    }

    fun onSelectExitMode(newExitMode: ExitMode) {
        val currentSettings = _uiState.value.tunnelSettings
        // The settings are written even when unchanged, but the cached config is dropped only on a
        // real change.
        val isChanged = currentSettings.exitMode != newExitMode
        authRepository.setExitMode(newExitMode)

        if (isChanged) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(null, null)
        }

        // Read before the update below; either flag counts as a running tunnel.
        val isRunning = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        _uiState.update { current ->
            current.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                showReconnectConfirmDialog = (isChanged && isRunning) || current.showReconnectConfirmDialog
            )
        }
    }

    fun openGovernorateBottomSheet() {
        loadRegions()
        _uiState.update { current ->
            current.copy(isGovernorateSheetVisible = true)
        }
    }

    fun closeGovernorateBottomSheet() {
        _uiState.update { current ->
            current.copy(isGovernorateSheetVisible = false)
        }
    }

    fun onSelectExitRegion(regionKey: String) {
        // A blank or whitespace-only key falls back to "random". The comparison ignores case, so
        // "ABC" after "abc" is not a change and keeps the cache.
        val normalized = regionKey.trim().ifBlank { "random" }
        val currentSettings = _uiState.value.tunnelSettings
        val isChanged = !currentSettings.regionKey.equals(normalized, ignoreCase = true)
        authRepository.setExitRegion(normalized)

        if (isChanged) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(null, null)
        }

        val isRunning = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        _uiState.update { current ->
            current.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                isGovernorateSheetVisible = false,
                showReconnectConfirmDialog = (isChanged && isRunning) || current.showReconnectConfirmDialog
            )
        }
    }

    fun onChangeIpClicked() {
        // The flag is persisted first so the settings read back below include it.
        authRepository.setPendingNewIp(true)
        inMemoryWireGuardConfig = null
        inMemoryConfigMode = null
        ConnectionController.updateSharedConfigCache(null, null)
        _uiState.update { current ->
            current.copy(tunnelSettings = authRepository.getTunnelSettings())
        }
        val shouldReconnectNow = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        viewModelScope.launch {
            // A running tunnel has to reconnect to pick up the new IP
            if (shouldReconnectNow) {
                _uiState.update { current ->
                    current.copy(showReconnectConfirmDialog = true)
                }
            }
        }
    }

    fun requestBuySubscription() {
        val currentState = _uiState.value
        // Ignored while offline or during a purchase. Each opening resets the quantity to 1.
        if (currentState.isOnline && !currentState.isBuyingSubscription) {
            _uiState.update { current ->
                current.copy(
                    buyQuantity = 1,
                    showBuyConfirmDialog = true
                )
            }
        }
    }

    fun dismissBuyConfirmDialog() {
        _uiState.update { current ->
            current.copy(showBuyConfirmDialog = false)
        }
    }
}
