package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Proxy create and update share one isMutatingProxy flag, so only one of them can run at a time.
 */
class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context = application.applicationContext
    private val authRepository: AuthRepository = AuthRepository(appContext)
    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    /**
     * A buffered channel lets one-shot events queue until the UI collects them. Each event reaches
     * only one collector.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /** Creates a proxy key with the trimmed name; blank names are ignored. */
    fun createProxyKey(name: String) {
        // Offline, or while another proxy mutation is still running, the call does nothing and
        // leaves state unchanged.
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) return

        viewModelScope.launch {
            // Setting the flag before the request blocks repeat calls. Clearing lastAction drops
            // the previous message.
            _uiState.update { it.copy(isMutatingProxy = true, lastAction = null) }
            when (val result = authRepository.createProxyKey(trimmedName)) {
                is ApiResult.Success -> {
                    val created = result.data
                    // Fields absent from the response keep their current values. The new timestamp
                    // in proxyRefreshTick makes each success a distinct state.
                    _uiState.update {
                        it.copy(
                            isMutatingProxy = false,
                            userProfile = created.me ?: it.userProfile,
                            proxyMe = created.proxyMe ?: it.proxyMe,
                            lastProxyCreateResult = created,
                            proxyRefreshTick = System.currentTimeMillis(),
                        )
                    }
                    // The merged response is shown at once, then proxy data is fetched again.
                    loadProxyMe()
                }

                // Every branch clears isMutatingProxy before any follow-up, so later mutations are
                // not blocked.
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleUnauthorizedSession()
                }

                ApiResult.NoInternet -> _uiState.update {
                    it.copy(
                        isMutatingProxy = false,
                        lastAction = appContext.getString(R.string.error_no_internet),
                    )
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

    /**
     * Unlike create, name is passed through without trimming or a blank check.
     */
    fun updateProxyKey(id: String, name: String, region: String, maxConc: Int, whitelist: List<String>) {
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return

        viewModelScope.launch {
            _uiState.update { it.copy(isMutatingProxy = true, lastAction = null) }
            when (val result = authRepository.updateProxyKey(id, name, region, maxConc, whitelist)) {
                is ApiResult.Success -> applyProxyMutationSuccess(result.data)

                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleUnauthorizedSession()
                }

                ApiResult.NoInternet -> _uiState.update {
                    it.copy(
                        isMutatingProxy = false,
                        lastAction = appContext.getString(R.string.error_no_internet),
                    )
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
