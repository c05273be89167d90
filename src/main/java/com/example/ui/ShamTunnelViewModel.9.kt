package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.vpn.ShamTunnelTileService
import com.example.vpn.ShamTunnelWidgets
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private lateinit var authRepository: AuthRepository

    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    /**
     * A conflated channel keeps only the newest undelivered event, so an earlier snackbar can be
     * replaced before it is collected.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.CONFLATED)

    fun confirmBuySubscription() {
        val current = _uiState.value
        // Ignores taps while a purchase is in flight or offline, so at most one buy request runs
        // at a time.
        if (current.isBuyingSubscription || !current.isOnline) return

        viewModelScope.launch {
            // The dialog and any earlier top-up amount are cleared before the request, so a stale
            // amount is not shown while buying.
            _uiState.update {
                it.copy(
                    showBuySubscriptionDialog = false,
                    isBuyingSubscription = true,
                    topUpAmountUsd = null
                )
            }
            when (val result = authRepository.buySubscription()) {
                is ApiResult.Success -> {
                    val updatedProfile = result.data
                    _uiState.update { state ->
                        state.copy(
                            isBuyingSubscription = false,
                            userProfile = updatedProfile,
                            topUpAmountUsd = null,
                            tunnelProps = authRepository.getTunnelSettings(),
                            shouldShowTunnelPicker = true,
                            lastRefreshSuccessfulAt = System.currentTimeMillis()
                        )
                    }
                    ShamTunnelTileService.requestTileUpdate(appContext)
                    ShamTunnelWidgets.updateAllWidgets(appContext)
                    refreshMe()
                    loadHistory()
                    _events.send(
                        ShamTunnelEvent.ShowSnackbar(R.string.subscription_buy_pack_success_snackbar)
                    )
                }
                is ApiResult.NeedsSubscription -> {
                    // Without details from the server, the profile already in state is used.
                    val profile = result.details ?: _uiState.value.userProfile
                    // Price falls back to 4 when no profile is known and is never below 1; a price
                    // of 0 becomes 1.
                    val priceUsd = (profile?.priceUsd ?: 4).coerceAtLeast(1)
                    val balance = profile?.balanceCents ?: 0
                    // An empty result falls back to the full price, e.g. 4 becomes "4.00".
                    val missingUsd = AuthRepository.calculateMissingUsdFormatted(1, priceUsd, balance)
                        .ifEmpty { String.format(Locale.US, "%.2f", priceUsd.toDouble()) }

                    _uiState.update { state ->
                        state.copy(
                            isBuyingSubscription = false,
                            userProfile = profile,
                            lastRefreshSuccessfulAt = System.currentTimeMillis(),
                            topUpAmountUsd = missingUsd
                        )
                    }
                    val errorTextResId = AuthRepository.mapErrorCodeToStringRes(result.errorCode, 402)
                    _events.send(ShamTunnelEvent.ShowSnackbar(errorTextResId))
                }
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isBuyingSubscription = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isBuyingSubscription = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
                is ApiResult.ServerError -> {
                    // Every failure branch clears the busy flag so a new purchase can be started.
                    _uiState.update { it.copy(isBuyingSubscription = false) }
                    when {
                        result.isUpgradeRequired -> handleUpgradeRequiredState(result.updateUrl)
                        result.isBanned -> handleBannedState()
                        else -> {
                            val errorTextResId = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                            // Retry is offered unless the server reported a client error (HTTP < 500)
                            val isServerFailure = (result.httpCode ?: 500) >= 500
                            // A missing HTTP code counts as 500, so retry is still offered.
                            val action = if (isServerFailure) RetryAction.BUY_SUBSCRIPTION else null
                            _events.send(ShamTunnelEvent.ShowSnackbar(errorTextResId, action))
                        }
                    }
                }
            }
        }
    }

}
