package com.example.ui

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import android.app.Application
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepository(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Conflated: an event not yet received is replaced by the next send, so send never suspends
     * and only the latest pending event reaches the collector.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.CONFLATED)

    /**
     * Volatile so a write here is visible to any thread that reads these flags.
     */
    @Volatile
    private var hasEstablishedHandshakeInSession: Boolean = false

    @Volatile
    private var userWantsConnected: Boolean = false

    fun logout() {
        // Shared guard with deleteAccount, so only one sign-out flow runs at a time.
        if (_uiState.value.isLoggingOut) return
        
        // Cleared synchronously, before the coroutine starts or suspends.
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false
        viewModelScope.launch {
            _uiState.update { it.copy(isLoggingOut = true) }

            // Record disconnected event
            authRepository.recordConnectionEvent("disconnected", "logout")
            
            // 1. Tear down local VPN tunnel thread gracefully
            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

            // 2. Invalidate the session on the server
            val result = authRepository.logout()

            // Upgrade and ban results skip the session reset and navigation, leaving the user
            // logged in; isLoggingOut is cleared so the guard reopens.
            if (result is ApiResult.ServerError && result.isUpgradeRequired) {
                _uiState.update { it.copy(isLoggingOut = false) }
                handleUpgradeRequiredState(result.updateUrl)
                return@launch
            }
            if (result is ApiResult.ServerError && result.isBanned) {
                _uiState.update { it.copy(isLoggingOut = false) }
                handleBannedState()
                return@launch
            }
            
            // 3. Reset the session state and navigate to the Login screen regardless of the API result
            _uiState.update {
                it.copy(
                    isLoggedIn = false,
                    isLoggingOut = false,
                    userEmail = null,
                    licenseInfo = null,
                    accountInfo = null,
                    referralCode = null,
                    deviceName = null,
                    serverList = emptyList()
                )
            }
            _events.send(ShamTunnelEvent.NavigateToLogin)
            
            // 4. Show error snackbar so the user knows the server session may not be invalidated
            if (result == ApiResult.NoInternet) {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
            } else if (result is ApiResult.ServerError) {
                _events.send(ShamTunnelEvent.ShowSnackbar(AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)))
            }
        }
    }

    fun deleteAccount() {
        if (_uiState.value.isLoggingOut) return
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoggingOut = true) }

            // 1. Invalidate account and remove local keys on server
            val result = authRepository.deleteAccount()

            // Any non-Success result keeps the tunnel and session untouched; only NoInternet and
            // ServerError show a snackbar, others return silently.
            if (result !is ApiResult.Success) {
                _uiState.update { it.copy(isLoggingOut = false) }
                if (result == ApiResult.NoInternet) {
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                    return@launch
                }
                if (result is ApiResult.ServerError) {
                    _events.send(ShamTunnelEvent.ShowSnackbar(AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)))
                }
                return@launch
            }

            // 2. Tear down local VPN tunnel thread gracefully
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

            // 3. Success: reset the session state, navigate to login and show notice
            _uiState.update {
                it.copy(
                    isLoggedIn = false,
                    isLoggingOut = false,
                    userEmail = null,
                    licenseInfo = null,
                    accountInfo = null,
                    referralCode = null,
                    deviceName = null,
                    serverList = emptyList()
                )
            }
            // Navigation is sent before the notice.
            _events.send(ShamTunnelEvent.NavigateToLogin)
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.account_delete_done))
        }
    }

    // Refreshes the current time in the UI state once per second
    private fun startTicker() {
        viewModelScope.launch {
            // Wait one second before the first tick
            delay(1000L)
            while (true) {
                _uiState.update { it.copy(connectedTimeMs = System.currentTimeMillis()) }
                delay(1000L)
            }
        }
    }

    fun onOperationNumberChange(newOperationNumber: String) {
        _uiState.update { it.copy(operationNumber = newOperationNumber) }
    }

}
