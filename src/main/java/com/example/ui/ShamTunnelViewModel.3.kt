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
    private val authRepository = AuthRepository(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Sends suspend once the buffer is full, not drop events.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /**
     * Dispatches the correct retry method based on the last failed action recorded.
     */
    fun retryLastFailedAction(action: RetryAction) {
        when (action) {
            RetryAction.REFRESH_ME -> {
                refreshMe()
            }

            RetryAction.CONNECT_VPN -> {
                // Passing true asks for a connect, not a toggle off.
                toggleConnection(true)
            }

            RetryAction.LOAD_TOPUP_INFO -> {
                loadTopUpInfo()
            }

            RetryAction.CREATE_INVOICE -> {
                createTopUpInvoice()
            }

            RetryAction.VERIFY_PAYMENT -> {
                verifyOperation()
            }

            RetryAction.SUBMIT_MANUAL_DEPOSIT -> {
                submitManualDeposit()
            }

            RetryAction.BUY_SUBSCRIPTION -> {
                confirmBuySubscription()
            }

            RetryAction.LOAD_HISTORY -> {
                loadHistory()
            }
        }
    }

    /**
     * Form-state updater
     */
    fun onSelectBuyGb(gb: Int) {
        val maxGb = _uiState.value.userProfile?.maxBuyGb ?: 100
        // The upper bound is itself forced into 1..100, so a missing profile, a max of 0 or a max
        // above 100 still gives a valid range. For example, gb = 150 with maxBuyGb = 40 gives 40,
        // and any gb with maxBuyGb = 0 gives 1.
        val clamped = gb.coerceIn(1, maxGb.coerceIn(1, 100))
        _uiState.update { it.copy(buyGbAmount = clamped, buyError = null) }
    }

    /**
     * Operations / Logging wrapper
     */
    fun refreshConnectionLogs() {
        _uiState.update { it.copy(connectionLogs = authRepository.getConnectionLogs()) }
    }

    fun clearConnectionLogs() {
        authRepository.clearConnectionLogs()
        _uiState.update { it.copy(connectionLogs = emptyList()) }
    }

    /**
     * Loads the pack, top-up and daily usage history.
     */
    fun loadHistory() {
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return
        // Idempotency check to avoid double invocation in parallel
        if (_uiState.value.isLoadingHistory) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingHistory = true) }
            try {
                when (val result = authRepository.getHistory()) {
                    is ApiResult.Success -> {
                        val data = result.data
                        _uiState.update { state ->
                            state.copy(
                                isLoadingHistory = false,
                                historyPacks = data.packs,
                                historyTopups = data.topups,
                                historyDaily = data.daily,
                                userProfile = data.me ?: state.userProfile,
                                lastHistoryRefreshTimestamp = System.currentTimeMillis()
                            )
                        }
                    }
                    ApiResult.Unauthorized -> {
                        _uiState.update { it.copy(isLoadingHistory = false) }
                        handleUnauthorizedSession()
                    }
                    ApiResult.NoInternet -> {
                        _uiState.update { it.copy(isLoadingHistory = false) }
                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                    }
                    is ApiResult.NeedsSubscription -> {
                        // No snackbar is shown on this path. Only the profile is refreshed, and
                        // only when details are present.
                        _uiState.update { it.copy(isLoadingHistory = false, userProfile = result.details ?: it.userProfile) }
                    }
                    is ApiResult.ServerError -> {
                        _uiState.update { it.copy(isLoadingHistory = false) }
                        // Upgrade is checked before ban, so a response carrying both flags takes
                        // the upgrade path. A retry is offered only for the remaining server
                        // errors.
                        if (result.isUpgradeRequired) {
                            handleUpgradeRequiredState(result.updateUrl)
                        } else if (result.isBanned) {
                            handleBannedState()
                        } else {
                            val resId = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                            _events.send(
                                ShamTunnelEvent.ShowSnackbar(
                                    messageResId = resId,
                                    retryAction = RetryAction.LOAD_HISTORY
                                )
                            )
                        }
                    }
                }
            } catch (_: Throwable) {
                // Any failure still clears the loading flag, so later calls are not blocked by the
                // guard above. No message is shown.
                _uiState.update { it.copy(isLoadingHistory = false) }
            }
        }
    }

}
