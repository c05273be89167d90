package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.NetworkMonitor
import com.example.data.ProxyMutationResult
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelManager
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var inMemoryWireGuardConfig: String? = null
    private val appContext = application.applicationContext
    private val authRepository = AuthRepository(application)
    private val networkMonitor = NetworkMonitor(appContext)
    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)
    fun loadKeyTopHosts(keyId: String, keyName: String) {
        val trimmedId = keyId.trim()
        if (trimmedId.isEmpty()) return
        // Clear the old hosts and show loading before the request, so the dialog never shows
        // another key's hosts. An empty id is ignored.
        _uiState.update {
            it.copy(
                activeHostsKeyId = trimmedId,
                activeHostsKeyName = keyName.ifBlank { trimmedId },
                isKeyTopHostsLoading = true,
                keyTopHosts = emptyList()
            )
        }
        viewModelScope.launch {
            val res = authRepository.getProxyHosts(trimmedId)
            when (res) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            keyTopHosts = res.data,
                            isKeyTopHostsLoading = false
                        )
                    }
                }
                is ApiResult.Unauthorized -> {
                    // Clearing the key id closes the dialog, as dismissTopHostsDialog does.
                    // NoInternet and ServerError keep it open.
                    _uiState.update { it.copy(isKeyTopHostsLoading = false, activeHostsKeyId = null) }
                    handleUnauthorizedSession()
                }
                is ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isKeyTopHostsLoading = false, proxyError = appContext.getString(R.string.error_no_internet)) }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isKeyTopHostsLoading = false, activeHostsKeyId = null) }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isKeyTopHostsLoading = false) }
                    handleProxyServerError(res)
                }
            }
        }
    }
    fun dismissTopHostsDialog() {
        _uiState.update {
            it.copy(
                activeHostsKeyId = null,
                activeHostsKeyName = "",
                keyTopHosts = emptyList(),
                isKeyTopHostsLoading = false
            )
        }
    }
    fun dismissOneTimeSecretDialog() {
        _uiState.update { it.copy(oneTimeSecretModal = null) }
    }
    fun clearProxyError() {
        _uiState.update { it.copy(proxyError = null) }
    }
    private fun applyProxyMutationSuccess(mutation: ProxyMutationResult) {
        // Null fields in the response keep the current values instead of wiping them.
        _uiState.update { s ->
            s.copy(
                proxyKeysLastRefreshedEpochMs = System.currentTimeMillis(),
                userProfile = mutation.me ?: s.userProfile,
                proxyMe = mutation.proxyMe ?: s.proxyMe,
                isProxyKeyMutationInProgress = false,
                selectedOwnedKey = null,
                proxyError = null
            )
        }
        // Reload the proxy profile only when the mutation response did not include it.
        if (mutation.proxyMe == null) loadProxyMe()
    }
    /**
     * The checks run in priority order and each returns, so only one reaction happens: upgrade,
     * then ban, then subscription, then key limit, then a generic message.
     */
    private suspend fun handleProxyServerError(result: ApiResult.ServerError) {
        if (result.isUpgradeRequired) {
            handleUpgradeRequiredState(result.updateUrl)
            return
        }
        if (result.isBanned) {
            handleBannedState()
            return
        }
        if (result.isProRequired) {
            _events.send(ShamTunnelEvent.NavigateToSubscription)
            return
        }
        // A bare 409 counts as the key limit even when the error code differs, so any conflict
        // shows the too-many-keys message. With no server limit and no loaded plan limit, the
        // message shows 10.
        if (result.errorCode == "TOO_MANY_KEYS" || result.httpCode == 409) {
            // Prefer the server's limit, then the known plan limit, then 10
            val maxKeys = result.maxKeys ?: _uiState.value.proxyMe?.limits?.maxKeys ?: 10
            _uiState.update {
                it.copy(
                    proxyError = appContext.getString(R.string.error_proxy_too_many_keys_format, maxKeys)
                )
            }
            return
        }
        val msg = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode).let { appContext.getString(it) }
        _uiState.update { it.copy(proxyError = msg) }
    }
    /**
     * Clear the shared static callbacks so they do not outlive this ViewModel.
     */
    override fun onCleared() {
        networkMonitor.unregister()
        if (ConnectionController.onExternalConnectSuccessCallback != null) {
            ConnectionController.onExternalConnectSuccessCallback = null
        }
        if (VpnTunnelManager.onExternalDisconnectCallback != null) {
            VpnTunnelManager.onExternalDisconnectCallback = null
        }
        if (VpnTunnelManager.onUnexpectedTunnelDropCallback != null) {
            VpnTunnelManager.onUnexpectedTunnelDropCallback = null
        }
        // Drop the WireGuard config from memory when the ViewModel goes away.
        inMemoryWireGuardConfig = null
        super.onCleared()
    }
}
