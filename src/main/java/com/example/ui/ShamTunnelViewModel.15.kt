package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.AuthRepository
import com.example.data.ApiResult
import com.example.data.ExitMode
import com.example.data.TunnelMode
import com.example.data.UserProfile
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the connect/disconnect toggle: decides whether to reuse the in-memory WireGuard config or
 * fetch a new one, and maps each fetch result to tunnel status, UI state and one-shot events.
 */
class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _uiState: MutableStateFlow<ShamTunnelUiState>
    private lateinit var _events: Channel<ShamTunnelEvent>

    private lateinit var authRepository: AuthRepository
    private lateinit var appContext: Context

    @Volatile
    private var userWantsConnected: Boolean = false

    @Volatile
    private var inMemoryWireGuardConfig: String? = null

    @Volatile
    private var inMemoryConfigMode: TunnelMode? = null

    @Volatile
    private var failedConnectRetriesSinceFetch: Int = 0

    @Volatile
    private var hasEstablishedHandshakeInSession: Boolean = false

    fun toggleConnection(isRetryAttempt: Boolean = false, forceNewIp: Boolean = false) {
        val currentState = _uiState.value
        // Taps are ignored while a fetch or connect is in flight, so a second tap cannot start a
        // parallel fetch or interrupt the connect.
        if (currentState.isFetchingVpnConfig ||
            currentState.tunnelStatus == VpnTunnelStatus.CONNECTING ||
            currentState.tunnelStatus == VpnTunnelStatus.RECONNECTING
        ) return

        // Either flag counts as connected, so a disconnect still works if the two disagree.
        val isConnected = currentState.isConnected || currentState.tunnelStatus == VpnTunnelStatus.CONNECTED

        if (isConnected) {
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            authRepository.recordConnectionEvent("disconnected", "user_disconnect")
            viewModelScope.launch {
                disconnectTunnelInternal(targetStatus = VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
            }
            return
        }

        // The online check comes after the disconnect branch, so the user can always disconnect
        // while offline.
        if (!currentState.isOnline) return

        // Expired or exhausted accounts go to the subscription screen without a config request.
        if (currentState.userProfile?.state == "expired" || currentState.userProfile?.state == "data_exhausted") {
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }

        viewModelScope.launch {
            val effectiveMode = authRepository.getEffectiveTunnelMode(_uiState.value.userProfile?.premium)
            // This check runs before any status change, so an empty app list leaves the tunnel
            // untouched.
            if (effectiveMode == TunnelMode.SELECTED_APPS && _uiState.value.tunnelSettings.selectedPackages.isEmpty()) {
                authRepository.recordConnectionEvent("failed", "no_selected_apps")
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_selected_apps))
                return@launch
            }

            userWantsConnected = true
            hasEstablishedHandshakeInSession = false
            VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTING, appContext)

            // The cached config is only usable when it was fetched for the same tunnel mode
            val cachedConfigForMode = if (inMemoryConfigMode == effectiveMode) inMemoryWireGuardConfig else null

            // NORMAL exit mode always fetches a fresh config. Only other exit modes can reuse the
            // cache, and only when no new IP is wanted and the retry policy allows it.
            val needsFetch = forceNewIp ||
                authRepository.exitMode == ExitMode.NORMAL ||
                authRepository.isPendingNewIp() ||
                VpnTunnelManager.shouldRefetchVpnConfigOnRetry(
                    hasCachedConfig = !cachedConfigForMode.isNullOrBlank(),
                    failedConnectRetriesSinceFetch = failedConnectRetriesSinceFetch
                )

            if (!needsFetch && !cachedConfigForMode.isNullOrBlank()) {
                // Cache reuse is logged only on retries, not on a first connect.
                if (isRetryAttempt || failedConnectRetriesSinceFetch > 0) {
                    authRepository.recordConnectionEvent("retry", "reuse_cached_config")
                }
                _uiState.update {
                    it.copy(
                        isConnecting = true,
                        isFetchingVpnConfig = false,
                        tunnelStatus = VpnTunnelStatus.CONNECTING
                    )
                }
                requestConsentOrStartTunnel()
                return@launch
            }

            _uiState.update { it.copy(isFetchingVpnConfig = true, tunnelStatus = VpnTunnelStatus.CONNECTING) }

            // Only true is passed on; otherwise the value is null and getVpnConfig decides.
            val forceNewIpOverride = if (forceNewIp) true else null

            when (val result = authRepository.getVpnConfig(
                tunnelMode = effectiveMode,
                forceNewIp = forceNewIpOverride,
            )) {
                is ApiResult.Success -> {
                    val response = result.data
                    // The cache is keyed by mode. The retry count restarts at zero for the new
                    // config, and the shared copy keeps ConnectionController in step.
                    inMemoryWireGuardConfig = response.config
                    inMemoryConfigMode = effectiveMode
                    failedConnectRetriesSinceFetch = 0
                    ConnectionController.updateSharedConfigCache(response.config, effectiveMode)

                    _uiState.update {
                        // Without a profile, a placeholder with an empty id is built from the
                        // response. A missing accessUntil keeps the previous value.
                        it.copy(
                            userProfile = it.userProfile?.copy(
                                state = response.state,
                                accessUntil = response.accessUntil ?: it.userProfile?.accessUntil
                            ) ?: UserProfile(
                                id = "",
                                state = response.state,
                                accessUntil = response.accessUntil
                            ),
                            tunnelStatus = VpnTunnelStatus.CONNECTING,
                            isFetchingVpnConfig = false,
                            isConnecting = true,
                            sessionValidAtMillis = System.currentTimeMillis(),
                            tunnelSettings = authRepository.getTunnelSettings()
                        )
                    }
                    requestConsentOrStartTunnel()
                }
                ApiResult.Unauthorized -> {
                    // A 401 drops the cached config so a later session cannot reuse it.
                    inMemoryWireGuardConfig = null
                    inMemoryConfigMode = null
                    ConnectionController.updateSharedConfigCache(null, null)
                    authRepository.recordConnectionEvent("failed", "http_401")
                    handleUnauthorizedSession()
                }
                is ApiResult.ServerError -> {
                    userWantsConnected = false
                    if (result.isUpgradeRequired) {
                        authRepository.recordConnectionEvent("failed", "http_426_upgrade_required")
                        handleUpgradeRequiredState(result.updateUrl)
                    } else if (result.isBanned) {
                        authRepository.recordConnectionEvent("failed", "http_403_banned")
                        handleBannedState()
                    } else {
                        // Only plain server errors count toward shouldRefetchVpnConfigOnRetry.
                        // Upgrade-required and banned return before this point.
                        failedConnectRetriesSinceFetch++

                        val isPremiumRequired = result.errorCode == "PREMIUM_REQUIRED" || result.httpCode == 403

                        // The cached config was issued under premium, so it is dropped and the
                        // settings are reset.
                        if (isPremiumRequired) {
                            inMemoryWireGuardConfig = null
                            inMemoryConfigMode = null
                            ConnectionController.updateSharedConfigCache(null, null)
                            authRepository.enforcePremiumSettings(onlyNewIp = false)
                        }

                        // With no error code, the tag comes from the HTTP code: 500 gives
                        // "http_500", and a missing code gives "http_0".
                        val errorTag = result.errorCode ?: "http_${result.httpCode ?: 0}"
                        authRepository.recordConnectionEvent("failed", errorTag)
                        // Premium-required ends in DISCONNECTED with no retry action, since
                        // retrying cannot succeed.
                        val newStatus = if (isPremiumRequired) VpnTunnelStatus.DISCONNECTED else VpnTunnelStatus.FAILED
                        VpnTunnelManager.setStatus(newStatus, appContext)

                        _uiState.update {
                            it.copy(
                                isFetchingVpnConfig = false,
                                isConnected = false,
                                tunnelStatus = newStatus,
                                tunnelSettings = authRepository.getTunnelSettings(),
                                showPremiumRequiredDialog = isPremiumRequired || it.showPremiumRequiredDialog
                            )
                        }
                        _events.send(
                            ShamTunnelEvent.ShowSnackbar(
                                AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode),
                                retryAction = if (!isPremiumRequired) RetryAction.CONNECT_VPN else null
                            )
                        )
                    }
                }
                is ApiResult.NeedsSubscription -> {
                    userWantsConnected = false
                    // A 402 drops the cache and prefers the profile details from the response.
                    inMemoryWireGuardConfig = null
                    inMemoryConfigMode = null
                    ConnectionController.updateSharedConfigCache(null, null)
                    authRepository.recordConnectionEvent("failed", "http_402")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
                    _uiState.update {
                        it.copy(
                            isFetchingVpnConfig = false,
                            isConnected = false,
                            isConnecting = false,
                            tunnelStatus = VpnTunnelStatus.DISCONNECTED,
                            sessionValidAtMillis = System.currentTimeMillis(),
                            userProfile = result.details ?: it.userProfile
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_required))
                    // Events are sent in order, so the snackbar is queued before the navigation.
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                ApiResult.NoInternet -> {
                    userWantsConnected = false
                    // No internet counts as a failed attempt but keeps the cache for the next
                    // retry.
                    failedConnectRetriesSinceFetch++
                    authRepository.recordConnectionEvent("failed", "no_internet")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.FAILED, appContext)
                    _uiState.update { it.copy(isFetchingVpnConfig = false, isConnected = false, tunnelStatus = VpnTunnelStatus.FAILED) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
            }
        }
    }

}
