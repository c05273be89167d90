package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.vpn.VpnTunnelStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ShamTunnelViewModel @Inject constructor(
    application: Application,
    private val authRepository: AuthRepository
) : AndroidViewModel(application) {

    private val _uiState = kotlinx.coroutines.flow.MutableStateFlow(ShamTunnelUiState())

    // Track whether user intends to be connected (for state recovery)
    @Volatile
    private var userWantsConnected = false

    @Volatile
    private var hasEstablishedHandshakeInSession = false

    /**
     * Each event reaches one collector once. send suspends only when the buffer is full.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    // Log out user because the token was rejected by the backend
    private suspend fun handleUnauthorizedSession() {
        // Intent flags are cleared before the teardown so the state-recovery path does not treat
        // this disconnect as a drop to recover from.
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false

        // The tunnel is torn down and its cached config dropped before the UI state is reset to
        // logged out.
        disconnectTunnelInternal(targetStatus = VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

        _uiState.update {
            it.copy(
                isAuthenticated = false,
                isVpnConnected = false,
                isVpnConnecting = false,
                token = null,
                isVpnFailed = false,
                vpnReconnectAttempts = 0,
                isVpnTransitioning = false,
                serverIp = null,
                currentIp = null,
                vpnConnectTimeoutExpired = false,
                vpnTransitionTargetState = null,
                isUserForcedFreshIp = false,
                isConfigExpiredWarning = false
            )
        }
        // Both events go into one buffered channel and are delivered in this order, so the message
        // is queued ahead of the navigation to login.
        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_session_expired))
        _events.send(ShamTunnelEvent.NavigateToLogin)
    }

    // Generate and persist PKCE verifier/challenge before launching browser
    fun preparePkceLoginUrl(): String {
        // Call this before the browser opens so the verifier is stored when the auth deep link
        // comes back.
        val challenge = authRepository.generateAndStorePkceChallenge()
        return com.example.data.AuthRepository.buildLoginUrl(challenge)
    }

    // Visual feedback when browser activity cannot be found or launched
    fun onBrowserUnavailable() {
        viewModelScope.launch {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_browser_unavailable))
        }
    }

    /**
     * Validates and exchanges an auth deep-link URI received from the system.
     */
    fun handleAuthDeepLinkUri(uri: android.net.Uri) {
        // Returns with no user feedback when the link fails validation.
        val (code, verifier) = authRepository.consumeValidDeepLink(uri) ?: return
        exchangeAuthCodeWithVerifier(code, verifier)
    }

    /**
     * Exchanges a raw auth code using the stored PKCE verifier.
     */
    fun handleAuthDeepLink(code: String) {
        if (!AuthRepository.isValidAuthCodeFormat(code)) {
            // Silently reject malformed deep-link tokens
            return
        }

        val storedVerifier = authRepository.getStoredVerifier()
        if (storedVerifier.isNullOrBlank()) {
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_missing_verifier))
            }
            return
        }
        // Clear stored verifier before exchanging the code
        authRepository.clearStoredVerifier()

        exchangeAuthCodeWithVerifier(code, storedVerifier)
    }

    // Exchange helper for authorization codes
    private fun exchangeAuthCodeWithVerifier(code: String, verifier: String) {
        viewModelScope.launch {
            // Every result branch below resets isLoading, so the spinner never outlives the
            // request.
            _uiState.update { it.copy(isLoading = true) }
            when (val tokenResponse = authRepository.exchangeCodeForToken(code, verifier)) {
                is ApiResult.Success -> {
                    // The flag is marked as soon as it is read, so showWelcomeDialog is true only
                    // after the first successful exchange.
                    val isFirstRun = !authRepository.hasShownWelcomeDialog()
                    if (isFirstRun) {
                        authRepository.markWelcomeDialogShown()
                    }
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isAuthenticated = true,
                            userProfile = tokenResponse.data,
                            tunnelSettings = authRepository.getTunnelSettings(),
                            showWelcomeDialog = isFirstRun,
                            isOffline = false,
                            lastSessionActivityMs = System.currentTimeMillis()
                        )
                    }

                    // Load regions and history now that the user is authenticated
                    loadRegions()
                    loadHistory()

                    // Home is requested only after the state already shows the user as
                    // authenticated.
                    _events.send(ShamTunnelEvent.NavigateToHome)
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isLoading = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isLoading = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invalid_auth_code))
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isLoading = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_required))
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isLoading = false) }
                    // Upgrade-required is checked before banned, so a response carrying both flags
                    // takes the upgrade path.
                    if (tokenResponse.isUpgradeRequired) {
                        handleUpgradeRequiredState(tokenResponse.updateUrl)
                    } else if (tokenResponse.isBanned) {
                        handleBannedState()
                    } else {
                        val messageResId = AuthRepository.mapErrorCodeToStringRes(
                            tokenResponse.errorCode, tokenResponse.httpCode
                        )
                        _events.send(ShamTunnelEvent.ShowSnackbar(messageResId))
                    }
                }
            }
        }
    }

    // Dismiss welcome dialog
    fun dismissFirstRunWelcomeDialog() {
        authRepository.markWelcomeDialogShown()
        _uiState.update { it.copy(showWelcomeDialog = false) }
    }

}
