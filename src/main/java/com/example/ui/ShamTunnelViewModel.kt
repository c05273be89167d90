package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.NetworkMonitor
import com.example.data.TunnelMode
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext
    private val authRepository = AuthRepository(appContext)
    private val networkMonitor = NetworkMonitor(appContext)
    /**
     * Read once at construction. A banned device never shows it.
     */
    private val cachedInitialProfile = authRepository.getCachedProfile()

    @Volatile
    private var inMemoryWireGuardConfig: String? = null

    @Volatile
    private var inMemoryConfigMode: TunnelMode? = null

    @Volatile
    private var failedConnectRetriesSinceFetch: Int = 0

    @Volatile
    private var userWantsConnected: Boolean = false

    @Volatile
    private var hasEstablishedHandshakeInSession = false

    @Volatile
    private var connectedSinceWallMillis: Long = 0L

    private var handshakeWatchdogJob: Job? = null
    private var connectedHandshakeMonitorJob: Job? = null
    private var connectedMeMonitorJob: Job? = null
    private var connectedExitNetworkMonitorJob: Job? = null
    private var reconnectJob: Job? = null

    private val _uiState = MutableStateFlow(
        ShamTunnelUiState(
            isOnline = networkMonitor.isOnline.value,
            isLoggedIn = authRepository.hasStoredToken() && !authRepository.isBanned(),
            profile = if (authRepository.isBanned()) null else cachedInitialProfile,
            tunnelSettings = authRepository.getTunnelSettings(),
            connectionLogs = authRepository.getConnectionLogs(),
            regions = authRepository.getCachedRegions(),
            isBanned = authRepository.isBanned(),
            isUpgradeRequired = authRepository.isUpgradeRequired(),
            upgradeUrl = authRepository.getUpgradeUrl()
        )
    )
    val uiState: StateFlow<ShamTunnelUiState> = _uiState.asStateFlow()

    /**
     * Buffered so events sent before the UI collects are kept. receiveAsFlow hands each event to
     * one collector only.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)
    val events: Flow<ShamTunnelEvent> = _events.receiveAsFlow()

    init {
        ConnectionController.ensureInitialized(appContext)
        // Mirrors the CONNECTED branch of the status observer but leaves the retry counter
        // untouched.
        ConnectionController.setOnExternalConnectSuccessCallback {
            userWantsConnected = true
            hasEstablishedHandshakeInSession = true
            connectedSinceWallMillis = System.currentTimeMillis()
            startConnectedHandshakeMonitor()
            startConnectedMeMonitor()
            startConnectedExitNetworkMonitor()
        }
        VpnTunnelManager.setOnExternalDisconnectCallback {
            onDisconnectedFromNotification()
        }
        VpnTunnelManager.setOnUnexpectedTunnelDropCallback {
            onUnexpectedTunnelDrop("backend_tunnel_down")
        }
        observeNetworkConnectivity()
        observeTunnelManagerState()
        startTicker()
        checkAppVersionOnStartup()

        // A banned device only re-checks its ban; the stored session is not restored.
        if (authRepository.isBanned()) {
            viewModelScope.launch {
                checkDeviceBanStatus(initialStartup = true)
            }
        } else if (authRepository.hasStoredToken()) {
            refreshMe()
            loadHistory()
            loadRegions()
        }
    }

    fun checkAppVersionOnStartup() {
        viewModelScope.launch {
            // Only a success or a server error changes state; other results leave the upgrade and
            // ban flags as they were.
            when (val result = authRepository.getAppVersion()) {
                is ApiResult.Success -> {
                    val appInfo = result.data
                    val currentVersionCode = authRepository.getAppVersionCode()
                    if (currentVersionCode < appInfo.minVersionCode) {
                        handleUpgradeRequiredState(appInfo.updateUrl)
                    } else {
                        // A current version clears any upgrade flag stored earlier.
                        _uiState.update { it.copy(isUpgradeRequired = false, upgradeUrl = null) }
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
            // Seeded with the current value so that startup does not count as a restore; only an
            // offline-to-online change triggers reconnection.
            var lastOnlineState = networkMonitor.isOnline.value
            networkMonitor.isOnline.collect { currentOnline ->
                if (currentOnline && !lastOnlineState) {
                    android.util.Log.i("ShamTunnelVMReconnector", "Network restored. Triggering automatic tunnel reconnection cycle.")
                    onUnexpectedTunnelDrop("network_restored")
                }
                lastOnlineState = currentOnline
                _uiState.value = _uiState.value.copy(isOnline = currentOnline)
            }
        }
    }

    private fun observeTunnelManagerState() {
        viewModelScope.launch {
            VpnTunnelManager.tunnelStatus.collect { status ->
                _uiState.value = _uiState.value.copy(vpnStatus = status)

                if (status == VpnTunnelStatus.CONNECTED) {
                    // The retry counter is reset only on the first CONNECTED of a session, so
                    // repeated CONNECTED emissions do not wipe it.
                    if (!hasEstablishedHandshakeInSession) {
                        failedConnectRetriesSinceFetch = 0
                    }
                    hasEstablishedHandshakeInSession = true
                    connectedSinceWallMillis = System.currentTimeMillis()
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
                } else if (status == VpnTunnelStatus.CONNECTING) {
                    handshakeWatchdogJob?.cancel()
                    handshakeWatchdogJob = viewModelScope.launch {
                        // Polls with backoff: waits of 300, 600, then 1000 ms each. Elapsed runs
                        // 300, 900, 1900 … 19900, 20900, so a handshake that never verifies is
                        // given up on after about 20.9 s.
                        var interval = 300L
                        var elapsed = 0L
                        while (elapsed < 20000L) { // 20 seconds timeout
                            val stats = VpnTunnelManager.trafficSnapshot.value as? com.example.vpn.VpnTrafficSnapshot.Available
                            // A snapshot that is not Available casts to null, so this stays false
                            // until an endpoint is reported and the peer context is found.
                            val isVerified = stats?.endpoint?.isNotEmpty() == true && stats.peerContextFound
                            if (isVerified) {
                                _uiState.value = _uiState.value.copy(isLoading = false)
                                return@launch
                            }
                            kotlinx.coroutines.delay(interval)
                            elapsed += interval
                            interval = kotlin.math.min(1000L, interval * 2)
                        }
                        val finalStats = VpnTunnelManager.currentTrafficSnapshot()
                        val isVerifiedFinal = finalStats.endpoint?.isNotEmpty() == true && finalStats.peerContextFound

                        // The tunnel is torn down only if it is still CONNECTING; if it reached
                        // CONNECTED or DISCONNECTED meanwhile, that newer state is left alone.
                        if (VpnTunnelManager.tunnelStatus.value == VpnTunnelStatus.CONNECTING && !isVerifiedFinal) {
                            VpnTunnelManager.doDisconnect()
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                connectPressedAtMs = null,
                                tunnelErrorMessage = "Handshake verification failed: Public IP and DNS leakage protection block(s) engaged.",
                                connectionError = "handshake_failed"
                            )
                        }
                    }
                }

                // Any state other than CONNECTING or CONNECTED starts the reconnect loop while the
                // user still wants the tunnel up.
                if (status != VpnTunnelStatus.CONNECTING && status != VpnTunnelStatus.CONNECTED && userWantsConnected) {
                    startReconnectLoop()
                }
                // isLoading is forced on for CONNECTING and CONNECTED and otherwise keeps its
                // previous value. Error texts are cleared only in those two states.
                _uiState.value = _uiState.value.copy(
                    vpnStatus = status,
                    isLoading = status == VpnTunnelStatus.CONNECTING || status == VpnTunnelStatus.CONNECTED || _uiState.value.isLoading,
                    tunnelErrorMessage = if (status == VpnTunnelStatus.CONNECTING || status == VpnTunnelStatus.CONNECTED) null else _uiState.value.tunnelErrorMessage,
                    connectionError = if (status == VpnTunnelStatus.CONNECTING || status == VpnTunnelStatus.CONNECTED) null
                        else _uiState.value.connectionError
                )
            }
        }
        viewModelScope.launch {
            VpnTunnelManager.trafficSnapshot.collect { snapshot ->
                val status = VpnTunnelManager.tunnelStatus.value
                // Health is only raised to HEALTHY here and never lowered; a zero updatedAtMs
                // counts as no data yet.
                val isHealthy = status == VpnTunnelStatus.CONNECTED && snapshot.updatedAtMs > 0L
                _uiState.value = _uiState.value.copy(
                    connectionHealthState = if (isHealthy) ConnectionHealthState.HEALTHY else _uiState.value.connectionHealthState,
                    lastDownloadSpeedBytesPerSec = snapshot.downloadSpeedBytesPerSec ?: _uiState.value.lastDownloadSpeedBytesPerSec
                )
            }
        }
    }

    /**
     * A disconnect from the notification is treated as the user's choice: intent, cached config
     * (local and shared), retry count and every monitor and reconnect job are cleared.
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
        reconnectJob?.cancel()
        _uiState.update {
            it.copy(
                vpnStatus = VpnTunnelStatus.DISCONNECTED,
                isLoading = false,
                secondsRemaining = 0,
                vpnPinnedServerId = null,
                wgHandshakeVerified = false,
                wgHandshakeMonitoringActive = false
            )
        }
    }
}
