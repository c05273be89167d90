package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val authRepository = AuthRepository(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    fun loadProxyMe() {
        // Without a stored token or a connection, no request is made and the state is left
        // unchanged.
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingProxyMe = true, proxyError = null) }
            when (val result = authRepository.getProxyMe()) {
                is ApiResult.Success -> {
                    val data = result.data
                    // coerceIn throws when the upper bound is below 1, so a maxBuyGb of 0 or less
                    // is raised to 1. For example, a maxBuyGb of 0 limits the selection to exactly
                    // 1 GB.
                    val maxGb = data.maxBuyGb.coerceAtLeast(1)
                    // Keeps the previous profile when the response has no me. Re-clamps the
                    // current selection to the new limit, so a selected 50 with a maxGb of 20
                    // becomes 20.
                    _uiState.update { state ->
                        state.copy(
                            userProfile = data.me ?: state.userProfile,
                            proxyMeLoadedAtMs = System.currentTimeMillis(),
                            proxyMe = data,
                            isLoadingProxyMe = false,
                            proxySelectedBuyGb = state.proxySelectedBuyGb.coerceIn(1, maxGb)
                        )
                    }
                }
                ApiResult.Unauthorized -> {
                    // Clears the loading flag before session handling so the spinner does not stay
                    // on.
                    _uiState.update { it.copy(isLoadingProxyMe = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isLoadingProxyMe = false, proxyError = appContext.getString(R.string.error_no_internet)) }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isLoadingProxyMe = false) }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isLoadingProxyMe = false) }
                    handleProxyServerError(result)
                }
            }
        }
    }

    /**
     * Selects how many GB to buy, clamped to 1..maxBuyGb from proxy-me
     * (100 while proxy-me is not loaded yet).
     */
    fun onSelectProxyBuyGb(gb: Int) {
        val max = _uiState.value.proxyMe?.maxBuyGb ?: 100
        // Floors the limit at 1 so the range is never empty.
        val clamped = gb.coerceIn(1, max.coerceAtLeast(1))
        // A new selection clears any earlier proxy message or error.
        _uiState.update { it.copy(proxySelectedBuyGb = clamped, proxyMessage = null, proxyError = null) }
    }

    /**
     * Splits [proxyGb] of data through the backend; only one proxy mutation
     * runs at a time.
     */
    fun splitProxyData(proxyGb: Double) {
        if (!_uiState.value.isOnline) return
        // Drops the call while another proxy mutation is running. Every failure branch below
        // clears isMutatingProxy so later calls are accepted again.
        if (_uiState.value.isMutatingProxy) return

        viewModelScope.launch {
            _uiState.update { it.copy(isMutatingProxy = true, proxyError = null) }
            when (val result = authRepository.splitProxyData(proxyGb)) {
                is ApiResult.Success -> applyProxyMutationSuccess(result.data)
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isMutatingProxy = false, proxyError = appContext.getString(R.string.error_no_internet)) }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleProxyServerError(result)
                }
            }
        }
    }

}
