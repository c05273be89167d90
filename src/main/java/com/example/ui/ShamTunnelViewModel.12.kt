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

class ShamTunnelViewModel(
    application: Application,
    private val authRepository: AuthRepository = AuthRepository(application)
) : AndroidViewModel(application) {

    internal val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Each event is received once by a single collector. When the buffer is full, send suspends
     * instead of dropping the event.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /**
     * Submits a manual deposit for admin review: checks the amount and the
     * operation number, sends the request and reports the outcome as one-off
     * events. Only a successful submit refreshes the profile and the history.
     */
    fun submitManualDeposit() {
        // This snapshot is used for the whole submit, including inside the coroutine. Edits to the
        // amount, currency or operation number made after this call do not change the request.
        val state = _uiState.value
        // This blocks a second request while one is in flight. The flag is only set once the
        // coroutine below starts running.
        if (state.isSubmittingManualDeposit) return
        // Offline submits return silently, with no error state and no snackbar.
        if (!state.isOnline) return
        val trimmedInput = state.topUpAmountInput.trim()
        if (trimmedInput.isEmpty()) {
            _uiState.update {
                it.copy(
                    topUpValidationErrorResId = R.string.error_bad_amount,
                    topUpValidationLimitUsd = null,
                    operationNumberErrorResId = R.string.error_bad_amount
                )
            }
            // Channel.send can suspend, so every event is sent from a coroutine.
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(
                    messageResId = R.string.error_bad_amount,
                    onRetry = null
                ))
            }
            return
        }
        if (!validateCurrentTopUpInput(forManualDeposit = true)) {
            // This reads the current state, not the snapshot, so any error set by the check above
            // is shown. It falls back to the generic bad-amount string when none was set.
            val validationErrorResId = _uiState.value.topUpValidationErrorResId ?: R.string.error_bad_amount
            _uiState.update {
                it.copy(operationNumberErrorResId = validationErrorResId)
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(
                    messageResId = validationErrorResId,
                    onRetry = null
                ))
            }
            return
        }
        // Manual deposits require the operation number.
        val refText = state.operationNumber.trim()
        if (refText.isEmpty()) {
            _uiState.update {
                it.copy(
                operationNumberErrorResId = R.string.subscribe_verify_empty_error
            )
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(
                    messageResId = R.string.subscribe_verify_empty_error,
                    onRetry = null
                ))
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(
                isSubmittingManualDeposit = true,
                topUpStatusText = null,
                operationNumberErrorResId = null
            ) }
            // The amount is sent as the trimmed text the user typed, not as a parsed number.
            val result = authRepository.submitManualDeposit(
                amountUsd = trimmedInput,
                currency = state.topUpCurrency,
                reference = refText
            )
            when (result) {
                is ApiResult.Success -> {
                    // Clear the operation number so the form is ready for the
                    // next deposit attempt.
                    val refreshedMe = result.data.me
                    // A response without a profile keeps the current one instead of clearing it.
                    val profile = refreshedMe ?: _uiState.value.userProfile
                    _uiState.update {
                        it.copy(
                            operationNumber = "",
                            isSubmittingManualDeposit = false,
                            cachedSubscriptionStatus = null,
                            userProfile = profile,
                            lastSuccessfulSubscribeRefreshAt = System.currentTimeMillis(),
                            operationNumberLocked = false,
                            manualDepositSubmitted = true,
                            topUpStatusText = null,
                            operationNumberErrorResId = null
                        )
                    }
                    // The review notice is queued before the navigation event, so the collector
                    // gets them in that order.
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = R.string.manual_deposit_review_notice,
                        onRetry = null
                    ))
                    _events.send(ShamTunnelEvent.NavigateBackFromInvoice)
                    // Refresh the profile and the deposit history after a successful submit.
                    refreshMe()
                    loadHistory()
                    Unit
                }
                // Only the submitting flag is cleared here. No snackbar is sent for an expired
                // session.
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isSubmittingManualDeposit = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isSubmittingManualDeposit = false,
                            operationNumberErrorResId = R.string.error_no_internet
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = R.string.error_no_internet,
                        onRetry = RetryAction.SUBMIT_MANUAL_DEPOSIT
                    ))
                }
                is ApiResult.NeedsSubscription -> {
                    // Not expected for manual deposits; fall back to a generic
                    // server error so the user isn't stuck on a blank spinner.
                    _uiState.update {
                        it.copy(
                            isSubmittingManualDeposit = false,
                            operationNumberErrorResId = R.string.error_server
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = R.string.error_server,
                        onRetry = null
                    ))
                }
                is ApiResult.ServerError -> {
                    // Upgrade-required is checked before banned. Both exit without a snackbar or a
                    // field error.
                    if (result.isUpgradeRequired) {
                        _uiState.update { it.copy(isSubmittingManualDeposit = false) }
                        handleUpgradeRequiredState(result.updateUrl)
                        return@launch
                    }
                    if (result.isBanned) {
                        _uiState.update { it.copy(isSubmittingManualDeposit = false) }
                        handleBannedState()
                        return@launch
                    }
                    val mapped = AuthRepository.mapErrorCodeToStringRes(
                        errorCode = result.errorCode,
                        httpCode = result.httpCode
                    )
                    // Only a known 4xx response is final; anything else can be retried.
                    val isTransient = result.httpCode == null || result.httpCode >= 500
                    // Map min/max amount errors to the strings that take the USD limit; the
                    // limit falls back to 1.0 / 200.0 when the server sends none.
                    val newLimit: Double? = when (result.errorCode) {
                        "AMOUNT_TOO_SMALL" -> result.minUsd ?: 1.0
                        "AMOUNT_TOO_LARGE" -> result.maxUsd ?: 200.0
                        else -> null
                    }
                    // The limit is never null for these two codes, so they always use the strings
                    // that take a USD limit.
                    val newValidationStringRes: Int = if (result.errorCode == "AMOUNT_TOO_SMALL") {
                        if (newLimit != null) R.string.topup_validation_min_usd else mapped
                    } else if (result.errorCode == "AMOUNT_TOO_LARGE" && newLimit != null) {
                        R.string.topup_validation_max_usd
                    } else {
                        mapped
                    }
                    // BAD_AMOUNT uses the mapped string and keeps the previous limit, because
                    // newLimit is null for it.
                    val isAmountError = result.errorCode == "AMOUNT_TOO_SMALL" ||
                        result.errorCode == "AMOUNT_TOO_LARGE" ||
                        result.errorCode == "BAD_AMOUNT"
                    // Errors that are not about the amount leave the existing amount error and
                    // limit untouched. The mapped message always goes on the operation number
                    // field.
                    _uiState.update {
                        it.copy(
                            isSubmittingManualDeposit = false,
                            topUpValidationErrorResId = if (isAmountError) newValidationStringRes else it.topUpValidationErrorResId,
                            topUpValidationLimitUsd = newLimit ?: it.topUpValidationLimitUsd,
                            operationNumberErrorResId = mapped
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = mapped,
                        onRetry = if (isTransient) RetryAction.SUBMIT_MANUAL_DEPOSIT else null
                    ))
                    Unit
                }
            }
        }
    }

}
