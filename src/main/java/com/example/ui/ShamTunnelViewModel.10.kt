package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ApiResult
import com.example.data.AuthRepository
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(
    application: Application,
    private val authRepository: AuthRepository
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    private val _events = Channel<ShamTunnelEvent>()

    // Checks the status of the invoice being shown and updates the state from the server's answer.
    fun pollSubscriptionStatusIfNeeded() {
        val state = _uiState.value
        if (!state.isOnline) return
        val currentInvoice = state.currentInvoice ?: return
        if (state.isCreatingInvoice || state.isSubscriptionActivatedSuccess) return

        // Locale.ROOT keeps the comparison stable under locales with different case rules.
        val status = currentInvoice.status.lowercase(Locale.ROOT)
        // A review invoice is dropped locally, with no server call.
        if (status == "review") {
            _uiState.update { it.copy(currentInvoice = null) }
            return
        }
        // Expired and cancelled invoices are left as they are and are not polled.
        if (status == "expired" || status == "cancelled") return

        // An invoice past its expiry time is not polled any more.
        val expiresAtMillis = AuthRepository.parseIsoTimestampMillis(currentInvoice.expiresAt)
        // When no expiry can be read, polling goes on.
        if (expiresAtMillis != null && expiresAtMillis <= state.nowMillis) return

        viewModelScope.launch {
            when (val result = authRepository.getSubscriptionStatus(currentInvoice.invoiceNumber)) {
                is ApiResult.Success -> {
                    val data = result.data
                    val invoice = data.invoice
                    // The cached profile is kept when the response has none.
                    val profile = data.me ?: _uiState.value.userProfile
                    // A null deposit status compares as not equal to "review", so a missing
                    // deposit never marks review.
                    val underReview = data.manual ||
                        data.deposit?.status.equals("review", ignoreCase = true) ||
                        invoice.status.equals("review", ignoreCase = true)

                    if (underReview) {
                        _uiState.update {
                            it.copy(
                                userProfile = profile,
                                nowMillis = System.currentTimeMillis(),
                                currentInvoice = null,
                                activeWebInvoiceNumber = null,
                                paymentCopyFeedbackText = "",
                                isRedirectingToWeb = false,
                                showManualReviewNotice = true
                            )
                        }
                        // Channel() is a rendezvous channel, so send suspends until the event is
                        // collected; refreshMe and loadHistory run only after that.
                        _events.send(ShamTunnelEvent.NavigateBackFromInvoice)
                        refreshMe()
                        loadHistory()
                        return@launch
                    }

                    // Either the server's or the shown invoice's purpose is enough to treat it as
                    // a plan.
                    val isPlanInvoice = invoice.purpose.equals("plan", ignoreCase = true) ||
                        currentInvoice.purpose.equals("plan", ignoreCase = true)
                    _uiState.update {
                        it.copy(
                            userProfile = profile,
                            nowMillis = System.currentTimeMillis(),
                            currentInvoice = invoice
                        )
                    }
                    // A plan invoice counts as activated once the profile is active, even before
                    // the invoice says so.
                    if (invoice.activated ||
                        (isPlanInvoice && profile?.state.equals("active", ignoreCase = true))
                    ) {
                        handleInvoiceActivated(profile, isPlanInvoice)
                    }
                }
                ApiResult.Unauthorized -> handleUnauthorizedSession()
                is ApiResult.ServerError -> {
                    if (result.isUpgradeRequired) {
                        handleUpgradeRequiredState(result.updateUrl)
                    } else if (result.isBanned) {
                        handleBannedState()
                    }
                }
                else -> Unit
            }
        }
    }
}
