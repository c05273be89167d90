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
    private val authRepository = AuthRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Buffered so events sent before the UI collects are queued, not dropped.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    fun verifyOperation() {
        val state = _uiState.value
        // Ignored while a verification is running or offline. No error is shown in either case.
        if (state.isVerifyingPayment || !state.isOnline) return

        val refId = state.operationNumber.trim()
        if (refId.isEmpty()) {
            _uiState.update {
                it.copy(
                    subscribeErrorMessage = R.string.subscribe_verify_empty_error,
                )
            }
            // send suspends, so it needs a coroutine even on this early-exit path.
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_verify_empty_error))
            }
            return
        }

        val invoice = state.currentInvoice ?: run {
            _uiState.update {
                it.copy(subscribeErrorMessage = R.string.error_invoice_not_found)
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invoice_not_found, RetryAction.CREATE_INVOICE))
            }
            return
        }

        // A blank invoice number is treated the same as having no invoice.
        if (invoice.invoiceNumber.isBlank()) {
            _uiState.update {
                it.copy(subscribeErrorMessage = R.string.error_invoice_not_found)
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invoice_not_found, RetryAction.CREATE_INVOICE))
            }
            return
        }

        // viewModelScope runs on the immediate main dispatcher, so on a main-thread call
        // isVerifyingPayment is set before this function returns, which blocks a second call
        // through the guard above.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isVerifyingPayment = true,
                    subscribeErrorMessage = null,
                )
            }

            when (val result = authRepository.verifySubscription(invoice.invoiceNumber, refId)) {
                is ApiResult.Success -> {
                    val verifiedInvoice = result.data.invoice
                    // A null profile from the server keeps the current one rather than clearing
                    // it.
                    val updatedProfile = result.data.me ?: _uiState.value.userProfile
                    val deposit = result.data.deposit
                    // Manual review wins over activation: a manual flag, or a "review" status on
                    // the deposit or the verified invoice (any case), skips the activation check
                    // entirely.
                    val isReviewState =
                        result.data.manual ||
                        deposit?.status.equals("review", ignoreCase = true) ||
                        verifiedInvoice.status.equals("review", ignoreCase = true)

                    if (!isReviewState) {
                        // Either the server's invoice or the local one marking purpose "plan" is
                        // enough.
                        val verifiedAsPlanInvoice = verifiedInvoice.purpose.equals("plan", ignoreCase = true) ||
                            invoice.purpose.equals("plan", ignoreCase = true)
                        // The verified invoice and sync timestamp are stored before the activation
                        // check, so they persist even when verification then fails.
                        _uiState.update {
                            it.copy(
                                isVerifyingPayment = false,
                                userProfile = updatedProfile,
                                currentInvoice = verifiedInvoice,
                                pendingInvoiceStateSyncAt = System.currentTimeMillis(),
                            )
                        }
                        // Success is also accepted when the invoice was a plan purchase and the
                        // returned or kept profile is "active", even if the invoice itself is not
                        // marked activated.
                        val canUseVerifiedPlanFallback = verifiedAsPlanInvoice &&
                            updatedProfile?.state.equals("active", ignoreCase = true)
                        if (!verifiedInvoice.activated && !canUseVerifiedPlanFallback) {
                            _uiState.update {
                                it.copy(subscribeErrorMessage = R.string.error_verify_failed)
                            }
                            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_verify_failed))
                            return@launch
                        }
                        handleInvoiceActivated(updatedProfile, verifiedAsPlanInvoice)
                        return@launch
                    }

                    // Deposit awaits manual review: clear the invoice and leave the invoice screen.
                    _uiState.update {
                        it.copy(
                            isVerifyingPayment = false,
                            userProfile = updatedProfile,
                            currentInvoice = null,
                            pendingInvoiceStateSyncAt = System.currentTimeMillis(),
                            subscribeErrorMessage = null,
                            pendingPurchaseSelection = "",
                            invoiceDialogVisible = false,
                            accountPendingSubscriptionFlow = true,
                        )
                    }
                    // Events go through one channel, so the snackbar is queued before the
                    // navigation.
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.manual_deposit_review_notice))
                    _events.send(ShamTunnelEvent.NavigateBackFromInvoice)
                    refreshMe()
                    loadHistory()
                }

                is ApiResult.NeedsSubscription -> {
                    // Treated as an ordinary verification failure, with no retry offered.
                    _uiState.update {
                        it.copy(
                            isVerifyingPayment = false,
                            subscribeErrorMessage = R.string.error_verify_failed,
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_verify_failed))
                }

                is ApiResult.ServerError -> {
                    // Upgrade-required is checked before banned, so it wins when both flags are
                    // set.
                    if (result.isUpgradeRequired) {
                        _uiState.update { it.copy(isVerifyingPayment = false) }
                        handleUpgradeRequiredState(result.updateUrl)
                        return@launch
                    }
                    if (result.isBanned) {
                        _uiState.update { it.copy(isVerifyingPayment = false) }
                        handleBannedState()
                        return@launch
                    }
                    val resolvedError = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                    // Retry is offered only for unknown or server-side (5xx) failures.
                    val shouldRetryPayment = result.httpCode == null || result.httpCode >= 500
                    _uiState.update {
                        it.copy(
                            isVerifyingPayment = false,
                            subscribeErrorMessage = resolvedError,
                        )
                    }
                    _events.send(
                        ShamTunnelEvent.ShowSnackbar(
                            resolvedError,
                            retryAction = if (shouldRetryPayment) RetryAction.VERIFY_PAYMENT else null,
                        ),
                    )
                }

                is ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isVerifyingPayment = false,
                            subscribeErrorMessage = R.string.error_no_internet,
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet, RetryAction.VERIFY_PAYMENT))
                }

                is ApiResult.Unauthorized -> {
                    // The spinner is cleared before session handling takes over.
                    _uiState.update { it.copy(isVerifyingPayment = false) }
                    handleUnauthorizedSession()
                }
            }
        }
    }

}
