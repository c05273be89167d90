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
    application: Application
) : AndroidViewModel(application) {

    private val authRepository = AuthRepository.getInstance(application.applicationContext)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    private val _events = Channel<ShamTunnelEvent>()

    fun loadTopUpInfo() {
        // Offline calls do nothing at all, so neither the history nor the top-up info is
        // requested.
        if (!_uiState.value.isOnline) return
        loadHistory()
        // History is reloaded on every online call. Only the top-up request is skipped while one
        // is already in flight.
        if (_uiState.value.isLoadingTopUpInfo) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingTopUpInfo = true) }
            when (val result = authRepository.getTopUpInfo()) {
                is ApiResult.Success -> {
                    val info = result.data
                    _uiState.update { state ->
                        val profile = info.me ?: state.userProfile
                        state.copy(
                            isLoadingTopUpInfo = false,
                            topUpInfo = info,
                            userProfile = profile,
                            lastUpdated = System.currentTimeMillis(),
                            // Prefill the amount with the suggested price only when the field is still blank
                            topUpAmountInput = if (state.topUpAmountInput.isBlank()) {
                                info.priceUsd.toString()
                            } else {
                                state.topUpAmountInput
                            }
                        )
                    }
                    // This runs after the state update so the error is checked against the new
                    // limits and any prefilled amount.
                    validateCurrentTopUpInput()
                }
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isLoadingTopUpInfo = false) }
                    handleUnauthorizedSession()
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isLoadingTopUpInfo = false) }
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isLoadingTopUpInfo = false) }
                    when {
                        result.isUpgradeRequired ->
                            handleUpgradeRequiredState(result.updateUrl)
                        result.isBanned -> handleBannedState()
                        else -> _events.send(
                            ShamTunnelEvent.ShowSnackbar(
                                AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode),
                                RetryAction.LOAD_TOPUP_INFO
                            )
                        )
                    }
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isLoadingTopUpInfo = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
            }
        }
    }

    fun onTopUpCurrencyChange(newCurrency: String) {
        // Any value other than "SYP" (case-insensitive) falls back to "USD".
        val cur = if (newCurrency.equals("SYP", ignoreCase = true)) "SYP" else "USD"
        _uiState.update { state ->
            val filtered = if (cur == "SYP") state.topUpAmountInput.filter { it.isDigit() } else state.topUpAmountInput
            state.copy(
                topUpCurrency = cur,
                topUpAmountInput = filtered,
                amountErrorRes = null,
                amountErrorArg = null
            )
        }
        validateCurrentTopUpInput()
    }

    fun onTopUpAmountChange(rawInput: String) {
        val sanitized = if (_uiState.value.topUpCurrency == "SYP") {
            // SYP amounts are whole digits only, capped at 15 characters.
            rawInput.filter { it.isDigit() }.take(15)
        } else {
            // Up to 9 integer digits and 2 decimals; ',' is accepted as the decimal separator
            val sb = StringBuilder()
            var sawDot = false
            var afterDot = 0
            for (c in rawInput) {
                when {
                    c.isDigit() -> {
                        if (sawDot) {
                            if (afterDot < 2) {
                                sb.append(c)
                                afterDot++
                            }
                        } else {
                            if (sb.length < 9) sb.append(c)
                        }
                    }
                    (c == '.' || c == ',') && !sawDot -> {
                        // A leading separator gets a zero, so ".5" becomes "0.5".
                        if (sb.isEmpty()) sb.append('0')
                        sb.append('.')
                        sawDot = true
                    }
                    else -> Unit
                }
            }
            sb.toString()
        }
        _uiState.update { it.copy(topUpAmountInput = sanitized, amountErrorRes = null, amountErrorArg = null) }
        validateCurrentTopUpInput()
    }

    /**
     * The default is read from the current state at each call.
     */
    private fun validateCurrentTopUpInput(
        forManualDeposit: Boolean = _uiState.value.showManualDepositForm
    ): Boolean {
        val state = _uiState.value
        val inputStr = state.topUpAmountInput.trim()
        // An empty field is invalid but shows no error, so a cleared field is not flagged.
        if (inputStr.isEmpty()) {
            _uiState.update { it.copy(amountErrorRes = null, amountErrorArg = null) }
            return false
        }
        val info = state.topUpInfo
        // The rate comes from the top-up info, then the profile, then a fixed default. It is
        // clamped to at least 1.
        val rate = (info?.rate ?: state.userProfile?.rate ?: 147).coerceAtLeast(1)
        val minUsd = if (forManualDeposit) 1.0 else (info?.minUsd ?: 1.0)
        // Manual deposits always use 1..200 USD. Otherwise the server maximum can raise the cap
        // but never lower it below 200.
        val maxUsd = if (forManualDeposit) 200.0 else (info?.maxUsd ?: 200.0).coerceAtLeast(200.0)

        val credited = AuthRepository.computeCreditedUsdDouble(inputStr, state.topUpCurrency, rate)

        // A null result means the input could not be converted.
        if (credited == null || credited <= 0.0) {
            _uiState.update {
                it.copy(
                    amountErrorRes = R.string.error_bad_amount,
                    amountErrorArg = null
                )
            }
            return false
        }
        // The 1e-9 tolerance keeps floating-point error from rejecting an amount that sits exactly
        // on a limit.
        if (credited + 1e-9 < minUsd) {
            _uiState.update {
                it.copy(
                    amountErrorRes = R.string.topup_validation_min_usd,
                    amountErrorArg = minUsd
                )
            }
            return false
        }
        if (maxUsd > 0.0 && credited - 1e-9 > maxUsd) {
            _uiState.update {
                it.copy(
                    amountErrorRes = R.string.topup_validation_max_usd,
                    amountErrorArg = maxUsd
                )
            }
            return false
        }

        _uiState.update { it.copy(amountErrorRes = null, amountErrorArg = null) }
        return true
    }

}
