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

// Key rotation and key revocation actions: each runs a repository call in the view model
// scope and updates the UI state from its result.
class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context = application
    private val authRepository = AuthRepository(ShamTunnelApiService(application.applicationContext))

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Buffered so one-off navigation events wait for a collector instead of being dropped, and
     * each is received by one collector only.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    fun rotateProxyKey(id: String, name: String) {
        // Returns without effect when offline or while a rotate or revoke is running; both share
        // this flag, so they exclude each other.
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return
        viewModelScope.launch {
            // Marks the mutation busy and drops any earlier error before the repository call.
            _uiState.update {
                it.copy(
                    isMutatingProxy = true,
                    errorMessage = null
                )
            }
            when (val result = authRepository.rotateProxyKey(id, name)) {
                is ApiResult.Success -> {
                    val data = result.data
                    // Fields missing from the response keep their previous values, and the whole
                    // response is kept as the newly minted key.
                    _uiState.update { state: ShamTunnelUiState ->
                        state.copy(
                            isMutatingProxy = false,
                            userProfile = data.me ?: state.userProfile,
                            proxyMe = data.proxyMe ?: state.proxyMe,
                            newlyMintedKey = data,
                            revealedKeyStorageUpdatedAtMillis = System.currentTimeMillis()
                        )
                    }
                    // Refreshes proxy state after the rotation has been applied locally.
                    loadProxyMe()
                }
                ApiResult.Unauthorized -> {
                    // Every failure branch clears the busy flag before its follow-up, or later
                    // rotate and revoke calls would be ignored.
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isMutatingProxy = false,
                            errorMessage = appContext.getString(R.string.error_no_internet)
                        )
                    }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    // Waits only if the channel buffer is full.
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleProxyServerError(result)
                }
            }
        }
    }

    fun revokeProxyKey(id: String) {
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isMutatingProxy = true,
                    errorMessage = null
                )
            }
            when (val result = authRepository.revokeProxyKey(id)) {
                is ApiResult.Success -> {
                    applyProxyMutationSuccess(result.data)
                }
                ApiResult.Unauthorized -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isMutatingProxy = false,
                            errorMessage = appContext.getString(R.string.error_no_internet)
                        )
                    }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleProxyServerError(result)
                }
            }
        }
    }

}
