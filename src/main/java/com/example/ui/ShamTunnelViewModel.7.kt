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
    private val authRepository: AuthRepository

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Buffered, so one-shot events sent before the UI collects are queued rather than dropped.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /**
     * Create a top-up invoice for the entered amount.
     *
     * On success: navigate to invoice detail screen, unless the invoice is already activated
     * or is in manual review.
     * On error: show appropriate message.
     */
    fun createTopUpInvoice() {
        // Amount and currency are read from this snapshot, so edits made while the request runs do
        // not change what was sent.
        val currentState = _uiState.value
        // Prevents a second invoice while one is being created, and any request while offline.
        if (currentState.isCreatingInvoice || !currentState.isOnline) return

        val amountStr = currentState.topUpAmountInput.trim()
        if (amountStr.isEmpty()) {
            _uiState.update { it.copy(topUpValidationErrorResId = R.string.error_bad_amount, topUpValidationMinUsd = null) }
            viewModelScope.launch { _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_bad_amount)) }
            return
        }

        if (!validateCurrentTopUpInput(forManualDeposit = false)) {
            // The validator writes its error into the state; the generic message covers the case
            // where it set none.
            val error = _uiState.value.topUpValidationErrorResId ?: R.string.error_bad_amount
            viewModelScope.launch { _events.send(ShamTunnelEvent.ShowSnackbar(error)) }
            return
        }

        viewModelScope.launch {
            // Clears any leftover manual deposit selection before a new invoice replaces it.
            _uiState.update {
                it.copy(
                    isCreatingInvoice = true,
                    isManualDepositSubmitting = false,
                    manualDepositSelectedImageUri = null,
                    manualDepositSelectedFileName = "",
                    showManualDepositReview = false,
                    manualDepositValidationErrorResId = null,
                )
            }

            when (val result = authRepository.createTopUpInvoice(amountStr, currentState.topUpCurrency)) {
                is ApiResult.Success -> {
                    val invoice = result.data
                    // An invoice in review is not kept as the created invoice. The manual deposit
                    // review is shown instead, and any ongoing manual submission flag is left as
                    // it was.
                    val isReview = invoice.status.equals("review", ignoreCase = true)
                    _uiState.update {
                        it.copy(
                            isCreatingInvoice = false,
                            createdInvoice = if (isReview) null else invoice,
                            lastInvoicePollAt = System.currentTimeMillis(),
                            showManualDepositReview = isReview,
                            manualDepositSelectedFileName = "",
                            manualDepositSelectedImageUri = null,
                            isManualDepositSubmitting = if (isReview) it.isManualDepositSubmitting else false,
                            topUpProviderUnavailable = false,
                        )
                    }
                    if (isReview) {
                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.manual_deposit_review_notice))
                        // Refresh profile and history after a review submission
                        refreshMe()
                        loadHistory()
                    } else if (invoice.activated) {
                        handleInvoiceActivated(null)
                    } else {
                        // Navigate to invoice detail screen
                        _events.send(ShamTunnelEvent.NavigateToInvoice)
                    }
                }

                is ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isCreatingInvoice = false) }
                    handleUnauthorizedSession()
                }

                is ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isCreatingInvoice = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }

                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isCreatingInvoice = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invoice_create_failed, RetryAction.CREATE_INVOICE))
                }

                is ApiResult.ServerError -> {
                    // Upgrade-required is checked before banned. Both end here without a snackbar.
                    if (result.isUpgradeRequired) {
                        _uiState.update { it.copy(isCreatingInvoice = false) }
                        handleUpgradeRequiredState(result.updateUrl)
                        return@launch
                    }
                    if (result.isBanned) {
                        _uiState.update { it.copy(isCreatingInvoice = false) }
                        handleBannedState()
                        return@launch
                    }
                    // A 502 or 503 means the payment provider is unavailable: no snackbar is
                    // shown, the top-up errors are cleared, and the entered amount is re-checked
                    // against the manual deposit rules instead.
                    if (result.httpCode == 502 || result.httpCode == 503) {
                        _uiState.update {
                            it.copy(
                                isCreatingInvoice = false,
                                createdInvoice = null,
                                topUpValidationErrorResId = null,
                                topUpValidationMinUsd = null,
                                topUpProviderUnavailable = true,
                                manualDepositValidationErrorResId = null,
                            )
                        }
                        validateCurrentTopUpInput(forManualDeposit = true)
                        return@launch
                    }
                    val errorRes = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                    // A missing HTTP code or any 5xx offers a retry; a 4xx such as 400 does not.
                    val isRetryable = result.httpCode == null || result.httpCode!! >= 500
                    _uiState.update { state ->
                        val limit = when {
                            // The server's limit is preferred over the cached top-up info. The max
                            // limit for AMOUNT_TOO_LARGE is also stored in topUpValidationMinUsd.
                            // With no limit from either source, the generic mapped error is used.
                            result.errorCode == "AMOUNT_TOO_SMALL" -> result.minUsd ?: state.topUpInfo?.minUsd
                            result.errorCode == "AMOUNT_TOO_LARGE" -> result.maxUsd ?: state.topUpInfo?.maxUsd
                            else -> null
                        }
                        val validationError = when {
                            result.errorCode == "AMOUNT_TOO_SMALL" && limit != null -> R.string.topup_validation_min_usd
                            result.errorCode == "AMOUNT_TOO_LARGE" && limit != null -> R.string.topup_validation_max_usd
                            else -> errorRes
                        }
                        state.copy(isCreatingInvoice = false, topUpValidationErrorResId = validationError, topUpValidationMinUsd = limit)
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(errorRes, if (isRetryable) RetryAction.CREATE_INVOICE else null))
                }
            }
        }
    }
}
