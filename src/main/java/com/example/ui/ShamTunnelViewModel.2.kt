package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.TunnelMode
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    private val authRepository = AuthRepository(application)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    /**
     * A buffered channel lets send proceed without a waiting collector until the buffer fills.
     * Each event is received by one collector.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /** In-memory copy of last fetched WireGuard config. */
    @Volatile
    private var inMemoryWireGuardConfig: String? = null

    /** Mode associated with [inMemoryWireGuardConfig] — must match [AuthRepository.getEffectiveTunnelMode] before reuse. */
    @Volatile
    private var inMemoryConfigMode: TunnelMode? = null

    /** Failed connect attempts since the last successful config fetch; reset after success. */
    @Volatile
    private var failedConnectRetriesSinceFetch: Int = 0

    /** True only after at least one fresh handshake was observed in the current tunnel session. */
    @Volatile
    private var hasEstablishedHandshakeInSession: Boolean = false

    private var handshakeWatchdogJob: Job? = null

    /** Wall-clock millis when [VpnTunnelStatus.CONNECTED] was set. */
    @Volatile
    private var connectedSinceWallMillis: Long = 0L

    private var connectedHandshakeMonitorJob: Job? = null
    private var connectedMeMonitorJob: Job? = null
    private var connectedExitNetworkMonitorJob: Job? = null
    private var reconnectJob: Job? = null

    /** Tracks whether the user explicitly wants the tunnel up (drives automatic reconnect). */
    @Volatile
    private var userWantsConnected: Boolean = false

    fun onUnexpectedTunnelDrop(reason: String) {
        // Reconnect only after a handshake was seen in this session and the user still wants the
        // tunnel up; any other drop is ignored here.
        if (!userWantsConnected || !hasEstablishedHandshakeInSession) return
        val settings = _uiState.value.tunnelSettings
        // With auto-reconnect off, a drop ends the session. Intent is cleared and the config cache
        // is dropped.
        if (!settings.autoReconnectOnNetworkChange) {
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            authRepository.recordConnectionEvent("disconnected", reason)
            viewModelScope.launch { disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true) }
            return
        }
        // A running reconnect loop absorbs further drops, so a burst of drop callbacks never
        // starts a second loop.
        if (reconnectJob?.isActive == true) return
        // The watchdog and connected monitors stop while the tunnel restarts; they start again
        // only after a reconnect handshake succeeds.
        handshakeWatchdogJob?.cancel()
        connectedHandshakeMonitorJob?.cancel()
        connectedMeMonitorJob?.cancel()
        connectedExitNetworkMonitorJob?.cancel()
        reconnectJob = viewModelScope.launch {
            val maxRetries = 3
            // Indexed by attempt - 1, so this list needs at least maxRetries entries. The delays
            // before the three attempts add up to 10.5 s, on top of up to about 40 s of handshake
            // wait per started attempt.
            val delaysMs = listOf(1_500L, 3_000L, 6_000L)
            VpnTunnelManager.setStatus(VpnTunnelStatus.RECONNECTING, appContext)
            // reconnectAttempt is set to 1 before the first delay so the UI shows RECONNECTING
            // straight away.
            _uiState.update {
                it.copy(
                    connectionStatus = VpnTunnelStatus.RECONNECTING,
                    reconnectAttempt = 1,
                    isConnected = false,
                    connectionError = null
                )
            }
            for (attempt in 1..maxRetries) {
                if (!userWantsConnected) return@launch
                authRepository.recordConnectionEvent("retry", "${reason}_attempt_$attempt")
                _uiState.update { it.copy(reconnectAttempt = attempt, connectionStatus = VpnTunnelStatus.RECONNECTING) }
                delay(delaysMs[attempt - 1])
                // Checked again after the delay because the user may disconnect while this
                // coroutine is suspended.
                if (!userWantsConnected) return@launch
                val authUser = _uiState.value.userProfile
                val mode = authRepository.getEffectiveTunnelMode(authUser?.premium)
                val freshSettings = _uiState.value.tunnelSettings
                // Cached config is reused only when it was fetched for the current effective mode,
                // so a mode change always needs a fresh fetch.
                var config = if (inMemoryConfigMode == mode) inMemoryWireGuardConfig else null
                // Whether to fetch depends on cache presence and on failures since the last fetch,
                // which every failed attempt below increments.
                val shouldFetchFresh = VpnTunnelManager.shouldRefetchVpnConfigOnRetry(
                    hasCachedConfig = !config.isNullOrBlank(),
                    failedConnectRetriesSinceFetch = failedConnectRetriesSinceFetch
                )
                if (shouldFetchFresh) {
                    when (val configResult = authRepository.getVpnConfig(mode)) {
                        is ApiResult.Success -> {
                            config = configResult.data.config
                            inMemoryWireGuardConfig = config
                            inMemoryConfigMode = mode
                            failedConnectRetriesSinceFetch = 0
                            ConnectionController.updateSharedConfigCache(config, mode)
                        }
                        is ApiResult.Unauthorized -> {
                            // The local and shared config caches are cleared together so neither
                            // can reuse a config fetched under the rejected session.
                            inMemoryWireGuardConfig = null
                            inMemoryConfigMode = null
                            ConnectionController.updateSharedConfigCache(null, null)
                            authRepository.recordConnectionEvent(
                                "failed",
                                "http_401"
                            )
                            handleUnauthorizedSession()
                            return@launch
                        }
                        is ApiResult.NeedsSubscription -> {
                            // User intent is cleared before disconnecting so a pending check in
                            // this loop or a later drop cannot start another attempt.
                            userWantsConnected = false
                            hasEstablishedHandshakeInSession = false
                            inMemoryWireGuardConfig = null
                            inMemoryConfigMode = null
                            ConnectionController.updateSharedConfigCache(null, null)
                            authRepository.recordConnectionEvent(
                                "failed",
                                "http_402"
                            )
                            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
                            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_required))
                            _events.send(ShamTunnelEvent.NavigateToSubscription)
                            return@launch
                        }
                        // The fetch failure counts toward the next refetch decision, and the
                        // attempt falls through to any cached config.
                        ApiResult.NoInternet -> {
                            failedConnectRetriesSinceFetch++
                            authRepository.recordConnectionEvent(
                                "failed",
                                "retry_no_internet"
                            )
                            // Config refresh failed due to network; still try cached config below.
                        }
                        is ApiResult.ServerError -> {
                            if (configResult.isUpgradeRequired) {
                                authRepository.recordConnectionEvent(
                                    "failed",
                                    "http_426_upgrade_required"
                                )
                                handleUpgradeRequiredState(configResult.updateUrl)
                                return@launch
                            }
                            if (configResult.isBanned) {
                                authRepository.recordConnectionEvent(
                                    "failed",
                                    "http_403_banned"
                                )
                                handleBannedState()
                                return@launch
                            }
                            failedConnectRetriesSinceFetch++
                            authRepository.recordConnectionEvent(
                                "failed",
                                configResult.errorCode ?: "retry_http_${configResult.httpCode ?: 0}"
                            )
                            // Server error; still try cached config below.
                        }
                    }
                }
                // With no usable config this attempt is skipped. The next attempt still waits its
                // full delay, and after the last attempt the loop ends as exhausted.
                if (config.isNullOrBlank()) continue
                val isPremium = _uiState.value.userProfile?.premium == true
                // Block mode is recomputed each attempt from the current premium flag rather than
                // from the value at drop time.
                val effectiveBlockMode = authRepository.getEffectiveBlockOtherApps(isPremium)
                val startResult = VpnTunnelManager.startTunnel(
                    context = appContext,
                    rawWireGuardConfig = config,
                    mode = mode,
                    blockOtherApps = effectiveBlockMode,
                    selectedPackages = freshSettings.selectedPackages,
                    persistentNotification = freshSettings.persistentNotification,
                    isReconnect = true
                )
                if (startResult.isSuccess) {
                    var handshakeDetected = false
                    var waitSeconds = 1 // Start at 1s
                    // At most 40 checks, one second apart, before the attempt counts as a
                    // handshake timeout.
                    while (waitSeconds <= 40) {
                        if (!userWantsConnected) return@launch
                        if (VpnTunnelManager.hasSeenTrafficOrHandshake(appContext)) {
                            handshakeDetected = true
                            break
                        }
                        delay(1_000L)
                        waitSeconds++
                    }
                    if (handshakeDetected) {
                        // A confirmed handshake resets the failure counter and re-arms reconnect
                        // for later drops in this session.
                        failedConnectRetriesSinceFetch = 0
                        hasEstablishedHandshakeInSession = true
                        connectedSinceWallMillis = System.currentTimeMillis()
                        VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTED, appContext)
                        authRepository.recordConnectionEvent(
                            "connected",
                            "reconnected_attempt_$attempt"
                        )
                        _uiState.update {
                            it.copy(
                                isVpnConnecting = false,
                                reconnectAttempt = 0,
                                isConnected = true,
                                hasHandshake = true,
                                connectionStatus = VpnTunnelStatus.CONNECTED
                            )
                        }
                        startConnectedHandshakeMonitor()
                        startConnectedMeMonitor()
                        startConnectedExitNetworkMonitor()
                        return@launch
                    } else {
                        failedConnectRetriesSinceFetch++
                        authRepository.recordConnectionEvent(
                            "failed",
                            "reconnect_handshake_timeout"
                        )
                    }
                } else {
                    failedConnectRetriesSinceFetch++
                    authRepository.recordConnectionEvent(
                        "failed",
                        "reconnect_start_failed"
                    )
                }
            }
            // All retries exhausted
            if (userWantsConnected) {
                userWantsConnected = false
                hasEstablishedHandshakeInSession = false
                authRepository.recordConnectionEvent("failed", "reconnect_exhausted")
                // Exhausted retries end in FAILED and keep the config cache. The subscription and
                // auto-reconnect-off paths clear it.
                disconnectTunnelInternal(VpnTunnelStatus.FAILED, clearConfigCache = false)
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_vpn_reconnect_failed, RetryAction.CONNECT_VPN))
            }
        }
    }
}
