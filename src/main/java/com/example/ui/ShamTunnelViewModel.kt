/*
 * Drives the app from one view model: the VPN connect, reconnect and disconnect cycle, sign-in and
 * session loss, top-up and deposit payments, pack purchases, tunnel settings and proxy keys.
 * Public methods check guards on the current state, run a repository call in viewModelScope, fold
 * the ApiResult into _uiState and send one-off events through _events. The connect path, the
 * handshake watchdog, the connected monitors and the reconnect loop share the volatile config
 * cache and session flags. They coordinate through job fields that each starter cancels before
 * relaunching. Upgrade, ban and 401 results go to shared handlers that stop the tunnel before the
 * UI moves on, and onCleared removes the singleton callbacks that init registers.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.ExitMode
import com.example.data.NetworkMonitor
import com.example.data.ProxyMutationResult
import com.example.data.TunnelMode
import com.example.data.UserProfile
import com.example.vpn.ConnectionController
import com.example.vpn.ShamTunnelForegroundService
import com.example.vpn.ShamTunnelTileService
import com.example.vpn.ShamTunnelWidgets
import com.example.vpn.VpnTrafficSnapshot
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Wait before each refreshMe in startConnectedMeMonitor. The delay comes first, so the first
 * profile refresh runs one minute after the tunnel is marked connected, and later ones run about
 * once a minute plus the request time.
 */
private const val CONNECTED_ME_MONITOR_INTERVAL_MS = 60_000L

/**
 * Wait after each fetchExitNetworkInfo call in startConnectedExitNetworkMonitor. The fetch
 * launches its own coroutine before the delay starts, so exit info is requested at once when the
 * tunnel connects and then every two minutes. The request time does not add to the gap.
 */
private const val CONNECTED_EXIT_NETWORK_MONITOR_INTERVAL_MS = 120_000L

/**
 * Every change to screen state goes through _uiState.update, which reruns its lambda when another
 * writer changed the value in between. The lambdas here only copy fields, and the repository,
 * singleton and event calls sit outside them, so a rerun never repeats a side effect.
 */
class ShamTunnelViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * The application context outlives any activity, so keeping it in this view model does not
     * hold a screen alive. It is what gets passed to the tunnel manager, the services, the tile,
     * the widgets and getString.
     */
    internal val appContext: Context = application.applicationContext
    /**
     * Built per view model from the application context. Every network request, persisted setting
     * and connection log entry goes through it, as do the ban, upgrade and token flags read below.
     * It is internal so other code in the module can reach it.
     */
    internal val authRepository = AuthRepository(appContext)
    /**
     * Source of the online flag read at construction and collected in observeNetworkConnectivity;
     * onCleared unregisters it.
     */
    private val networkMonitor = NetworkMonitor(appContext)
    /**
     * Read once at construction, only to seed the initial profile. Later profile changes come from
     * network results, and isUserPremiumAllowed asks the repository cache again itself.
     */
    private val cachedInitialProfile = authRepository.getCachedProfile()

    /** In-memory copy of last fetched WireGuard config. */
    @Volatile
    internal var inMemoryWireGuardConfig: String? = null

    /** Mode associated with [inMemoryWireGuardConfig] — must match [AuthRepository.getEffectiveTunnelMode] before reuse. */
    @Volatile
    internal var inMemoryConfigMode: TunnelMode? = null

    /** Failed connect attempts since the last successful config fetch; reset after success. */
    @Volatile
    internal var failedConnectRetriesSinceFetch: Int = 0

    /** Tracks whether the user explicitly wants the tunnel up (drives automatic reconnect). */
    @Volatile
    internal var userWantsConnected: Boolean = false

    /** True only after at least one fresh handshake was observed in the current tunnel session. */
    @Volatile
    internal var hasEstablishedHandshakeInSession: Boolean = false

    /** Wall-clock millis when [VpnTunnelStatus.CONNECTED] was set. */
    @Volatile
    private var connectedSinceWallMillis: Long = 0L

    /**
     * Job slots for the per-connection loops. Each start function cancels the job held in its slot
     * before launching a new one, so repeated connected signals restart a loop instead of stacking
     * copies. disconnectTunnelInternal and the DISCONNECTED branch of the status observer cancel
     * all four.
     */
    private var handshakeWatchdogJob: Job? = null
    private var connectedHandshakeMonitorJob: Job? = null
    private var connectedMeMonitorJob: Job? = null
    private var connectedExitNetworkMonitorJob: Job? = null
    /**
     * The running reconnect loop from onUnexpectedTunnelDrop. A drop reported while it is active
     * is ignored. onDisconnectedFromNotification cancels it, and so does disconnectTunnelInternal
     * unless it is called from inside this loop.
     */
    private var reconnectJob: Job? = null

    /**
     * Seeded synchronously from stored data, so the first frame shows the last known session
     * without waiting for the network. Kotlin runs property initializers in declaration order, so
     * this must stay below authRepository, networkMonitor and cachedInitialProfile, or it would
     * read them before they exist. A banned device starts unauthenticated with no profile, even
     * when a token and a cached profile are stored.
     */
    internal val _uiState = MutableStateFlow(
        ShamTunnelUiState(
            isOnline = networkMonitor.isOnline.value,
            isAuthenticated = authRepository.hasStoredToken() && !authRepository.isBanned(),
            userProfile = if (authRepository.isBanned()) null else cachedInitialProfile,
            tunnelSettings = authRepository.getTunnelSettings(),
            connectionLogs = authRepository.getConnectionLogs(),
            availableRegions = authRepository.getCachedRegions(),
            isBanned = authRepository.isBanned(),
            isUpgradeRequired = authRepository.isUpgradeRequired(),
            updateUrl = authRepository.getUpgradeUrl()
        )
    )
    /**
     * Read-only view handed to the screens; writes go through _uiState.
     */
    val uiState: StateFlow<ShamTunnelUiState> = _uiState.asStateFlow()

    /**
     * Buffered channel for one-off events such as snackbars and navigation. send suspends only
     * when the buffer is full, so events sent while no screen is collecting wait in order until
     * one starts collecting.
     */
    internal val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to exactly one collector, once. Two collectors would split
     * the events between them rather than both seeing every one.
     */
    val events: Flow<ShamTunnelEvent> = _events.receiveAsFlow()

    /**
     * ConnectionController is initialized before its callback is assigned. The three callbacks
     * keep a reference to this view model until onCleared sets them to null. The observers and the
     * ticker are launched before any startup request.
     */
    init {
        ConnectionController.ensureInitialized(appContext)
        // When ConnectionController reports a successful connect through this callback, the view
        // model adopts that session. It records the user's intent and marks the handshake as seen,
        // so a later drop goes to the reconnect loop rather than straight to DISCONNECTED. It then
        // starts the three connected monitors.
        ConnectionController.onExternalConnectSuccessCallback = {
            userWantsConnected = true
            hasEstablishedHandshakeInSession = true
            connectedSinceWallMillis = System.currentTimeMillis()
            startConnectedHandshakeMonitor()
            startConnectedMeMonitor()
            startConnectedExitNetworkMonitor()
        }
        // An external disconnect clears userWantsConnected through onDisconnectedFromNotification,
        // so no reconnect follows it.
        VpnTunnelManager.onExternalDisconnectCallback = {
            onDisconnectedFromNotification()
        }
        // A drop reported by the tunnel manager goes through the same guards as a network restore
        // or a stale handshake. The reason string reaches the connection log only on the paths
        // that record an event.
        VpnTunnelManager.onUnexpectedTunnelDropCallback = {
            onUnexpectedTunnelDrop("backend_tunnel_down")
        }
        observeNetworkConnectivity()
        observeTunnelManagerState()
        // Starts the once-per-second nowMillis ticker that pollSubscriptionStatusIfNeeded compares
        // invoice expiry against.
        startTicker()
        // The version check runs on every start, whether the device is banned or not and whether
        // or not a token is stored.
        checkAppVersionOnStartup()

        // A banned device only re-checks its ban; the stored session is not restored.
        if (authRepository.isBanned()) {
            // initialStartup = true lets an inconclusive check fall back to the stored ban flag,
            // so the banned screen still appears when offline.
            viewModelScope.launch {
                checkDeviceBanStatus(initialStartup = true)
            }
        } else if (authRepository.hasStoredToken()) {
            // With a token, the profile, the history and the regions load in three independent
            // coroutines. Each checks isOnline first, so starting offline sends no request and the
            // seeded cache stays on screen.
            refreshMe()
            loadHistory()
            loadRegions()
        }
    }

    /**
     * Compares the installed version code with the server's minimum. Only a definite answer
     * changes state. A ServerError without the upgrade or ban flag, or any other result, leaves
     * the stored upgrade flag as it was.
     */
    fun checkAppVersionOnStartup() {
        viewModelScope.launch {
            when (val result = authRepository.getAppVersion()) {
                is ApiResult.Success -> {
                    val appInfo = result.data
                    val currentVersionCode = authRepository.getAppVersionCode()
                    // Example: installed code 41 with minVersionCode 42 enters the upgrade state;
                    // 42 or higher clears it.
                    if (currentVersionCode < appInfo.minVersionCode) {
                        handleUpgradeRequiredState(appInfo.updateUrl)
                    } else {
                        // The initial state reads isUpgradeRequired from storage, so the persisted
                        // flag has to be cleared here. Otherwise the upgrade screen would come
                        // back on every start after the minimum is met.
                        authRepository.setUpgradeRequired(false, null)
                        _uiState.update { it.copy(isUpgradeRequired = false, updateUrl = null) }
                    }
                }
                is ApiResult.ServerError -> {
                    if (result.isUpgradeRequired) {
                        handleUpgradeRequiredState(result.updateUrl)
                    } else if (result.isBanned) {
                        handleBannedState()
                    }
                }
                else -> {}
            }
        }
    }

    private fun observeNetworkConnectivity() {
        viewModelScope.launch {
            // Seeded with the current value. A StateFlow hands its current value to a new
            // collector first, so that first emission equals lastOnlineState and cannot look like
            // a restore.
            var lastOnlineState = networkMonitor.isOnline.value
            val connectivityCollector = NetworkConnectivityCollector(this@ShamTunnelViewModel, lastOnlineState)
            networkMonitor.isOnline.collect { currentOnline ->
                if (currentOnline && !lastOnlineState) {
                    android.util.Log.i("ShamTunnelVMReconnector", "Network restored. Triggering automatic tunnel reconnection cycle.")
                    onUnexpectedTunnelDrop("network_restored")
                }
                // lastOnlineState is updated before the collector sees the value, so the next
                // emission is compared with this one.
                lastOnlineState = currentOnline
                connectivityCollector.emit(currentOnline)
            }
        }
    }

    private fun observeTunnelManagerState() {
        viewModelScope.launch {
            VpnTunnelManager.tunnelStatus.collect { status ->
                TunnelStatusCollector(this@ShamTunnelViewModel).emit(status)

                // Every CONNECTED emission marks the session as handshaked and resets the
                // connection time. The failure counter is reset only on the first CONNECTED of a
                // session, so a count raised later in the same session survives another CONNECTED.
                if (status == VpnTunnelStatus.CONNECTED) {
                    if (!hasEstablishedHandshakeInSession) {
                        failedConnectRetriesSinceFetch = 0
                    }
                    hasEstablishedHandshakeInSession = true
                    connectedSinceWallMillis = System.currentTimeMillis()
                    // The start functions cancel any loop already running, so each CONNECTED
                    // restarts the monitors with a fresh timing baseline taken from
                    // connectedSinceWallMillis.
                    startConnectedHandshakeMonitor()
                    startConnectedMeMonitor()
                    startConnectedExitNetworkMonitor()
                } else if (status == VpnTunnelStatus.DISCONNECTED) {
                    hasEstablishedHandshakeInSession = false
                    connectedSinceWallMillis = 0L
                    handshakeWatchdogJob?.cancel()
                    connectedHandshakeMonitorJob?.cancel()
                    connectedMeMonitorJob?.cancel()
                    connectedExitNetworkMonitorJob?.cancel()
                }
            }
        }
        // Traffic snapshots are collected in their own coroutine, so neither collection waits on
        // the other.
        viewModelScope.launch {
            VpnTunnelManager.trafficSnapshot.collect(TrafficSnapshotCollector(this@ShamTunnelViewModel))
        }
    }

    /**
     * Resets the same fields as disconnectTunnelInternal with clearConfigCache = true and also
     * clears userWantsConnected, so nothing reconnects. It never calls
     * VpnTunnelManager.stopTunnel; it only resets this view model's state and caches.
     */
    private fun onDisconnectedFromNotification() {
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false
        connectedSinceWallMillis = 0L
        inMemoryWireGuardConfig = null
        inMemoryConfigMode = null
        failedConnectRetriesSinceFetch = 0
        ConnectionController.updateSharedConfigCache(null, null) // Clear shared cache
        handshakeWatchdogJob?.cancel()
        connectedHandshakeMonitorJob?.cancel()
        connectedMeMonitorJob?.cancel()
        connectedExitNetworkMonitorJob?.cancel()
        // Cancelling reconnectJob stops a retry loop that would otherwise start the tunnel again.
        reconnectJob?.cancel()
        _uiState.update {
            it.copy(
                tunnelStatus = VpnTunnelStatus.DISCONNECTED
            )
        }
    }

    /**
     * Decides what a lost tunnel leads to: only a DISCONNECTED status, a full teardown when
     * auto-reconnect is off, or a background retry loop. Retries log the reason with the attempt
     * number appended, for example network_restored_attempt_2. Being non-suspending, it can be
     * called from the plain callbacks in init; all waiting happens inside the launched job.
     */
    fun onUnexpectedTunnelDrop(reason: String) {
        // Reconnect only after a handshake was seen in this session and the user still wants the
        // tunnel up; any other drop (a tunnel started on boot, say) only shows the tunnel as down.
        if (!userWantsConnected || !hasEstablishedHandshakeInSession) {
            // The status is set through VpnTunnelManager.setStatus only. There is no stopTunnel
            // call, no log entry and no change to the caches.
            VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
            return
        }
        // With auto-reconnect off, a drop becomes a final disconnect. The intent and handshake
        // flags are cleared before the teardown, so no monitor or callback starts a retry, and the
        // config cache is dropped. The setting is read from the UI state, not from storage.
        val settings = _uiState.value.tunnelSettings
        if (!settings.autoReconnectOnNetworkChange) {
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            authRepository.recordConnectionEvent("disconnected", reason)
            viewModelScope.launch { disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true) }
            return
        }
        // One reconnect loop at a time: a drop reported while the loop runs is ignored, including
        // a handshake-monitor trigger and a network-restore trigger that fire together.
        if (reconnectJob?.isActive == true) return
        // The monitors stop first, so the stale-handshake check cannot report another drop and the
        // profile and exit-info polls stay quiet while the tunnel restarts.
        handshakeWatchdogJob?.cancel()
        connectedHandshakeMonitorJob?.cancel()
        connectedMeMonitorJob?.cancel()
        connectedExitNetworkMonitorJob?.cancel()
        // Up to three attempts. Each one waits, picks or fetches a config, restarts the tunnel and
        // polls for a handshake. With no handshake at all, the fixed waits alone add up to 10.5 s,
        // plus up to FIRST_HANDSHAKE_TIMEOUT_SECONDS of polling after each of the three starts.
        reconnectJob = viewModelScope.launch {
            // delaysMs must hold at least maxRetries entries, since attempt n reads delaysMs[n -
            // 1]. Attempt 1 waits 1_500 ms, attempt 2 waits 3_000 ms and attempt 3 waits 6_000 ms.
            val maxRetries = 3
            val delaysMs = listOf(1_500L, 3_000L, 6_000L)
            // RECONNECTING is set in both the tunnel manager and the UI state. toggleConnection
            // returns early on this status, so a tap during the loop cannot start a parallel
            // connect.
            VpnTunnelManager.setStatus(VpnTunnelStatus.RECONNECTING, appContext)
            _uiState.update {
                it.copy(
                    tunnelStatus = VpnTunnelStatus.RECONNECTING,
                    reconnectAttempt = 1,
                    isConnected = false
                )
            }
            for (attempt in 1..maxRetries) {
                // The intent is checked both before and after the wait, so a user disconnect
                // during the delay ends the loop without another start.
                if (!userWantsConnected) return@launch
                authRepository.recordConnectionEvent("retry", "${reason}_attempt_$attempt")
                _uiState.update { it.copy(reconnectAttempt = attempt, tunnelStatus = VpnTunnelStatus.RECONNECTING) }
                delay(delaysMs[attempt - 1])
                if (!userWantsConnected) return@launch
                // The mode is recomputed on every attempt from the current profile. The cached
                // config is reused only when it was fetched for that same mode.
                val authUser = _uiState.value.userProfile
                val mode = authRepository.getEffectiveTunnelMode(authUser?.premium)
                val freshSettings = _uiState.value.tunnelSettings
                var config = if (inMemoryConfigMode == mode) inMemoryWireGuardConfig else null
                // Whether to fetch is left to VpnTunnelManager.shouldRefetchVpnConfigOnRetry. It
                // is given whether a usable cached config exists and how many attempts have failed
                // since the last successful fetch.
                val shouldFetchFresh = VpnTunnelManager.shouldRefetchVpnConfigOnRetry(
                    hasCachedConfig = !config.isNullOrBlank(),
                    failedRetriesSoFar = failedConnectRetriesSinceFetch
                )
                if (shouldFetchFresh) {
                    when (val configResult = authRepository.getVpnConfig(mode)) {
                        is ApiResult.Success -> {
                            // A fresh config replaces both caches and resets the failure count, so
                            // later attempts in this loop reuse it unless they fail again.
                            config = configResult.data.config
                            inMemoryWireGuardConfig = config
                            inMemoryConfigMode = mode
                            failedConnectRetriesSinceFetch = 0
                            ConnectionController.updateSharedConfigCache(config, mode)
                        }
                        is ApiResult.Unauthorized -> {
                            // A 401 drops every cached config before the session handler signs the
                            // user out and the loop ends.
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
                            // A 402 ends the loop for good. The intent is cleared before the
                            // teardown, the cache is dropped, and the subscription screen follows
                            // the snackbar.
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
                        ApiResult.NoInternet -> {
                            // A failed refresh counts as a failure but does not end the attempt;
                            // whatever cached config was picked above is still tried.
                            failedConnectRetriesSinceFetch++
                            authRepository.recordConnectionEvent(
                                "failed",
                                "retry_no_internet"
                            )
                            // Config refresh failed due to network; still try cached config below.
                        }
                        is ApiResult.ServerError -> {
                            // Upgrade and ban results end the loop at once and hand over to the
                            // shared handlers, which also stop the tunnel.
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
                            // Other server errors count as failures. The log entry prefers the
                            // server's error code: a 500 with no code is logged as retry_http_500,
                            // and a response with neither code nor HTTP status as retry_http_0.
                            failedConnectRetriesSinceFetch++
                            authRepository.recordConnectionEvent(
                                "failed",
                                configResult.errorCode ?: "retry_http_${configResult.httpCode ?: 0}"
                            )
                            // Server error; still try cached config below.
                        }
                    }
                }
                // With no config at all, the attempt skips the tunnel start. On the last attempt
                // this falls through to the exhausted block.
                if (config.isNullOrBlank()) continue
                // Whether other apps are blocked is worked out per attempt from the current
                // premium flag, through the repository.
                val isPremium = _uiState.value.userProfile?.premium == true
                val effectiveBlockMode = authRepository.getEffectiveBlockOtherApps(isPremium)
                val startResult = VpnTunnelManager.startTunnel(
                    context = appContext,
                    rawConfigText = config,
                    mode = mode,
                    blockOtherApps = effectiveBlockMode,
                    selectedPackages = freshSettings.selectedPackages,
                    persistentNotification = freshSettings.persistentNotification,
                    keepConnectingUntilHandshake = true
                )
                // Polls once a second for traffic or a handshake, up to
                // FIRST_HANDSHAKE_TIMEOUT_SECONDS checks, and stops early if the user disconnects
                // meanwhile.
                if (startResult.isSuccess) {
                    var handshakeDetected = false
                    var waitSeconds = 1 // Start at 1s
                    while (waitSeconds <= VpnTunnelManager.FIRST_HANDSHAKE_TIMEOUT_SECONDS) {
                        if (!userWantsConnected) return@launch
                        if (VpnTunnelManager.hasSeenTrafficOrHandshake(appContext)) {
                            handshakeDetected = true
                            break
                        }
                        delay(1_000L)
                        waitSeconds++
                    }
                    // Success mirrors startHandshakeWatchdog: failures are reset, the session is
                    // marked handshaked, CONNECTED is set, reconnectAttempt goes back to 0 and the
                    // monitors restart. The return ends the loop.
                    if (handshakeDetected) {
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
                                reconnectAttempt = 0,
                                isConnected = true,
                                tunnelStatus = VpnTunnelStatus.CONNECTED
                            )
                        }
                        startConnectedHandshakeMonitor()
                        startConnectedMeMonitor()
                        startConnectedExitNetworkMonitor()
                        return@launch
                    } else {
                        // A start that never saw a handshake, or a start that failed outright,
                        // adds to the failure count. That count feeds the refetch decision of the
                        // next attempt.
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
                // Giving up clears the intent first, then stops the tunnel as FAILED.
                // clearConfigCache = false keeps the cached config and the failure count for the
                // snackbar's CONNECT_VPN retry. This job is the caller, so
                // disconnectTunnelInternal does not cancel it before the snackbar is sent.
                userWantsConnected = false
                hasEstablishedHandshakeInSession = false
                authRepository.recordConnectionEvent("failed", "reconnect_exhausted")
                disconnectTunnelInternal(VpnTunnelStatus.FAILED, clearConfigCache = false)
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_vpn_reconnect_failed, RetryAction.CONNECT_VPN))
            }
        }
    }

    /**
     * Dispatches the correct retry method based on the last failed action recorded.
     */
    fun retryLastFailedAction(action: RetryAction) {
        // CONNECT_VPN goes through toggleConnection with isRetryAttempt = true, which only affects
        // whether reuse of a cached config is logged. Every other action reruns its method, which
        // applies its own guards again.
        when (action) {
            RetryAction.REFRESH_ME -> {
                refreshMe()
            }

            RetryAction.CONNECT_VPN -> {
                toggleConnection(true)
            }

            RetryAction.LOAD_TOPUP_INFO -> {
                loadTopUpInfo()
            }

            RetryAction.CREATE_INVOICE -> {
                createTopUpInvoice()
            }

            RetryAction.VERIFY_PAYMENT -> {
                verifyOperation()
            }

            RetryAction.SUBMIT_MANUAL_DEPOSIT -> {
                submitManualDeposit()
            }

            RetryAction.BUY_SUBSCRIPTION -> {
                confirmBuySubscription()
            }

            RetryAction.LOAD_HISTORY -> {
                loadHistory()
            }
        }
    }

    /**
     * Sets the number of GB picked in the buy dialog.
     */
    fun onSelectBuyGb(gb: Int) {
        // The upper bound is the profile's maxBuyGb held to 1..100, or 100 without a profile.
        // Example: maxBuyGb 250 caps the pick at 100, so 120 becomes 100; maxBuyGb 0 caps it at 1;
        // a pick of 0 becomes 1. The earlier insufficient-balance amount is cleared, since it was
        // computed for another GB count.
        val maxGb = _uiState.value.userProfile?.maxBuyGb ?: 100
        val clamped = gb.coerceIn(1, maxGb.coerceIn(1, 100))
        _uiState.update { it.copy(selectedBuyGb = clamped, buyInsufficientBalanceMissingUsd = null) }
    }

    /**
     * Reloads the connection log from storage.
     */
    fun refreshConnectionLogs() {
        // Reads the log straight from the repository; the view model keeps no separate copy.
        _uiState.update { it.copy(connectionLogs = authRepository.getConnectionLogs()) }
    }

    fun clearConnectionLogs() {
        // The stored log is cleared first, then the UI list is emptied without reading storage
        // back.
        authRepository.clearConnectionLogs()
        _uiState.update { it.copy(connectionLogs = emptyList()) }
    }

    /**
     * Loads the pack, top-up and daily usage history.
     */
    fun loadHistory() {
        // With no token or while offline, returns without touching isLoadingHistory.
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return
        // Idempotency check to avoid double invocation in parallel
        if (_uiState.value.isLoadingHistory) return

        // viewModelScope runs on Dispatchers.Main.immediate. When this is called on the main
        // thread, isLoadingHistory is set before launch returns, so a second call right after sees
        // it and returns.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingHistory = true) }
            try {
                when (val result = authRepository.getHistory()) {
                    is ApiResult.Success -> {
                        val data = result.data
                        // A profile bundled with the history replaces the shown one; null keeps
                        // the current profile.
                        _uiState.update { state ->
                            state.copy(
                                isLoadingHistory = false,
                                packsHistory = data.packs,
                                topupsHistory = data.topups,
                                dailyUsage = data.daily,
                                userProfile = data.me ?: state.userProfile
                            )
                        }
                    }
                    ApiResult.Unauthorized -> {
                        _uiState.update { it.copy(isLoadingHistory = false) }
                        handleUnauthorizedSession()
                    }
                    ApiResult.NoInternet -> {
                        _uiState.update { it.copy(isLoadingHistory = false) }
                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                    }
                    is ApiResult.NeedsSubscription -> {
                        // A 402 still carries a profile in details, and that profile is shown; the
                        // previous history lists stay as they were.
                        _uiState.update { it.copy(isLoadingHistory = false, userProfile = result.details ?: it.userProfile) }
                    }
                    is ApiResult.ServerError -> {
                        _uiState.update { it.copy(isLoadingHistory = false) }
                        if (result.isUpgradeRequired) {
                            handleUpgradeRequiredState(result.updateUrl)
                        } else if (result.isBanned) {
                            handleBannedState()
                        } else {
                            // Only plain server errors offer a LOAD_HISTORY retry; upgrade and ban
                            // results switch screens instead.
                            val resId = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                            _events.send(
                                ShamTunnelEvent.ShowSnackbar(
                                    messageResId = resId,
                                    retryAction = RetryAction.LOAD_HISTORY
                                )
                            )
                        }
                    }
                }
            } catch (_: Throwable) {
                // Any throwable, cancellation included, resets the loading flag, so an interrupted
                // request cannot leave history loading. The exception is not rethrown.
                _uiState.update { it.copy(isLoadingHistory = false) }
            }
        }
    }

    /**
     * Reloads the signed-in user's profile and reacts to subscription, authorization,
     * connectivity and server-error results.
     */
    fun refreshMe() {
        // With no stored token or while offline, no request is made and isRefreshingProfile is left
        // as it was.
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return
        viewModelScope.launch {
            // isRefreshingProfile is set for every request that is sent. Each result branch resets
            // it; the 401 branch does so through handleUnauthorizedSession.
            _uiState.update { it.copy(isRefreshingProfile = true) }
            when (val result = authRepository.getMe()) {
                is ApiResult.NeedsSubscription -> {
                    // A 402 keeps the user signed in and shows the profile from details, falling
                    // back to the current one.
                    val errorProfile = result.details ?: _uiState.value.userProfile
                    _uiState.update {
                        it.copy(
                            isRefreshingProfile = false,
                            userProfile = errorProfile,
                            isAuthenticated = true
                        )
                    }
                    // A tunnel that is up or coming up (isConnected, CONNECTING or RECONNECTING)
                    // is torn down with the cache cleared. An idle tunnel only gets the profile
                    // update.
                    if (_uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTING || _uiState.value.tunnelStatus == VpnTunnelStatus.RECONNECTING) {
                        userWantsConnected = false
                        hasEstablishedHandshakeInSession = false
                        authRepository.recordConnectionEvent("disconnected", "needs_subscription_402")
                        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_expired_disconnected))
                    }
                }
                is ApiResult.Success<UserProfile> -> {
                    val profile = result.data
                    // A non-premium profile resets the premium-only settings through
                    // enforcePremiumSettings(false) and stops the foreground service. A premium
                    // profile resyncs the service with the stored settings. tunnelSettings is read
                    // again below, so the enforced values show.
                    if (!profile.premium) {
                        authRepository.enforcePremiumSettings(false)
                        ShamTunnelForegroundService.stop(appContext)
                    } else {
                        ShamTunnelForegroundService.syncWithSettings(appContext)
                    }
                    _uiState.update {
                        it.copy(
                            isRefreshingProfile = false,
                            isAuthenticated = true,
                            userProfile = profile,
                            tunnelSettings = authRepository.getTunnelSettings()
                        )
                    }
                    // Refresh the Tile and Widgets with new status
                    ShamTunnelTileService.requestTileUpdate(appContext)
                    // Tile and widgets are refreshed on every successful profile load, not only
                    // when something changed.
                    ShamTunnelWidgets.updateAllWidgets(appContext)
                    
                    // Example: state "expired" while RECONNECTING disconnects and logs
                    // subscription_expired. The same state while DISCONNECTED only updates the
                    // profile, and other states never disconnect here.
                    if ((profile.state == "expired" || profile.state == "data_exhausted") && (_uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTING || _uiState.value.tunnelStatus == VpnTunnelStatus.RECONNECTING)) {
                        userWantsConnected = false
                        hasEstablishedHandshakeInSession = false
                        authRepository.recordConnectionEvent("disconnected", "subscription_${profile.state}")
                        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_expired_disconnected))
                    }
                }

                // handleUnauthorizedSession resets isRefreshingProfile along with the rest of the
                // session state.
                ApiResult.Unauthorized -> handleUnauthorizedSession()

                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isRefreshingProfile = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isRefreshingProfile = false) }
                    when {
                        // Upgrade and ban take priority over the generic error snackbar; only the
                        // generic case offers REFRESH_ME.
                        result.isUpgradeRequired -> handleUpgradeRequiredState(result.updateUrl)
                        result.isBanned -> handleBannedState()
                        else -> _events.send(
                            ShamTunnelEvent.ShowSnackbar(
                                AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode),
                                RetryAction.REFRESH_ME
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Offline, nothing happens. Online, history is requested first under its own guards, then the
     * top-up info unless a load of it is already in flight.
     */
    fun loadTopUpInfo() {
        if (!_uiState.value.isOnline) return
        loadHistory()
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
                            // Prefill the amount with the suggested price only when the field is still blank
                            topUpAmountInput = if (state.topUpAmountInput.isBlank()) {
                                // Example: a blank field with priceUsd 5 becomes "5", while a
                                // field that already holds "12" keeps it.
                                info.priceUsd.toString()
                            } else {
                                state.topUpAmountInput
                            }
                        )
                    }
                    // Revalidated once the new limits and rate arrive, because the amount's error
                    // depends on them.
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
        // Only "SYP" in any letter case selects SYP; every other value becomes USD.
        val cur = if (newCurrency.equals("SYP", ignoreCase = true)) "SYP" else "USD"
        // Switching to SYP keeps only the digits, so "12.5" becomes "125"; switching to USD leaves
        // the text as it is. The old error and limit are cleared, then the validation call below
        // recomputes them.
        _uiState.update { state ->
            val filtered = if (cur == "SYP") state.topUpAmountInput.filter { it.isDigit() } else state.topUpAmountInput
            state.copy(
                topUpCurrency = cur,
                topUpAmountInput = filtered,
                topUpValidationErrorResId = null,
                topUpValidationLimitUsd = null
            )
        }
        validateCurrentTopUpInput()
    }

    fun onTopUpAmountChange(rawInput: String) {
        // SYP input keeps at most 15 digits and no separator: "1 234x56" becomes "123456".
        val sanitized = if (_uiState.value.topUpCurrency == "SYP") {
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
                            // Integer digits past the ninth are dropped one by one; the input as a
                            // whole is never rejected.
                            if (sb.length < 9) sb.append(c)
                        }
                    }
                    (c == '.' || c == ',') && !sawDot -> {
                        if (sb.isEmpty()) sb.append('0')
                        sb.append('.')
                        sawDot = true
                    }
                    else -> Unit
                }
            }
            sb.toString()
        }
        // The cleared error is replaced right away by the validation result for the new text.
        _uiState.update { it.copy(topUpAmountInput = sanitized, topUpValidationErrorResId = null, topUpValidationLimitUsd = null) }
        validateCurrentTopUpInput()
    }

    /**
     * Checks the entered amount against the credited-USD range and writes the outcome into
     * topUpValidationErrorResId and topUpValidationLimitUsd. It returns true only for a valid
     * amount. The default argument is read when the call is made, so a call without an argument
     * uses the form currently shown.
     */
    private fun validateCurrentTopUpInput(
        forManualDeposit: Boolean = _uiState.value.showManualDepositForm
    ): Boolean {
        val state = _uiState.value
        val inputStr = state.topUpAmountInput.trim()
        // An empty field shows no error yet returns false, so a caller that submits must report
        // empty input itself.
        if (inputStr.isEmpty()) {
            _uiState.update { it.copy(topUpValidationErrorResId = null, topUpValidationLimitUsd = null) }
            return false
        }
        val info = state.topUpInfo
        // The rate comes from the top-up info, then the profile, then 147, and is held at 1 or
        // more.
        val rate = (info?.rate ?: state.userProfile?.rate ?: 147).coerceAtLeast(1)
        // Manual deposits use fixed limits of 1.0 and 200.0 USD. Invoices use the info's minimum,
        // or 1.0 if it is absent, and a maximum of at least 200.0: info.maxUsd 50 gives 200.0, 500
        // gives 500.0, and an absent value gives 200.0.
        val minUsd = if (forManualDeposit) 1.0 else (info?.minUsd ?: 1.0)
        val maxUsd = if (forManualDeposit) 200.0 else (info?.maxUsd ?: 200.0).coerceAtLeast(200.0)

        // Credited USD comes from AuthRepository.computeCreditedUsdDouble, given the trimmed text,
        // the currency and the rate. A null result, or zero and below, is a bad amount.
        val credited = AuthRepository.computeCreditedUsdDouble(inputStr, state.topUpCurrency, rate)

        if (credited == null || credited <= 0.0) {
            _uiState.update {
                it.copy(
                    topUpValidationErrorResId = R.string.error_bad_amount,
                    topUpValidationLimitUsd = null
                )
            }
            return false
        }
        // The 1e-9 slack keeps floating-point noise from failing a value on the boundary. A
        // credited 0.9999999999 against a minimum of 1.0 passes, while 0.99 fails and stores 1.0
        // as the limit.
        if (credited + 1e-9 < minUsd) {
            _uiState.update {
                it.copy(
                    topUpValidationErrorResId = R.string.topup_validation_min_usd,
                    topUpValidationLimitUsd = minUsd
                )
            }
            return false
        }
        // The same slack applies at the top: 200.0000000001 against 200.0 passes, while 200.01
        // fails and stores 200.0 as the limit.
        if (maxUsd > 0.0 && credited - 1e-9 > maxUsd) {
            _uiState.update {
                it.copy(
                    topUpValidationErrorResId = R.string.topup_validation_max_usd,
                    topUpValidationLimitUsd = maxUsd
                )
            }
            return false
        }

        _uiState.update { it.copy(topUpValidationErrorResId = null, topUpValidationLimitUsd = null) }
        return true
    }

    /**
     * Resets invoice fields only; form visibility and deposit messages are left as they are.
     */
    fun resetCurrentInvoice() {
        _uiState.update {
            it.copy(
                currentInvoice = null,
                isCreatingInvoice = false,
                isSubscriptionActivatedSuccess = false,
                verificationErrorResId = null,
                topUpValidationErrorResId = null
            )
        }
    }

    fun openManualDepositForm() {
        _uiState.update {
            it.copy(
                manualDepositErrorResId = null,
                verificationErrorResId = null,
                showManualDepositForm = true,
                topUpValidationErrorResId = null
            )
        }
        // The form changes which checks apply to the top-up input.
        validateCurrentTopUpInput(true)
    }

    /**
     * Unlike opening, closing leaves verificationErrorResId unchanged.
     */
    fun closeManualDepositForm() {
        _uiState.update {
            it.copy(
                manualDepositErrorResId = null,
                showManualDepositForm = false,
                topUpValidationErrorResId = null
            )
        }
        // Revalidating with false switches back to the invoice limits. An amount of 300 that
        // failed the manual 200.0 cap can pass again when the info allows more.
        validateCurrentTopUpInput(false)
    }

    /**
     * Create a top-up invoice for the entered amount.
     *
     * On success: navigate to invoice detail screen, unless the invoice is already activated
     * or is in manual review.
     * On error: show appropriate message.
     */
    fun createTopUpInvoice() {
        // The amount and currency are captured from this snapshot, so edits made while the request
        // runs are not sent.
        val currentState = _uiState.value
        // A request already in flight, or being offline, makes the tap a no-op.
        if (currentState.isCreatingInvoice || !currentState.isOnline) return

        val amountStr = currentState.topUpAmountInput.trim()
        // Empty input is reported here because validateCurrentTopUpInput clears the error for an
        // empty field; this sets the bad-amount error and the snackbar explicitly.
        if (amountStr.isEmpty()) {
            _uiState.update { it.copy(topUpValidationErrorResId = R.string.error_bad_amount, topUpValidationLimitUsd = null) }
            viewModelScope.launch { _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_bad_amount)) }
            return
        }

        // Always uses the invoice limits, even with the manual form open. The snackbar gets the
        // stored limit, formatted by AuthRepository.formatUsdAmount, or no argument when there is
        // no limit.
        if (!validateCurrentTopUpInput(forManualDeposit = false)) {
            val error = _uiState.value.topUpValidationErrorResId ?: R.string.error_bad_amount
            val limit = _uiState.value.topUpValidationLimitUsd?.let(AuthRepository::formatUsdAmount)
            viewModelScope.launch { _events.send(ShamTunnelEvent.ShowSnackbar(error, formatArg = limit)) }
            return
        }

        viewModelScope.launch {
            // Starting an invoice resets the manual-deposit submission state left from an earlier
            // attempt.
            _uiState.update {
                it.copy(
                    isCreatingInvoice = true,
                    isSubmittingManualDeposit = false,
                    isManualReviewSubmitted = false,
                    manualDepositErrorResId = null,
                )
            }

            when (val result = authRepository.createTopUpInvoice(amountStr, currentState.topUpCurrency)) {
                is ApiResult.Success -> {
                    val invoice = result.data
                    // A status of "review" in any letter case means the amount went to manual
                    // review. No invoice is kept, the review flag is set, and a pending manual
                    // submission flag is left as it was.
                    val isReview = invoice.status.equals("review", ignoreCase = true)
                    _uiState.update {
                        it.copy(
                            isCreatingInvoice = false,
                            currentInvoice = if (isReview) null else invoice,
                            isManualReviewSubmitted = isReview,
                            isSubmittingManualDeposit = if (isReview) it.isSubmittingManualDeposit else false,
                            showManualDepositForm = false,
                        )
                    }
                    if (isReview) {
                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.manual_deposit_review_notice))
                        // Refresh profile and history after a review submission
                        refreshMe()
                        loadHistory()
                    } else if (invoice.activated) {
                        // An invoice that is already activated skips the invoice screen and runs
                        // the activation flow as a top-up, since isPlanInvoice defaults to false.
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
                    // A 502 or 503 moves the user to the manual deposit form instead of showing an
                    // error. The invoice and errors are cleared and the amount is rechecked
                    // against the manual limits, so an amount over 200.0 shows the max error on
                    // that form at once.
                    if (result.httpCode == 502 || result.httpCode == 503) {
                        _uiState.update {
                            it.copy(
                                isCreatingInvoice = false,
                                currentInvoice = null,
                                topUpValidationErrorResId = null,
                                topUpValidationLimitUsd = null,
                                showManualDepositForm = true,
                                manualDepositErrorResId = null,
                            )
                        }
                        validateCurrentTopUpInput(forManualDeposit = true)
                        return@launch
                    }
                    val errorRes = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                    // A response without an HTTP code, or with a 5xx code, counts as transient and
                    // gets a CREATE_INVOICE retry; a 4xx does not.
                    val isRetryable = result.httpCode == null || result.httpCode >= 500
                    _uiState.update { state ->
                        val limit = when {
                            // The server's limit is preferred over the cached top-up info. The max
                            // limit for AMOUNT_TOO_LARGE is also stored in topUpValidationLimitUsd.
                            // With no limit from either source, the generic mapped error is used.
                            result.errorCode == "AMOUNT_TOO_SMALL" -> result.minUsd ?: state.topUpInfo?.minUsd
                            result.errorCode == "AMOUNT_TOO_LARGE" -> result.maxUsd ?: state.topUpInfo?.maxUsd
                            else -> null
                        }
                        // Example: AMOUNT_TOO_LARGE with no maxUsd in the response and a
                        // topUpInfo.maxUsd of 150 shows the max string with limit 150. With
                        // neither value present, the limit is null and the mapped generic error is
                        // stored instead. Any other code stores the mapped error with no limit.
                        val validationError = when {
                            result.errorCode == "AMOUNT_TOO_SMALL" && limit != null -> R.string.topup_validation_min_usd
                            result.errorCode == "AMOUNT_TOO_LARGE" && limit != null -> R.string.topup_validation_max_usd
                            else -> errorRes
                        }
                        state.copy(isCreatingInvoice = false, topUpValidationErrorResId = validationError, topUpValidationLimitUsd = limit)
                    }
                    // The snackbar always uses the mapped error, while the amount field shows the
                    // limit-specific string chosen above.
                    _events.send(ShamTunnelEvent.ShowSnackbar(errorRes, if (isRetryable) RetryAction.CREATE_INVOICE else null))
                }
            }
        }
    }

    fun loadRegions() {
        // Same token and online guards as the other loaders. Failures other than upgrade and ban
        // are silent, and the cached regions stay on screen.
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return

        viewModelScope.launch {
            val regionsResult = authRepository.getRegions()
            when (regionsResult) {
                is ApiResult.Success -> {
                    _uiState.update { current ->
                        current.copy(availableRegions = regionsResult.data)
                    }
                }

                is ApiResult.ServerError -> {
                    if (regionsResult.isUpgradeRequired) {
                        handleUpgradeRequiredState(regionsResult.updateUrl)
                    } else if (regionsResult.isBanned) {
                        handleBannedState()
                    }
                }
                else -> Unit
            }
        }
    }

    fun onSelectExitMode(newExitMode: ExitMode) {
        val currentSettings = _uiState.value.tunnelSettings
        // The mode is compared before it is saved. It is persisted even when unchanged, but the
        // caches are dropped only on a real change, so the next connect fetches a config for the
        // new exit.
        val isChanged = currentSettings.exitMode != newExitMode
        authRepository.setExitMode(newExitMode)

        if (isChanged) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(null, null)
        }

        // A running tunnel keeps its old exit until it reconnects, so a change then raises the
        // reconnect prompt. The flag is OR'ed with its current value, so a prompt already shown
        // stays shown.
        val isRunning = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        _uiState.update { current ->
            current.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                showReconnectConfirmDialog = (isChanged && isRunning) || current.showReconnectConfirmDialog
            )
        }
    }

    /**
     * Regions reload in the background; the sheet opens at once with whatever list is cached.
     */
    fun openGovernorateBottomSheet() {
        loadRegions()
        _uiState.update { current ->
            current.copy(showGovernorateBottomSheet = true)
        }
    }

    fun closeGovernorateBottomSheet() {
        _uiState.update { current ->
            current.copy(showGovernorateBottomSheet = false)
        }
    }

    fun onSelectExitRegion(regionKey: String) {
        // Surrounding spaces are trimmed and a blank key becomes "random". The change test ignores
        // case, so "north" after "North" keeps the cache, though the new spelling is still saved.
        val normalized = regionKey.trim().ifBlank { "random" }
        val currentSettings = _uiState.value.tunnelSettings
        val isChanged = !currentSettings.regionKey.equals(normalized, ignoreCase = true)
        authRepository.setExitRegion(normalized)

        if (isChanged) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(null, null)
        }

        val isRunning = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        _uiState.update { current ->
            current.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                showGovernorateBottomSheet = false,
                showReconnectConfirmDialog = (isChanged && isRunning) || current.showReconnectConfirmDialog
            )
        }
    }

    /**
     * Asks for a new IP on the next connect. The persisted pending flag is one of the reasons
     * toggleConnection fetches a fresh config, and every cached config is dropped here.
     */
    fun onChangeIpClicked() {
        authRepository.setPendingNewIp(true)
        inMemoryWireGuardConfig = null
        inMemoryConfigMode = null
        ConnectionController.updateSharedConfigCache(null, null)
        _uiState.update { current ->
            current.copy(tunnelSettings = authRepository.getTunnelSettings())
        }
        // Only a running tunnel gets the reconnect prompt; otherwise the new IP applies on the
        // next connect.
        val shouldReconnectNow = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        viewModelScope.launch {
            // A running tunnel has to reconnect to pick up the new IP
            if (shouldReconnectNow) {
                _uiState.update { current ->
                    current.copy(showReconnectConfirmDialog = true)
                }
            }
        }
    }

    fun requestBuySubscription() {
        val currentState = _uiState.value
        // Opening the dialog always resets the choice to 1 GB. Offline, or with a purchase in
        // flight, nothing opens.
        if (currentState.isOnline && !currentState.isBuyingSubscription) {
            _uiState.update { current ->
                current.copy(
                    selectedBuyGb = 1,
                    showBuyConfirmDialog = true
                )
            }
        }
    }

    fun dismissBuyConfirmDialog() {
        _uiState.update { current ->
            current.copy(showBuyConfirmDialog = false)
        }
    }

    fun confirmBuySubscription() {
        val current = _uiState.value
        // The GB count comes from this snapshot, so what is bought is what was shown when confirm
        // was tapped.
        if (current.isBuyingSubscription || !current.isOnline) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    showBuyConfirmDialog = false,
                    isBuyingSubscription = true,
                    buyInsufficientBalanceMissingUsd = null
                )
            }
            when (val result = authRepository.buySubscription(current.selectedBuyGb)) {
                is ApiResult.Success -> {
                    val updatedProfile = result.data
                    _uiState.update { state ->
                        state.copy(
                            isBuyingSubscription = false,
                            userProfile = updatedProfile,
                            buyInsufficientBalanceMissingUsd = null,
                            tunnelSettings = authRepository.getTunnelSettings()
                        )
                    }
                    // After the returned profile is applied, the tile and widgets are refreshed
                    // and the profile and history are reloaded. refreshMe may replace the profile
                    // again once it returns.
                    ShamTunnelTileService.requestTileUpdate(appContext)
                    ShamTunnelWidgets.updateAllWidgets(appContext)
                    refreshMe()
                    loadHistory()
                    _events.send(
                        ShamTunnelEvent.ShowSnackbar(R.string.subscription_buy_pack_success_snackbar)
                    )
                }
                is ApiResult.NeedsSubscription -> {
                    // The 402 branch records a shortfall. It comes from
                    // calculateMissingUsdFormatted with the chosen GB, a price of at least 1 (4
                    // when no profile gives one) and the balance in cents (0 when unknown). When
                    // the helper returns nothing, one price is shown instead, so a price of 4
                    // gives "4.00".
                    val profile = result.details ?: _uiState.value.userProfile
                    val priceUsd = (profile?.priceUsd ?: 4).coerceAtLeast(1)
                    val balance = profile?.balanceCents ?: 0
                    val missingUsd = AuthRepository.calculateMissingUsdFormatted(current.selectedBuyGb, priceUsd, balance)
                        .ifEmpty { String.format(Locale.US, "%.2f", priceUsd.toDouble()) }

                    _uiState.update { state ->
                        state.copy(
                            isBuyingSubscription = false,
                            userProfile = profile,
                            buyInsufficientBalanceMissingUsd = missingUsd
                        )
                    }
                    // The message is mapped as if the HTTP code were 402, whatever code the
                    // response carried.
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
                    _uiState.update { it.copy(isBuyingSubscription = false) }
                    when {
                        result.isUpgradeRequired -> handleUpgradeRequiredState(result.updateUrl)
                        result.isBanned -> handleBannedState()
                        else -> {
                            val errorTextResId = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)
                            // Retry is offered unless the server reported a client error (HTTP < 500)
                            val isServerFailure = (result.httpCode ?: 500) >= 500
                            val action = if (isServerFailure) RetryAction.BUY_SUBSCRIPTION else null
                            _events.send(ShamTunnelEvent.ShowSnackbar(errorTextResId, action))
                        }
                    }
                }
            }
        }
    }

    // Checks the status of the invoice being shown and updates the state from the server's answer.
    fun pollSubscriptionStatusIfNeeded() {
        // There is no loop here; each call makes at most one status request for the invoice on
        // screen. Each guard returns without a request: offline, no invoice, an invoice being
        // created, or activation already shown.
        val state = _uiState.value
        if (!state.isOnline) return
        val currentInvoice = state.currentInvoice ?: return
        if (state.isCreatingInvoice || state.isSubscriptionActivatedSuccess) return

        // The status is lowercased with Locale.ROOT, so matching does not depend on the device
        // language.
        val status = currentInvoice.status.lowercase(Locale.ROOT)
        // An invoice that went to review is dropped locally, without a request.
        if (status == "review") {
            _uiState.update { it.copy(currentInvoice = null) }
            return
        }
        if (status == "expired" || status == "cancelled") return

        // An invoice past its expiry time is not polled any more.
        val expiresAtMillis = AuthRepository.parseIsoTimestampMillis(currentInvoice.expiresAt)
        // nowMillis is refreshed by the ticker once a second, so expiry can be detected up to
        // about a second late. A null parse result keeps polling.
        if (expiresAtMillis != null && expiresAtMillis <= state.nowMillis) return

        viewModelScope.launch {
            when (val result = authRepository.getSubscriptionStatus(currentInvoice.invoiceNumber)) {
                is ApiResult.Success -> {
                    val data = result.data
                    val invoice = data.invoice
                    val profile = data.me ?: _uiState.value.userProfile
                    // Review can be signalled in three ways: the manual flag, the deposit status
                    // or the invoice status.
                    val underReview = data.manual ||
                        data.deposit?.status.equals("review", ignoreCase = true) ||
                        invoice.status.equals("review", ignoreCase = true)

                    if (underReview) {
                        _uiState.update {
                            it.copy(
                                userProfile = profile,
                                nowMillis = System.currentTimeMillis(),
                                currentInvoice = null,
                                isManualReviewSubmitted = true
                            )
                        }
                        // The channel is buffered, so the event is queued in order before refreshMe
                        // and loadHistory run.
                        _events.send(ShamTunnelEvent.NavigateBackFromInvoice)
                        refreshMe()
                        loadHistory()
                        return@launch
                    }

                    // The purpose is accepted from either the returned invoice or the stored one.
                    val isPlanInvoice = invoice.purpose.equals("plan", ignoreCase = true) ||
                        currentInvoice.purpose.equals("plan", ignoreCase = true)
                    _uiState.update {
                        it.copy(
                            userProfile = profile,
                            nowMillis = System.currentTimeMillis(),
                            currentInvoice = invoice
                        )
                    }
                    // Activation is shown when the server marks the invoice activated, or, for a
                    // plan invoice, when the profile is already active. Example: a plan invoice
                    // not yet activated with profile state "active" runs the plan flow, while a
                    // top-up invoice in the same case keeps being polled.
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

    fun verifyOperation() {
        val state = _uiState.value
        // Only one verification runs at a time, and only while online.
        if (state.isVerifyingPayment || !state.isOnline) return

        // The operation number is trimmed; an empty one sets the field error and shows a snackbar
        // without sending a request.
        val refId = state.operationNumber.trim()
        if (refId.isEmpty()) {
            _uiState.update {
                it.copy(
                    verificationErrorResId = R.string.subscribe_verify_empty_error,
                )
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_verify_empty_error))
            }
            return
        }

        // With no invoice, or with a blank invoice number, the error offers CREATE_INVOICE, since
        // there is nothing to verify.
        val invoice = state.currentInvoice ?: run {
            _uiState.update {
                it.copy(verificationErrorResId = R.string.error_invoice_not_found)
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invoice_not_found, RetryAction.CREATE_INVOICE))
            }
            return
        }

        if (invoice.invoiceNumber.isBlank()) {
            _uiState.update {
                it.copy(verificationErrorResId = R.string.error_invoice_not_found)
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invoice_not_found, RetryAction.CREATE_INVOICE))
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isVerifyingPayment = true,
                    verificationErrorResId = null,
                )
            }

            when (val result = authRepository.verifySubscription(invoice.invoiceNumber, refId)) {
                is ApiResult.Success -> {
                    val verifiedInvoice = result.data.invoice
                    val updatedProfile = result.data.me ?: _uiState.value.userProfile
                    val deposit = result.data.deposit
                    val isReviewState =
                        result.data.manual ||
                        deposit?.status.equals("review", ignoreCase = true) ||
                        verifiedInvoice.status.equals("review", ignoreCase = true)

                    if (!isReviewState) {
                        val verifiedAsPlanInvoice = verifiedInvoice.purpose.equals("plan", ignoreCase = true) ||
                            invoice.purpose.equals("plan", ignoreCase = true)
                        _uiState.update {
                            it.copy(
                                isVerifyingPayment = false,
                                userProfile = updatedProfile,
                                currentInvoice = verifiedInvoice,
                                nowMillis = System.currentTimeMillis(),
                            )
                        }
                        // Same plan fallback as polling: an unactivated plan invoice still counts
                        // when the returned profile is active. Anything else that is not activated
                        // is a failed verification, and the returned invoice is kept for another
                        // try.
                        val canUseVerifiedPlanFallback = verifiedAsPlanInvoice &&
                            updatedProfile?.state.equals("active", ignoreCase = true)
                        if (!verifiedInvoice.activated && !canUseVerifiedPlanFallback) {
                            _uiState.update {
                                it.copy(verificationErrorResId = R.string.error_verify_failed)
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
                            nowMillis = System.currentTimeMillis(),
                            verificationErrorResId = null,
                            isManualReviewSubmitted = true,
                        )
                    }
                    // The snackbar is queued before the navigation event, so it is delivered
                    // first.
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.manual_deposit_review_notice))
                    _events.send(ShamTunnelEvent.NavigateBackFromInvoice)
                    refreshMe()
                    loadHistory()
                }

                is ApiResult.NeedsSubscription -> {
                    // A 402 is reported as a failed verification, not as a missing subscription.
                    _uiState.update {
                        it.copy(
                            isVerifyingPayment = false,
                            verificationErrorResId = R.string.error_verify_failed,
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_verify_failed))
                }

                is ApiResult.ServerError -> {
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
                            verificationErrorResId = resolvedError,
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
                    // Offline keeps the error on the form and offers VERIFY_PAYMENT as a retry.
                    _uiState.update {
                        it.copy(
                            isVerifyingPayment = false,
                            verificationErrorResId = R.string.error_no_internet,
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet, RetryAction.VERIFY_PAYMENT))
                }

                is ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isVerifyingPayment = false) }
                    handleUnauthorizedSession()
                }
            }
        }
    }


    /**
     * Submits a manual deposit for admin review: checks the amount and the
     * operation number, sends the request and reports the outcome as one-off
     * events. Only a successful submit refreshes the profile and the history.
     */
    fun submitManualDeposit() {
        // Guards run in this order: a submission in flight, offline, an empty amount, an amount
        // outside the manual limits, an empty operation number. Each failing check after the first
        // two sets manualDepositErrorResId for the form and sends a snackbar with no retry.
        val state = _uiState.value
        if (state.isSubmittingManualDeposit) return
        if (!state.isOnline) return
        val trimmedInput = state.topUpAmountInput.trim()
        // Empty input is reported here because validation leaves the error blank for an empty
        // field.
        if (trimmedInput.isEmpty()) {
            _uiState.update {
                it.copy(
                    topUpValidationErrorResId = R.string.error_bad_amount,
                    topUpValidationLimitUsd = null,
                    manualDepositErrorResId = R.string.error_bad_amount
                )
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(
                    messageResId = R.string.error_bad_amount,
                    retryAction = null
                ))
            }
            return
        }
        // Always checks against the manual limits, 1.0 to 200.0 USD, whatever form is shown.
        if (!validateCurrentTopUpInput(forManualDeposit = true)) {
            val validationErrorResId = _uiState.value.topUpValidationErrorResId ?: R.string.error_bad_amount
            val limit = _uiState.value.topUpValidationLimitUsd?.let(AuthRepository::formatUsdAmount)
            // The form's banner has no limit to show, so it names the rule the amount broke.
            _uiState.update {
                // Example: an amount credited at 0.5 USD shows the min string with the formatted
                // 1.0 limit in the snackbar, and error_amount_too_small on the form.
                it.copy(manualDepositErrorResId = when (validationErrorResId) {
                    R.string.topup_validation_min_usd -> R.string.error_amount_too_small
                    R.string.topup_validation_max_usd -> R.string.error_amount_too_large
                    else -> validationErrorResId
                })
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(
                    messageResId = validationErrorResId,
                    retryAction = null,
                    formatArg = limit
                ))
            }
            return
        }
        // Manual deposits require the operation number.
        val refText = state.operationNumber.trim()
        if (refText.isEmpty()) {
            _uiState.update {
                it.copy(
                manualDepositErrorResId = R.string.subscribe_verify_empty_error
            )
            }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(
                    messageResId = R.string.subscribe_verify_empty_error,
                    retryAction = null
                ))
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(
                isSubmittingManualDeposit = true,
                manualDepositErrorResId = null
            ) }
            // The trimmed amount text and the currency come from the call-time snapshot; edits
            // made during the request are not sent.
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
                    // A profile returned with the deposit replaces the shown one; null keeps the
                    // current profile.
                    val profile = refreshedMe ?: _uiState.value.userProfile
                    _uiState.update {
                        it.copy(
                            operationNumber = "",
                            isSubmittingManualDeposit = false,
                            userProfile = profile,
                            isManualReviewSubmitted = true,
                            manualDepositErrorResId = null
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = R.string.manual_deposit_review_notice,
                        retryAction = null
                    ))
                    // The review notice is queued before the navigation, so it is delivered first.
                    _events.send(ShamTunnelEvent.NavigateBackFromInvoice)
                    // Refresh the profile and the deposit history after a successful submit.
                    refreshMe()
                    loadHistory()
                }
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isSubmittingManualDeposit = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isSubmittingManualDeposit = false,
                            manualDepositErrorResId = R.string.error_no_internet
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = R.string.error_no_internet,
                        retryAction = RetryAction.SUBMIT_MANUAL_DEPOSIT
                    ))
                }
                is ApiResult.NeedsSubscription -> {
                    // Not expected for manual deposits; fall back to a generic
                    // server error so the user isn't stuck on a blank spinner.
                    _uiState.update {
                        it.copy(
                            isSubmittingManualDeposit = false,
                            manualDepositErrorResId = R.string.error_server
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = R.string.error_server,
                        retryAction = null
                    ))
                }
                is ApiResult.ServerError -> {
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
                    // Example: AMOUNT_TOO_SMALL with no minUsd stores limit 1.0 and the min
                    // string, and BAD_AMOUNT stores the mapped error with no new limit. For other
                    // codes the amount field keeps its previous error and limit, while the form
                    // banner always shows the mapped error.
                    val newValidationStringRes: Int = if (result.errorCode == "AMOUNT_TOO_SMALL") {
                        if (newLimit != null) R.string.topup_validation_min_usd else mapped
                    } else if (result.errorCode == "AMOUNT_TOO_LARGE" && newLimit != null) {
                        R.string.topup_validation_max_usd
                    } else {
                        mapped
                    }
                    val isAmountError = result.errorCode == "AMOUNT_TOO_SMALL" ||
                        result.errorCode == "AMOUNT_TOO_LARGE" ||
                        result.errorCode == "BAD_AMOUNT"
                    _uiState.update {
                        it.copy(
                            isSubmittingManualDeposit = false,
                            topUpValidationErrorResId = if (isAmountError) newValidationStringRes else it.topUpValidationErrorResId,
                            topUpValidationLimitUsd = newLimit ?: it.topUpValidationLimitUsd,
                            manualDepositErrorResId = mapped
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(
                        messageResId = mapped,
                        retryAction = if (isTransient) RetryAction.SUBMIT_MANUAL_DEPOSIT else null
                    ))
                }
            }
        }
    }

    /**
     * Shared end of a successful payment. The profile and settings are refreshed, the tile and
     * widgets updated, a snackbar sent, and after a 1.2 s pause the navigation event follows. It
     * suspends its caller through the pause, so plan invoices go home and top-ups go back from the
     * deposit screen only after that wait.
     */
    private suspend fun handleInvoiceActivated(updatedProfile: UserProfile?, isPlanInvoice: Boolean = false) {
        _uiState.update { current ->
            current.copy(
                userProfile = updatedProfile ?: current.userProfile,
                isSubscriptionActivatedSuccess = true,
                tunnelSettings = authRepository.getTunnelSettings()
            )
        }
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        if (isPlanInvoice) {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_direct_activated_success))
            delay(1200)
            _events.send(ShamTunnelEvent.NavigateToHome)
        } else {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_activated_success))
            delay(1200)
            _events.send(ShamTunnelEvent.NavigateBackFromDeposit)
        }
    }

    /**
     * Locks the app behind the upgrade screen. The intent flags are cleared first so no loop
     * restarts the tunnel, then the flag and URL are persisted and the tunnel is stopped. Only
     * after the tile, widgets and service are refreshed do the state and the navigation change. A
     * null or blank URL falls back to the stored one.
     */
    internal suspend fun handleUpgradeRequiredState(rawUpdateUrl: String? = null) {
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false

        val resolvedUrl = rawUpdateUrl?.takeIf { it.isNotBlank() } ?: authRepository.getUpgradeUrl()
        authRepository.setUpgradeRequired(true, resolvedUrl)

        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
        // Refresh tile, widgets and foreground service once the tunnel is down
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        ShamTunnelForegroundService.syncWithSettings(appContext)

        // The request flags listed here are reset so their spinners do not stay under the upgrade
        // screen.
        _uiState.update {
            it.copy(
                isAuthenticating = false,
                isRefreshingProfile = false,
                isVerifyingPayment = false,
                isCreatingInvoice = false,
                isFetchingVpnConfig = false,
                isUpgradeRequired = true,
                updateUrl = resolvedUrl
            )
        }
        _events.send(ShamTunnelEvent.NavigateToUpgradeRequired)
    }

    /**
     * Clears the stored session before setting the ban, so a restart takes the banned branch in
     * init and never restores the session. It then stops the tunnel with the cache cleared,
     * refreshes the tile, widgets and service, and shows the banned screen.
     */
    internal suspend fun handleBannedState() {
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false

        authRepository.clearAuthSession()
        authRepository.setBanned(true)

        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
        // Refresh tile, widgets and foreground service once the tunnel is down
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        ShamTunnelForegroundService.syncWithSettings(appContext)

        // The profile is removed and the user marked unauthenticated, along with the in-flight
        // request flags.
        _uiState.update {
            it.copy(
                isAuthenticated = false,
                isAuthenticating = false,
                userProfile = null,
                isRefreshingProfile = false,
                isVerifyingPayment = false,
                isCreatingInvoice = false,
                isFetchingVpnConfig = false,
                isBanned = true
            )
        }
        _events.send(ShamTunnelEvent.NavigateToBanned)
    }

    /**
     * Asks the server whether the device is still banned. An unban clears the flag, marks the user
     * unauthenticated and sends them to login. A confirmed ban or an inconclusive answer re-enters
     * handleBannedState only when initialStartup is true; later checks change nothing unless an
     * upgrade is required.
     */
    fun checkDeviceBanStatus(initialStartup: Boolean = false) {
        viewModelScope.launch {
            val result = authRepository.getDeviceStatus()
            if (result is ApiResult.Success) {
                val isBanned = result.data
                if (!isBanned) {
                    authRepository.setBanned(false)
                    _uiState.update {
                        it.copy(
                            isAuthenticated = false,
                            isBanned = false
                        )
                    }
                    _events.send(ShamTunnelEvent.NavigateToLogin)
                } else {
                    if (initialStartup) {
                        handleBannedState()
                    }
                }
            } else if (result is ApiResult.ServerError) {
                if (result.isUpgradeRequired) {
                    handleUpgradeRequiredState(result.updateUrl)
                } else {
                    // An error that is neither an upgrade nor conclusive falls back to the stored
                    // ban flag, and only at startup.
                    if (initialStartup && authRepository.isBanned()) {
                        handleBannedState()
                    }
                }
            } else {
                if (initialStartup && authRepository.isBanned()) {
                    handleBannedState()
                }
            }
        }
    }

    // Log out user because the token was rejected by the backend
    private suspend fun handleUnauthorizedSession() {
        // Forced sign-out after a 401. The intent flags are cleared first, the tunnel is stopped
        // with the cache cleared and the request flags reset. The expiry snackbar is queued before
        // the navigation to login.
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false

        disconnectTunnelInternal(targetStatus = VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

        _uiState.update {
            it.copy(
                isAuthenticated = false,
                isConnected = false,
                reconnectAttempt = 0,
                isFetchingVpnConfig = false,
                isRefreshingProfile = false
            )
        }
        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_session_expired))
        _events.send(ShamTunnelEvent.NavigateToLogin)
    }

    // Generate and persist PKCE verifier/challenge before launching browser
    fun preparePkceLoginUrl(): String {
        // Must run before the browser opens, because the stored verifier is what
        // handleAuthDeepLink later pairs with the returned code.
        val challenge = authRepository.generateAndStorePkceChallenge()
        return AuthRepository.buildLoginUrl(challenge)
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
        // A URI that consumeValidDeepLink rejects yields null and is ignored without any message.
        // An accepted one yields the code and verifier to exchange.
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

        // A code that arrives with no stored verifier is reported and never exchanged.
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
            // Every result branch below resets isAuthenticating, so the spinner never outlives the
            // request.
            _uiState.update { it.copy(isAuthenticating = true) }
            when (val tokenResponse = authRepository.exchangeCodeForToken(code, verifier)) {
                is ApiResult.Success -> {
                    // The flag is marked as soon as it is read, so showFirstRunWelcomeDialog is true
                    // only after the first successful exchange.
                    val isFirstRun = !authRepository.hasShownWelcomeDialog()
                    if (isFirstRun) {
                        authRepository.markWelcomeDialogShown()
                    }
                    _uiState.update {
                        it.copy(
                            isAuthenticating = false,
                            isAuthenticated = true,
                            userProfile = tokenResponse.data,
                            tunnelSettings = authRepository.getTunnelSettings(),
                            showFirstRunWelcomeDialog = isFirstRun
                        )
                    }

                    // Load regions and history now that the user is authenticated
                    loadRegions()
                    loadHistory()

                    // Navigation follows the two loads, which only launch their own coroutines and
                    // do not hold it up.
                    _events.send(ShamTunnelEvent.NavigateToHome)
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isAuthenticating = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
                // A 401 here means the code exchange was refused, so it shows an invalid-code
                // message rather than running the session-expired flow.
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isAuthenticating = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_invalid_auth_code))
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isAuthenticating = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_required))
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isAuthenticating = false) }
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
        // Persisted as well as hidden, so the welcome dialog is not offered again on later
        // sign-ins.
        authRepository.markWelcomeDialogShown()
        _uiState.update { it.copy(showFirstRunWelcomeDialog = false) }
    }

    /**
     * Single entry point for connect and disconnect taps. It returns at once while a config fetch,
     * connect or reconnect is in progress, and a connected tunnel is torn down. Otherwise, online
     * and with a usable subscription, it reuses or fetches a config and asks for VPN consent
     * before the tunnel starts.
     */
    fun toggleConnection(isRetryAttempt: Boolean = false, forceNewIp: Boolean = false) {
        val currentState = _uiState.value
        if (currentState.isFetchingVpnConfig ||
            currentState.tunnelStatus == VpnTunnelStatus.CONNECTING ||
            currentState.tunnelStatus == VpnTunnelStatus.RECONNECTING
        ) return

        // Either flag counts, since isConnected and tunnelStatus are set on different paths.
        val isConnected = currentState.isConnected || currentState.tunnelStatus == VpnTunnelStatus.CONNECTED

        if (isConnected) {
            // The intent is cleared before the teardown, so the drop callbacks and monitors treat
            // it as a user disconnect and do not reconnect.
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            authRepository.recordConnectionEvent("disconnected", "user_disconnect")
            viewModelScope.launch {
                disconnectTunnelInternal(targetStatus = VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
            }
            return
        }

        if (!currentState.isOnline) return

        // Expired or exhausted profiles go to the subscription screen without contacting the
        // server.
        if (currentState.userProfile?.state == "expired" || currentState.userProfile?.state == "data_exhausted") {
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }

        viewModelScope.launch {
            val effectiveMode = authRepository.getEffectiveTunnelMode(_uiState.value.userProfile?.premium)
            // Selected-apps mode with no apps chosen fails before any status change or request.
            if (effectiveMode == TunnelMode.SELECTED_APPS && _uiState.value.tunnelSettings.selectedPackages.isEmpty()) {
                authRepository.recordConnectionEvent("failed", "no_selected_apps")
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_selected_apps))
                return@launch
            }

            // From here on the attempt counts as wanted. The handshake flag starts false, so
            // onUnexpectedTunnelDrop does not retry a drop that comes before the first handshake.
            userWantsConnected = true
            hasEstablishedHandshakeInSession = false
            VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTING, appContext)

            // The cached config is only usable when it was fetched for the same tunnel mode
            val cachedConfigForMode = if (inMemoryConfigMode == effectiveMode) inMemoryWireGuardConfig else null

            // A fetch is needed when a new IP is forced, the exit mode is NORMAL, a new IP is
            // pending, or the retry policy asks for one given the cached config and the failure
            // count. Example: another exit mode, no pending IP, a cached config for this mode and
            // a policy that allows reuse take the cached path with no request.
            val needsFetch = forceNewIp ||
                authRepository.getExitMode() == ExitMode.NORMAL ||
                authRepository.isPendingNewIp() ||
                VpnTunnelManager.shouldRefetchVpnConfigOnRetry(
                    hasCachedConfig = !cachedConfigForMode.isNullOrBlank(),
                    failedRetriesSoFar = failedConnectRetriesSinceFetch
                )

            if (!needsFetch && !cachedConfigForMode.isNullOrBlank()) {
                // Reuse is logged only for retries or after failures, so a first connect with a
                // fresh cache leaves no entry.
                if (isRetryAttempt || failedConnectRetriesSinceFetch > 0) {
                    authRepository.recordConnectionEvent("retry", "reuse_cached_config")
                }
                _uiState.update {
                    it.copy(
                        isFetchingVpnConfig = false,
                        tunnelStatus = VpnTunnelStatus.CONNECTING
                    )
                }
                requestConsentOrStartTunnel()
                return@launch
            }

            _uiState.update { it.copy(isFetchingVpnConfig = true, tunnelStatus = VpnTunnelStatus.CONNECTING) }

            // A connect without forceNewIp passes null rather than false, which leaves the
            // repository's default in place.
            val forceNewIpOverride = if (forceNewIp) true else null

            when (val result = authRepository.getVpnConfig(
                tunnelMode = effectiveMode,
                forceNewIp = forceNewIpOverride,
            )) {
                is ApiResult.Success -> {
                    // A logout or disconnect while the request ran wins: no tunnel is started.
                    if (!userWantsConnected) {
                        _uiState.update { it.copy(isFetchingVpnConfig = false) }
                        return@launch
                    }
                    val response = result.data
                    inMemoryWireGuardConfig = response.config
                    inMemoryConfigMode = effectiveMode
                    failedConnectRetriesSinceFetch = 0
                    ConnectionController.updateSharedConfigCache(response.config, effectiveMode)

                    _uiState.update {
                        // Without a profile, a placeholder with an empty email is built from the
                        // response. A missing accessUntil keeps the previous value.
                        it.copy(
                            userProfile = it.userProfile?.copy(
                                state = response.state,
                                accessUntil = response.accessUntil ?: it.userProfile?.accessUntil
                            ) ?: UserProfile(
                                email = "",
                                state = response.state,
                                accessUntil = response.accessUntil
                            ),
                            tunnelStatus = VpnTunnelStatus.CONNECTING,
                            isFetchingVpnConfig = false,
                            tunnelSettings = authRepository.getTunnelSettings()
                        )
                    }
                    requestConsentOrStartTunnel()
                }
                ApiResult.Unauthorized -> {
                    inMemoryWireGuardConfig = null
                    inMemoryConfigMode = null
                    ConnectionController.updateSharedConfigCache(null, null)
                    authRepository.recordConnectionEvent("failed", "http_401")
                    handleUnauthorizedSession()
                }
                is ApiResult.ServerError -> {
                    // Every server error ends the wish to connect before the branches below run.
                    userWantsConnected = false
                    if (result.isUpgradeRequired) {
                        authRepository.recordConnectionEvent("failed", "http_426_upgrade_required")
                        handleUpgradeRequiredState(result.updateUrl)
                    } else if (result.isBanned) {
                        authRepository.recordConnectionEvent("failed", "http_403_banned")
                        handleBannedState()
                    } else {
                        failedConnectRetriesSinceFetch++

                        val isPremiumRequired = result.errorCode == "PREMIUM_REQUIRED" || result.httpCode == 403

                        // PREMIUM_REQUIRED, or any 403 not flagged as a ban, is handled as a
                        // premium-only setting. The caches are dropped, premium settings enforced,
                        // the status set to DISCONNECTED and the premium dialog shown, with no
                        // retry offered. Other errors end in FAILED with a CONNECT_VPN retry, and
                        // both cases count as a failure.
                        if (isPremiumRequired) {
                            inMemoryWireGuardConfig = null
                            inMemoryConfigMode = null
                            ConnectionController.updateSharedConfigCache(null, null)
                            authRepository.enforcePremiumSettings(onlyNewIp = false)
                        }

                        // Example: a 500 with no error code is logged as http_500, and a response
                        // with neither value as http_0.
                        val errorTag = result.errorCode ?: "http_${result.httpCode ?: 0}"
                        authRepository.recordConnectionEvent("failed", errorTag)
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
                    // A 402 drops all caches and goes to the subscription screen, showing any
                    // profile that came with the response.
                    userWantsConnected = false
                    inMemoryWireGuardConfig = null
                    inMemoryConfigMode = null
                    ConnectionController.updateSharedConfigCache(null, null)
                    authRepository.recordConnectionEvent("failed", "http_402")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
                    _uiState.update {
                        it.copy(
                            isFetchingVpnConfig = false,
                            isConnected = false,
                            tunnelStatus = VpnTunnelStatus.DISCONNECTED,
                            userProfile = result.details ?: it.userProfile
                        )
                    }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_required))
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                ApiResult.NoInternet -> {
                    // Losing the connection during the request leaves a FAILED connect that counts
                    // as a failure. The cached config, if there is one, stays for the next try.
                    userWantsConnected = false
                    failedConnectRetriesSinceFetch++
                    authRepository.recordConnectionEvent("failed", "no_internet")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.FAILED, appContext)
                    _uiState.update { it.copy(isFetchingVpnConfig = false, isConnected = false, tunnelStatus = VpnTunnelStatus.FAILED) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
            }
        }
    }

    private suspend fun requestConsentOrStartTunnel() {
        // VpnService.prepare returns an Intent when the user still has to grant VPN permission,
        // and null when it is already granted. An exception from prepare also becomes null here,
        // so the flow continues as if consent were granted.
        val intent = runCatching { VpnService.prepare(appContext) }.getOrNull()
        if (intent != null) {
            // The screen launches the consent intent and reports the answer back through
            // onVpnConsentResult.
            _events.send(ShamTunnelEvent.RequestVpnConsent(intent))
        } else {
            onVpnConsentResult(true)
        }
    }

    fun onVpnConsentResult(granted: Boolean) {
        viewModelScope.launch {
            handleVpnConsentResult(granted)
        }
    }

    /** Result of the notification permission dialog; a denial does not block the tunnel. */
    fun onNotificationPermissionResult(granted: Boolean) {
        _uiState.update { it.copy(isNotificationPermissionDenied = !granted) }
        if (!granted) {
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.hint_notification_permission_denied))
            }
        }
    }

    /**
     * Each connect waits up to 40 s for the first received byte or a handshake.
     * Otherwise the status becomes FAILED and a snackbar offers to retry the connect.
     */
    internal fun startHandshakeWatchdog() {
        // Only one watchdog runs, because a new connect cancels the previous one. It polls once a
        // second for up to FIRST_HANDSHAKE_TIMEOUT_SECONDS checks and ends quietly as soon as the
        // user no longer wants the tunnel.
        handshakeWatchdogJob?.cancel()
        handshakeWatchdogJob = viewModelScope.launch {
            var established = false
            for (tick in 0 until VpnTunnelManager.FIRST_HANDSHAKE_TIMEOUT_SECONDS) {
                if (!userWantsConnected) return@launch
                // Received bytes or a handshake are enough.
                if (VpnTunnelManager.hasSeenTrafficOrHandshake(appContext)) {
                    established = true
                    break
                }
                delay(1000L)
                if (!userWantsConnected) return@launch
            }

            // The intent must still hold after the loop, so a disconnect during the last check
            // does not mark the tunnel CONNECTED.
            if (established && userWantsConnected) {
                failedConnectRetriesSinceFetch = 0
                hasEstablishedHandshakeInSession = true
                connectedSinceWallMillis = System.currentTimeMillis()
                VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTED, appContext)
                authRepository.recordConnectionEvent("connected", "handshake_ok")
                _uiState.update { st ->
                    st.copy(
                        tunnelStatus = VpnTunnelStatus.CONNECTED,
                        isConnected = true,
                        reconnectAttempt = 0
                    )
                }
                startConnectedHandshakeMonitor()
                startConnectedMeMonitor()
                startConnectedExitNetworkMonitor()
            } else if (userWantsConnected) {
                // On timeout the tunnel stops as FAILED but keeps the cached config. The watchdog
                // is the caller, so disconnectTunnelInternal does not cancel it before the retry
                // snackbar goes out.
                userWantsConnected = false
                hasEstablishedHandshakeInSession = false
                failedConnectRetriesSinceFetch++
                authRepository.recordConnectionEvent("failed", "handshake_timeout_40s")
                disconnectTunnelInternal(VpnTunnelStatus.FAILED, clearConfigCache = false)
                _events.send(
                    ShamTunnelEvent.ShowSnackbar(
                        R.string.error_vpn_handshake_timeout,
                        retryAction = RetryAction.CONNECT_VPN
                    )
                )
            }
        }
    }

    /** After CONNECTED: updates the traffic speed and reports a drop once the handshake goes stale. */
    private fun startConnectedHandshakeMonitor() {
        // Samples once a second for as long as the user wants the tunnel and isConnected is true.
        connectedHandshakeMonitorJob?.cancel()
        connectedHandshakeMonitorJob = viewModelScope.launch {
            var lastRx = 0L
            var lastTx = 0L
            // lastTs is the last time the tunnel showed signs of life; it starts at the connected
            // time, or now if that is unset.
            var lastTs = connectedSinceWallMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
            var lastSampleMs = 0L
            while (true) {
                // Leaving this loop stops both the speed updates and the stale-handshake check.
                if (!userWantsConnected || !_uiState.value.isConnected) return@launch
                val nowMs = System.currentTimeMillis()
                val (rx, tx) = VpnTunnelManager.readCurrentByteCounters(appContext)
                val (latestHandshakeMillis, _) = VpnTunnelManager.readLatestHandshakeAndRx(appContext)
                var handshakeTs = lastTs
                // Speed is computed here only while the persistent notification is off; with it
                // on, this loop leaves the traffic snapshot alone. The first sample has no
                // previous counters and reports zero speed. Example: rx going from 1_000_000 to
                // 1_250_000 between samples 1_000 ms apart passes a 250_000-byte delta over 1_000
                // ms; the elapsed time is held at 1 ms or more.
                if (!_uiState.value.tunnelSettings.persistentNotification) {
                    val snap = if (lastSampleMs == 0L) {
                        VpnTrafficSnapshot(rx, tx, 0L, 0L)
                    } else {
                        VpnTunnelManager.computeSpeedFromByteDeltas(
                            previousRxBytes = lastRx,
                            previousTxBytes = lastTx,
                            currentRxBytes = rx,
                            currentTxBytes = tx,
                            elapsedMillis = (nowMs - lastSampleMs).coerceAtLeast(1L)
                        )
                    }
                    VpnTunnelManager.updateTrafficSnapshot(snap)
                }
                // Rising received bytes count as life even without a new handshake, but not on the
                // first sample, where lastRx is still 0.
                if (rx > lastRx && lastSampleMs > 0L) {
                    handshakeTs = nowMs
                }
                // A newer handshake time from the tunnel moves the life mark forward.
                if (latestHandshakeMillis > handshakeTs) {
                    handshakeTs = latestHandshakeMillis
                }
                // Whether the tunnel is stale is decided by
                // VpnTunnelManager.isConnectedTunnelHandshakeStale, given the life mark, the
                // latest handshake and the current time.
                val deadlineExpired = VpnTunnelManager.isConnectedTunnelHandshakeStale(
                    wasAlreadyConnected = hasEstablishedHandshakeInSession,
                    connectedSinceMillis = handshakeTs,
                    latestHandshakeEpochMillis = latestHandshakeMillis,
                    nowMillis = nowMs
                )
                lastRx = rx
                lastTx = tx
                lastSampleMs = nowMs
                // onUnexpectedTunnelDrop cancels this very job along with the other monitors, so
                // the loop returns straight after the call instead of reaching the next delay.
                if (deadlineExpired) {
                    onUnexpectedTunnelDrop("no_handshake_90s")
                    return@launch
                }
                delay(1000L)
                // The life mark carries into the next sample, so it moves forward only on traffic
                // or a newer handshake.
                lastTs = handshakeTs
            }
        }
    }

    /**
     * Calls [refreshMe] once a minute while connected.
     * Stops when the user disconnects (monitor loop ends when [isConnected] is false).
     */
    private fun startConnectedMeMonitor() {
        connectedMeMonitorJob?.cancel()
        connectedMeMonitorJob = viewModelScope.launch {
            // The loop is driven by _uiState.isConnected, not userWantsConnected, and waits before
            // the first refresh.
            while (_uiState.value.isConnected) {
                delay(CONNECTED_ME_MONITOR_INTERVAL_MS)
                if (!_uiState.value.isConnected) break
                refreshMe()
            }
        }
    }

    /** Refreshes exit network data every two minutes while connected. */
    private fun startConnectedExitNetworkMonitor() {
        connectedExitNetworkMonitorJob?.cancel()
        connectedExitNetworkMonitorJob = viewModelScope.launch {
            // Fetches first and then waits, and checks isConnected again before each new round.
            while (_uiState.value.isConnected) {
                fetchExitNetworkInfo()
                delay(CONNECTED_EXIT_NETWORK_MONITOR_INTERVAL_MS)
            }
        }
    }

    fun fetchExitNetworkInfo() {
        // Without a token nothing happens, not even clearing old info.
        if (!authRepository.hasStoredToken()) return
        // When not connected, any exit info on screen is cleared instead of requested.
        if (!_uiState.value.isConnected) {
            _uiState.update { it.copy(exitLocationInfo = null) }
            return
        }
        viewModelScope.launch {
            when (val result = authRepository.getExitNetworkInfo()) {
                is ApiResult.Success -> {
                    // The connection is checked again after the response, so info that arrives
                    // after a disconnect is dropped.
                    if (!_uiState.value.isConnected) return@launch
                    _uiState.update { it.copy(exitLocationInfo = result.data) }
                }
                ApiResult.Unauthorized -> handleUnauthorizedSession()
                is ApiResult.ServerError -> {
                    if (result.isUpgradeRequired) {
                        handleUpgradeRequiredState(result.updateUrl)
                    } else if (result.isBanned) {
                        handleBannedState()
                    } else {
                        // Other server errors, and every remaining result, clear the info rather
                        // than leave old data on screen.
                        _uiState.update { it.copy(exitLocationInfo = null) }
                    }
                }
                else -> _uiState.update { it.copy(exitLocationInfo = null) }
            }
        }
    }

    /**
     * Shared teardown used by every disconnect path. It cancels the loops, forgets the handshake
     * and connection time, optionally drops the config cache and failure count, stops the tunnel
     * with the given status and resets the connection fields of the UI state. It never touches
     * userWantsConnected, so callers that mean to stay down clear it first.
     */
    internal suspend fun disconnectTunnelInternal(
        targetStatus: VpnTunnelStatus,
        clearConfigCache: Boolean = false
    ) {
        // Monitors and the reconnect job are cancelled before the tunnel stops, so no loop fires
        // another request against a stopping tunnel. The watchdog or reconnect loop that gives up
        // and calls this is not cancelled, or the stop below would never run.
        val caller = currentCoroutineContext()[Job]
        handshakeWatchdogJob?.takeIf { it !== caller }?.cancel()
        connectedHandshakeMonitorJob?.cancel()
        connectedMeMonitorJob?.cancel()
        connectedExitNetworkMonitorJob?.cancel()
        reconnectJob?.takeIf { it !== caller }?.cancel()
        hasEstablishedHandshakeInSession = false
        connectedSinceWallMillis = 0L
        // With clearConfigCache = false the config and failure count are kept. The watchdog
        // timeout, the exhausted reconnect loop and confirmReconnectNow take this path, so a retry
        // can reuse them.
        if (clearConfigCache) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            failedConnectRetriesSinceFetch = 0
            ConnectionController.updateSharedConfigCache(null, null)
        }
        // The given status, DISCONNECTED or FAILED, goes to both the tunnel manager and the UI
        // state.
        VpnTunnelManager.stopTunnel(appContext, targetStatus)
        // hasVpnConfigInMemory is read after the optional clear above, so a call with
        // clearConfigCache = true always leaves it false.
        _uiState.update {
            it.copy(
                isConnected = false,
                tunnelStatus = targetStatus,
                reconnectAttempt = 0,
                trafficSnapshot = VpnTrafficSnapshot(),
                hasVpnConfigInMemory = !inMemoryWireGuardConfig.isNullOrBlank(),
                exitLocationInfo = null
            )
        }
    }

    fun showShamCashMissingDialog() {
        _uiState.update { it.copy(showShamCashNotInstalledDialog = true) }
    }

    fun dismissShamCashMissingDialog() {
        _uiState.update { it.copy(showShamCashNotInstalledDialog = false) }
    }

    fun logout() {
        // A logout or account deletion already running makes this a no-op, since both share
        // isLoggingOut.
        if (_uiState.value.isLoggingOut) return
        
        // The intent flags are cleared before the coroutine starts, so a drop reported in between
        // does not reconnect.
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false
        viewModelScope.launch {
            _uiState.update { it.copy(isLoggingOut = true) }

            // Record disconnected event
            authRepository.recordConnectionEvent("disconnected", "logout")
            
            // Tear down the local VPN tunnel
            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

            // Invalidate the session on the server
            val result = authRepository.logout()

            // Upgrade and ban results take over from the generic sign-out; their handlers clear
            // the intent and stop the tunnel again.
            if (result is ApiResult.ServerError && result.isUpgradeRequired) {
                _uiState.update { it.copy(isLoggingOut = false) }
                handleUpgradeRequiredState(result.updateUrl)
                return@launch
            }
            if (result is ApiResult.ServerError && result.isBanned) {
                _uiState.update { it.copy(isLoggingOut = false) }
                handleBannedState()
                return@launch
            }
            
            // Any other result resets the session state and navigates to the Login screen
            _uiState.update {
                it.copy(
                    isAuthenticated = false,
                    isLoggingOut = false,
                    userProfile = null
                )
            }
            _events.send(ShamTunnelEvent.NavigateToLogin)
            
            // Show error snackbar so the user knows the server session may not be invalidated
            if (result == ApiResult.NoInternet) {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
            } else if (result is ApiResult.ServerError) {
                _events.send(ShamTunnelEvent.ShowSnackbar(AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)))
            }
        }
    }

    /**
     * Unlike logout, the tunnel and the session stay as they are until the server confirms the
     * deletion. A failure only clears the flag and reports an error, and Unauthorized or
     * NeedsSubscription results end with no message.
     */
    fun deleteAccount() {
        if (_uiState.value.isLoggingOut) return
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoggingOut = true) }

            // Invalidate account and remove local keys on server
            val result = authRepository.deleteAccount()

            if (result !is ApiResult.Success) {
                _uiState.update { it.copy(isLoggingOut = false) }
                if (result == ApiResult.NoInternet) {
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                    return@launch
                }
                if (result is ApiResult.ServerError) {
                    _events.send(ShamTunnelEvent.ShowSnackbar(AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode)))
                }
                return@launch
            }

            // Tear down the local VPN tunnel
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

            // Success: reset the session state, navigate to login and show notice
            _uiState.update {
                it.copy(
                    isAuthenticated = false,
                    isLoggingOut = false,
                    userProfile = null
                )
            }
            _events.send(ShamTunnelEvent.NavigateToLogin)
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.account_delete_done))
        }
    }

    // Refreshes the current time in the UI state once per second
    private fun startTicker() {
        // Runs for the whole life of the view model. Each tick writes a new nowMillis, so
        // collectors of uiState receive a new value every second.
        viewModelScope.launch {
            // Wait one second before the first tick
            delay(1000L)
            while (true) {
                _uiState.update { it.copy(nowMillis = System.currentTimeMillis()) }
                delay(1000L)
            }
        }
    }

    fun onOperationNumberChange(newOperationNumber: String) {
        // Stored exactly as typed; trimming happens where the value is used.
        _uiState.update { it.copy(operationNumber = newOperationNumber) }
    }

    /**
     * Handle wallet copy action: set the copied flag, show a snackbar, and clear the flag after 2.5 seconds.
     */
    fun onWalletCopied() {
        _uiState.update { current ->
            current.copy(isWalletCopied = true)
        }
        viewModelScope.launch {
            // Show native-style feedback Snackbar
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_copied_snackbar))
            // Clear the copied flag after 2.5 seconds
            delay(2500)
            _uiState.update { current ->
                current.copy(isWalletCopied = false)
            }
        }
    }

    /** Returns true if the current or cached user profile is premium */
    private fun isUserPremiumAllowed(): Boolean {
        // Falls back to the repository's cached profile when the state holds none; no profile at
        // all counts as not premium.
        val profile = _uiState.value.userProfile ?: authRepository.getCachedProfile()
        val isPremium = profile?.premium ?: false
        return isPremium
    }

    /** Navigates to the subscription screen */
    fun showPremiumOnlyDialog() {
        viewModelScope.launch {
            _events.send(ShamTunnelEvent.NavigateToSubscription)
        }
    }

    /** Closes the premium/server subscribe dialog */
    fun dismissPremiumOnlyDialog() {
        _uiState.update { it.copy(showPremiumRequiredDialog = false) }
    }

    /** Handle tunnel mode changes. Triggers reconnect confirm dialog if changed while connected */
    fun onTunnelModeSelected(newMode: TunnelMode) {
        // Persists the mode and drops the caches on a real change, so the next connect fetches a
        // config for the new mode. A reconnect is asked for only when the tunnel is up.
        val current = _uiState.value.tunnelSettings.tunnelMode
        val changed = current != newMode
        
        authRepository.setTunnelMode(newMode)

        // Clear the in-memory config caches when the mode changes
        if (changed) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            ConnectionController.updateSharedConfigCache(null, null)
        }

        val isConnected = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        val shouldConfirm = changed && isConnected

        _uiState.update { 
            it.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                showReconnectConfirmDialog = if (shouldConfirm) true else it.showReconnectConfirmDialog
            )
        }

        // If user chooses Selected Apps immediately, pop the installed apps picker
        if (newMode == TunnelMode.SELECTED_APPS) {
            // Choosing selected-apps mode opens the picker at once, even when that mode was
            // already selected.
            openInstalledAppsPicker()
        }
    }

    /** Handle block other apps toggle. Reconnects right away if changed while connected */
    fun onBlockOtherAppsChanged(enabled: Boolean) {
        // Non-premium users cannot turn blocking off. It is forced back to true, the shown
        // settings are read again, and the user is sent to subscriptions.
        if (!isUserPremiumAllowed()) {
            authRepository.setBlockOtherAppsEnabled(true)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        val changed = _uiState.value.tunnelSettings.blockOtherAppsInShamOnly != enabled
        authRepository.setBlockOtherAppsEnabled(enabled)
        val isConnected = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED

        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }

        // A change while connected reconnects at once without the confirmation prompt, unlike
        // mode, exit and app changes.
        if (changed && isConnected) {
            confirmReconnectNow()
        }
    }

    /** Handle auto reconnect toggle */
    fun onAutoReconnectChanged(enabled: Boolean) {
        // Non-premium users get auto-reconnect forced off. onUnexpectedTunnelDrop reads this
        // setting, so with it off a drop ends the session.
        if (!isUserPremiumAllowed()) {
            authRepository.setAutoReconnectEnabled(false)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        authRepository.setAutoReconnectEnabled(enabled)
        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
    }

    /** Handle start on boot toggle */
    fun onStartOnBootChanged(enabled: Boolean) {
        // Non-premium users get start on boot forced off and are sent to subscriptions.
        if (!isUserPremiumAllowed()) {
            authRepository.setStartOnBootEnabled(false)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        authRepository.setStartOnBootEnabled(enabled)
        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
    }

    fun onPersistentNotificationChanged(enabled: Boolean) {
        // Non-premium users get the notification forced off and the foreground service stopped.
        if (!isUserPremiumAllowed()) {
            authRepository.setPersistentNotificationEnabled(false)
            ShamTunnelForegroundService.stop(appContext)
            _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.NavigateToSubscription)
            }
            return
        }
        authRepository.setPersistentNotificationEnabled(enabled)
        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
        // Enabling asks for notification permission and starts the service without waiting for the
        // answer; onNotificationPermissionResult records a denial and leaves the service running.
        // The same setting decides whether startConnectedHandshakeMonitor computes traffic speed
        // itself.
        if (enabled) {
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.RequestNotificationPermission)
            }
            ShamTunnelForegroundService.start(appContext)
        } else {
            ShamTunnelForegroundService.stop(appContext)
        }
    }

    fun openInstalledAppsPicker() {
        // The spinner shows only when no list is cached. The list is queried again on every open
        // and replaces the cached one.
        _uiState.update { s ->
            s.copy(
                isLoadingInstalledApps = s.installedLaunchableApps.isEmpty(),
                showInstalledAppsPicker = true
            )
        }
        viewModelScope.launch {
            val loaded = queryInstalledApps()
            _uiState.update { it.copy(installedLaunchableApps = loaded, isLoadingInstalledApps = false) }
        }
    }

    fun closeInstalledAppsPicker() {
        _uiState.update { it.copy(showInstalledAppsPicker = false) }
    }

    /**
     * Toggles a package in the per-app routing selection. When the tunnel is up in
     * selected-apps mode, the reconnect prompt is shown so the change can take effect.
     */
    fun toggleSelectedPackage(packageName: String) {
        // Names are trimmed, and a blank name is ignored. Toggling the same package twice restores
        // the previous set.
        val canonical = packageName.trim()
        if (canonical.isEmpty()) return
        val updated = authRepository.selectedPackages.toMutableSet().apply {
            if (contains(canonical)) remove(canonical) else add(canonical)
        }
        authRepository.selectedPackages = updated
        // The mode is read from the UI state, which was refreshed from storage on the last
        // settings change.
        val isConnected = _uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTED
        val selectedAppsMode = _uiState.value.tunnelSettings.tunnelMode == TunnelMode.SELECTED_APPS
        _uiState.update {
            it.copy(
                tunnelSettings = authRepository.getTunnelSettings(),
                showReconnectConfirmDialog = if (isConnected && selectedAppsMode) true else it.showReconnectConfirmDialog
            )
        }
    }

    /** Clears all per-app routing selections */
    fun clearSelectedPackages() {
        // Clearing raises no reconnect prompt, even while connected. toggleConnection then refuses
        // to start selected-apps mode with the empty set.
        authRepository.selectedPackages = emptySet()
        _uiState.update { it.copy(tunnelSettings = authRepository.getTunnelSettings()) }
    }

    /** Dismiss reconnect dialog without reconnecting */
    fun dismissReconnectDialog() {
        _uiState.update { it.copy(showReconnectConfirmDialog = false) }
    }

    /** Reconnect with updated app selection */
    fun confirmReconnectNow() {
        // Order matters: the prompt closes, the intent is cleared and the tunnel stopped with the
        // config kept, and only then does toggleConnection(true) run. disconnectTunnelInternal has
        // already set isConnected to false and the status to DISCONNECTED, so toggleConnection
        // takes the connect path. Called any earlier, it would see a connected tunnel and
        // disconnect instead.
        _uiState.update { it.copy(showReconnectConfirmDialog = false) }
        viewModelScope.launch {
            userWantsConnected = false
            hasEstablishedHandshakeInSession = false
            authRepository.recordConnectionEvent("retry", "settings_changed_reconnect")
            disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = false)
            toggleConnection(true)
        }
    }

    fun onVpnSettingsUnavailable() {
        viewModelScope.launch {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.settings_vpn_settings_unavailable))
        }
    }

    fun handleExternalOpenReason(reason: String) {
        viewModelScope.launch {
            processExternalOpenReason(reason)
        }
    }

    /**
     * Loads the proxy account data under the same token and online guards as the other loaders;
     * the previous proxy error is cleared when the request starts.
     */
    fun loadProxyMe() {
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingProxyMe = true, proxyErrorMessage = null) }
            when (val result = authRepository.getProxyMe()) {
                is ApiResult.Success -> {
                    val data = result.data
                    // A max below 1 is raised to 1, and the selected GB is clamped into the new
                    // range, so a selection of 30 with maxBuyGb 20 becomes 20.
                    val maxGb = data.maxBuyGb.coerceAtLeast(1)
                    _uiState.update { state ->
                        state.copy(
                            userProfile = data.me ?: state.userProfile,
                            proxyMe = data,
                            isLoadingProxyMe = false,
                            proxySelectedBuyGb = state.proxySelectedBuyGb.coerceIn(1, maxGb)
                        )
                    }
                }
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isLoadingProxyMe = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    // Proxy screens show errors inline through proxyErrorMessage, resolved to text
                    // here, rather than as snackbars.
                    _uiState.update { it.copy(isLoadingProxyMe = false, proxyErrorMessage = appContext.getString(R.string.error_no_internet)) }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isLoadingProxyMe = false) }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isLoadingProxyMe = false) }
                    handleProxyServerError(result)
                }
            }
        }
    }

    /**
     * Selects how many GB to buy, clamped to 1..maxBuyGb from proxy-me
     * (100 while proxy-me is not loaded yet).
     */
    fun onSelectProxyBuyGb(gb: Int) {
        // Example: maxBuyGb 20 turns a pick of 25 into 20, and maxBuyGb 0 allows only 1.
        val max = _uiState.value.proxyMe?.maxBuyGb ?: 100
        val clamped = gb.coerceIn(1, max.coerceAtLeast(1))
        _uiState.update { it.copy(proxySelectedBuyGb = clamped, proxyBuyInsufficientMissingUsd = null, proxyErrorMessage = null) }
    }

    /**
     * Splits [proxyGb] of data through the backend; only one proxy mutation
     * runs at a time.
     */
    fun splitProxyData(proxyGb: Double) {
        if (!_uiState.value.isOnline) return
        // isMutatingProxy is shared by split, combine, buy, create, update, rotate and revoke, so
        // only one of them runs at a time.
        if (_uiState.value.isMutatingProxy) return

        viewModelScope.launch {
            _uiState.update { it.copy(isMutatingProxy = true, proxyErrorMessage = null) }
            when (val result = authRepository.splitProxyData(proxyGb)) {
                is ApiResult.Success -> applyProxyMutationSuccess(result.data)
                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isMutatingProxy = false, proxyErrorMessage = appContext.getString(R.string.error_no_internet)) }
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

    fun combineProxyData() {
        if (_uiState.value.isOnline && !_uiState.value.isMutatingProxy) {
            viewModelScope.launch {
                // Mark the proxy action as in flight and clear the previous message.
                _uiState.update { it.copy(isMutatingProxy = true, proxyErrorMessage = null) }
                val result = authRepository.combineProxyData()
                when (result) {
                    is ApiResult.Success -> applyProxyMutationSuccess(result.data)

                    ApiResult.Unauthorized -> {
                        _uiState.update { it.copy(isMutatingProxy = false) }
                        handleUnauthorizedSession()
                    }

                    ApiResult.NoInternet -> {
                        _uiState.update {
                            it.copy(
                                isMutatingProxy = false,
                                proxyErrorMessage = appContext.getString(R.string.error_no_internet)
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
        if (_uiState.value.isOnline && !_uiState.value.isMutatingProxy) {
            val currentProxyMe = _uiState.value.proxyMe
            // The GB count is clamped before the request, with the same fallback as
            // onSelectProxyBuyGb; the shortfall below is computed for this clamped value.
            val safeMax = (currentProxyMe?.maxBuyGb ?: 100).coerceAtLeast(1)
            val safeGb = gb.coerceIn(1, safeMax)
            viewModelScope.launch {
                // Mark the proxy action as in flight and clear the previous messages.
                _uiState.update { it.copy(isMutatingProxy = true, proxyBuyInsufficientMissingUsd = null, proxyErrorMessage = null) }
                val result = authRepository.buyProxyData(safeGb)

                when (result) {
                    is ApiResult.Success -> {
                        applyProxyMutationSuccess(result.data)

                        // A purchase also reloads the history.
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
                                proxyErrorMessage = appContext.getString(R.string.error_no_internet)
                            )
                        }
                    }

                    is ApiResult.NeedsSubscription -> {
                        // A 402 computes the shortfall instead of navigating. The per-GB price
                        // prefers the proxy info when it is above 0, then the profile, then 0. The
                        // balance prefers the profile, then the proxy info, then 0.
                        val profileForPricing = result.details ?: _uiState.value.userProfile
                        val priceUsdPerGb =
                            currentProxyMe?.priceUsd?.takeIf { it > 0 }
                                ?: profileForPricing?.priceUsd
                                ?: 0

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
                                proxyBuyInsufficientMissingUsd = missing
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

    /** Creates a proxy key with the trimmed name; blank names are ignored. */
    fun createProxyKey(name: String) {
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) return

        viewModelScope.launch {
            // Setting the flag before the request blocks repeat calls. Clearing proxyErrorMessage
            // drops the previous message.
            _uiState.update { it.copy(isMutatingProxy = true, proxyErrorMessage = null) }
            when (val result = authRepository.createProxyKey(trimmedName)) {
                is ApiResult.Success -> {
                    val created = result.data
                    // Fields absent from the response keep their current values.
                    _uiState.update {
                        it.copy(
                            isMutatingProxy = false,
                            userProfile = created.me ?: it.userProfile,
                            proxyMe = created.proxyMe ?: it.proxyMe,
                            proxyOneTimeCreatedKey = created,
                        )
                    }
                    // The created key stays in proxyOneTimeCreatedKey until
                    // dismissOneTimeSecretDialog clears it. The proxy data is reloaded even when
                    // the response already included it.
                    loadProxyMe()
                }

                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleUnauthorizedSession()
                }

                ApiResult.NoInternet -> _uiState.update {
                    it.copy(
                        isMutatingProxy = false,
                        proxyErrorMessage = appContext.getString(R.string.error_no_internet),
                    )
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

    /**
     * All fields are sent exactly as given, with no trimming or checks here.
     */
    fun updateProxyKey(id: String, name: String, region: String, maxConc: Int, whitelist: List<String>) {
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return

        viewModelScope.launch {
            _uiState.update { it.copy(isMutatingProxy = true, proxyErrorMessage = null) }
            when (val result = authRepository.updateProxyKey(id, name, region, maxConc, whitelist)) {
                is ApiResult.Success -> applyProxyMutationSuccess(result.data)

                ApiResult.Unauthorized -> {
                    _uiState.update { it.copy(isMutatingProxy = false) }
                    handleUnauthorizedSession()
                }

                ApiResult.NoInternet -> _uiState.update {
                    it.copy(
                        isMutatingProxy = false,
                        proxyErrorMessage = appContext.getString(R.string.error_no_internet),
                    )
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

// Key rotation and key revocation actions: each runs a repository call in the view model
// scope and updates the UI state from its result.
    fun rotateProxyKey(id: String, name: String) {
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isMutatingProxy = true,
                    proxyErrorMessage = null
                )
            }
            when (val result = authRepository.rotateProxyKey(id, name)) {
                is ApiResult.Success -> {
                    // The rotated key is kept for the one-time dialog in the same way a newly
                    // created one is, and the proxy data is reloaded afterwards.
                    val data = result.data
                    _uiState.update { state ->
                        state.copy(
                            isMutatingProxy = false,
                            userProfile = data.me ?: state.userProfile,
                            proxyMe = data.proxyMe ?: state.proxyMe,
                            proxyOneTimeCreatedKey = data
                        )
                    }
                    loadProxyMe()
                }
                ApiResult.Unauthorized -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isMutatingProxy = false,
                            proxyErrorMessage = appContext.getString(R.string.error_no_internet)
                        )
                    }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleProxyServerError(result)
                }
            }
        }
    }

    fun revokeProxyKey(id: String) {
        if (!_uiState.value.isOnline || _uiState.value.isMutatingProxy) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isMutatingProxy = true,
                    proxyErrorMessage = null
                )
            }
            when (val result = authRepository.revokeProxyKey(id)) {
                is ApiResult.Success -> {
                    applyProxyMutationSuccess(result.data)
                }
                ApiResult.Unauthorized -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleUnauthorizedSession()
                }
                ApiResult.NoInternet -> {
                    _uiState.update {
                        it.copy(
                            isMutatingProxy = false,
                            proxyErrorMessage = appContext.getString(R.string.error_no_internet)
                        )
                    }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update {
                        it.copy(isMutatingProxy = false)
                    }
                    handleProxyServerError(result)
                }
            }
        }
    }

    /**
     * The dialog state is set before the request: the key id, a name that falls back to the id, a
     * spinner and an empty list, so no hosts from another key show meanwhile.
     */
    fun loadKeyTopHosts(keyId: String, keyName: String) {
        val trimmedId = keyId.trim()
        if (trimmedId.isEmpty()) return
        _uiState.update {
            it.copy(
                proxyTopHostsKeyId = trimmedId,
                proxyTopHostsKeyName = keyName.ifBlank { trimmedId },
                isLoadingProxyHosts = true,
                proxyTopHosts = emptyList()
            )
        }
        viewModelScope.launch {
            val res = authRepository.getProxyHosts(trimmedId)
            when (res) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            proxyTopHosts = res.data,
                            isLoadingProxyHosts = false
                        )
                    }
                }
                is ApiResult.Unauthorized -> {
                    // 401 and 402 clear the key id as well; a lost connection or another server
                    // error keeps it and only stops the spinner.
                    _uiState.update { it.copy(isLoadingProxyHosts = false, proxyTopHostsKeyId = null) }
                    handleUnauthorizedSession()
                }
                is ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isLoadingProxyHosts = false, proxyErrorMessage = appContext.getString(R.string.error_no_internet)) }
                }
                is ApiResult.NeedsSubscription -> {
                    _uiState.update { it.copy(isLoadingProxyHosts = false, proxyTopHostsKeyId = null) }
                    _events.send(ShamTunnelEvent.NavigateToSubscription)
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isLoadingProxyHosts = false) }
                    handleProxyServerError(res)
                }
            }
        }
    }
    /**
     * Resets every field that loadKeyTopHosts set.
     */
    fun dismissTopHostsDialog() {
        _uiState.update {
            it.copy(
                proxyTopHostsKeyId = null,
                proxyTopHostsKeyName = "",
                proxyTopHosts = emptyList(),
                isLoadingProxyHosts = false
            )
        }
    }
    fun dismissOneTimeSecretDialog() {
        _uiState.update { it.copy(proxyOneTimeCreatedKey = null) }
    }
    fun clearProxyError() {
        _uiState.update { it.copy(proxyErrorMessage = null) }
    }
    /**
     * Fields missing from the response keep their current values. When the proxy data is missing,
     * it is fetched again by loadProxyMe, which runs in its own coroutine.
     */
    private fun applyProxyMutationSuccess(mutation: ProxyMutationResult) {
        _uiState.update { s ->
            s.copy(
                userProfile = mutation.me ?: s.userProfile,
                proxyMe = mutation.proxyMe ?: s.proxyMe,
                isMutatingProxy = false,
                proxyErrorMessage = null
            )
        }
        if (mutation.proxyMe == null) loadProxyMe()
    }
    /**
     * Checks run in this order: upgrade, ban, plan requirement, too many keys, then the mapped
     * generic error. Only the last two leave a message on the proxy screen.
     */
    private suspend fun handleProxyServerError(result: ApiResult.ServerError) {
        if (result.isUpgradeRequired) {
            handleUpgradeRequiredState(result.updateUrl)
            return
        }
        if (result.isBanned) {
            handleBannedState()
            return
        }
        if (result.isProRequired) {
            _events.send(ShamTunnelEvent.NavigateToSubscription)
            return
        }
        // Either the error code or any HTTP 409 counts. For example, with no server value and a
        // limits.maxKeys of 5, the message is formatted with 5.
        if (result.errorCode == "TOO_MANY_KEYS" || result.httpCode == 409) {
            // Prefer the server's limit, then the known plan limit, then 10
            val maxKeys = result.maxKeys ?: _uiState.value.proxyMe?.limits?.maxKeys ?: 10
            _uiState.update {
                it.copy(
                    proxyErrorMessage = appContext.getString(R.string.error_proxy_too_many_keys_format, maxKeys)
                )
            }
            return
        }
        val msg = AuthRepository.mapErrorCodeToStringRes(result.errorCode, result.httpCode).let { appContext.getString(it) }
        _uiState.update { it.copy(proxyErrorMessage = msg) }
    }
    /**
     * Unregisters the network monitor, removes the three singleton callbacks that capture this
     * view model and drops the in-memory config. The tunnel itself is not stopped. Jobs in
     * viewModelScope are cancelled by the framework when the view model is cleared.
     */
    override fun onCleared() {
        networkMonitor.unregister()
        if (ConnectionController.onExternalConnectSuccessCallback != null) {
            ConnectionController.onExternalConnectSuccessCallback = null
        }
        if (VpnTunnelManager.onExternalDisconnectCallback != null) {
            VpnTunnelManager.onExternalDisconnectCallback = null
        }
        if (VpnTunnelManager.onUnexpectedTunnelDropCallback != null) {
            VpnTunnelManager.onUnexpectedTunnelDropCallback = null
        }
        inMemoryWireGuardConfig = null
        super.onCleared()
    }
}
