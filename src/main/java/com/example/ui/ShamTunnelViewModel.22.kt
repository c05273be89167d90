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

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application
    private val authRepository = AuthRepository(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Buffered so one-shot events wait for a collector instead of being lost; send suspends only
     * when the buffer is full.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    fun combineProxyData() {
        if (_uiState.value.isOnline && !_uiState.value.isMutatingProxy) {
            viewModelScope.launch {
                // Mark the proxy action as in flight and clear the previous message.
                _uiState.update { it.copy(isMutatingProxy = true, uiMessage = null) }
                val result = authRepository.combineProxyData()
                when (result) {
                    is ApiResult.Success -> applyProxyMutationSuccess(result.data)

                    ApiResult.Unauthorized -> {
                        // The flag is cleared first so the proxy controls do not stay blocked once
                        // the session is handled.
                        _uiState.update { it.copy(isMutatingProxy = false) }
                        handleUnauthorizedSession()
                    }

                    ApiResult.NoInternet -> {
                        _uiState.update {
                            it.copy(
                                isMutatingProxy = false,
                                uiMessage = appContext.getString(R.string.error_no_internet)
                            )
                        }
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

    /** Buys [gb] GB of proxy data, clamped to 1..max_buy_gb (100 when the proxy info is not loaded). */
    fun buyProxyData(gb: Int) {
        // Calls made while offline or while another proxy change is running are dropped, not
        // queued.
        if (_uiState.value.isOnline && !_uiState.value.isMutatingProxy) {
            // This snapshot is taken before launching, so the pricing fallback below uses the
            // proxy info as it was when the purchase started.
            val currentProxyMe = _uiState.value.proxyMe
            // The floor of 1 keeps coerceIn below from throwing when maxBuyGb is 0 or negative,
            // since its maximum must not be below 1. With maxBuyGb 50, a request of 250 becomes 50
            // and a request of 0 becomes 1.
            val safeMax = (currentProxyMe?.maxBuyGb ?: 100).coerceAtLeast(1)
            val safeGb = gb.coerceIn(1, safeMax)
            viewModelScope.launch {
                // Mark the proxy action as in flight and clear the previous messages.
                _uiState.update { it.copy(isMutatingProxy = true, authErrorMessage = null, uiMessage = null) }
                val result = authRepository.buyProxyData(safeGb)

                when (result) {
                    is ApiResult.Success -> {
                        applyProxyMutationSuccess(result.data)

                        // History is reloaded only after a successful purchase, so the new entry
                        // appears.
                        loadHistory()
                    }

                    ApiResult.Unauthorized -> {
                        _uiState.update { it.copy(isMutatingProxy = false) }
                        handleUnauthorizedSession()
                    }

                    ApiResult.NoInternet -> {
                        _uiState.update {
                            it.copy(
                                isMutatingProxy = false,
                                uiMessage = appContext.getString(R.string.error_no_internet)
                            )
                        }
                    }

                    is ApiResult.NeedsSubscription -> {
                        val profileForPricing = result.details ?: _uiState.value.userProfile
                        // A proxy price of 0 or less is skipped in favour of the profile price;
                        // with neither, the price is 0.
                        val priceUsdPerGb =
                            currentProxyMe?.priceUsd?.takeIf { it > 0 }
                                ?: profileForPricing?.priceUsd
                                ?: 0

                        // The profile balance wins here, and it may be fresher when the error
                        // carries details.
                        val balanceCents =
                            profileForPricing?.balanceCents
                                ?: currentProxyMe?.balanceCents
                                ?: 0

                        val missing =
                            AuthRepository.calculateProxyMissingUsdFormatted(
                                requestedGb = safeGb,
                                priceUsdPerGb = priceUsdPerGb,
                                balanceCents = balanceCents,
                                maxBuyGb = safeMax
                            )

                        _uiState.update {
                            it.copy(
                                isMutatingProxy = false,
                                userProfile = profileForPricing ?: it.userProfile,
                                authErrorMessage = missing
                            )
                        }
                    }

                    is ApiResult.ServerError -> {
                        _uiState.update { it.copy(isMutatingProxy = false) }
                        handleProxyServerError(result)
                    }
                }
            }
        }
    }

}
