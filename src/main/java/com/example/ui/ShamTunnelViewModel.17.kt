package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.TunnelMode
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTrafficSnapshot
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val CONNECTED_ME_MONITOR_INTERVAL_MS = 60_000L

private const val CONNECTED_EXIT_NETWORK_MONITOR_INTERVAL_MS = 120_000L

class ShamTunnelViewModel(app: Application) : AndroidViewModel(app) {
    internal val appContext: Context = app.applicationContext
    internal val authRepository = AuthRepository(appContext)
    internal val _uiState = MutableStateFlow(ShamTunnelUiState())

    private var reconnectJob: Job? = null
    private var connectedMeMonitorJob: Job? = null
    private var connectedExitNetworkMonitorJob: Job? = null
    private var handshakeWatchdogJob: Job? = null
    private var connectedHandshakeMonitorJob: Job? = null

    @Volatile
    internal var failedConnectRetriesSinceFetch: Int = 0

    @Volatile
    internal var hasEstablishedHandshakeInSession: Boolean = false

    @Volatile
    internal var inMemoryConfigMode: TunnelMode? = null

    @Volatile
    internal var inMemoryWireGuardConfig: String? = null

    /** Wall-clock time of the current connection; reset to 0 when the tunnel stops. */
    @Volatile
    private var connectedSinceWallMillis: Long = 0L

    /**
     * Calls [refreshMe] once a minute while connected.
     * Stops when the user disconnects (monitor loop ends when [isConnected] is false).
     */
    private fun startConnectedMeMonitor() {
        // Cancelling any earlier monitor keeps a single loop running when connect is reported more
        // than once.
        connectedMeMonitorJob?.cancel()
        connectedMeMonitorJob = viewModelScope.launch {
            while (_uiState.value.isConnected) {
                delay(CONNECTED_ME_MONITOR_INTERVAL_MS)
                // Re-checks after the delay because a disconnect during the wait would otherwise
                // trigger one more refreshMe call.
                if (!_uiState.value.isConnected) break
                refreshMe()
            }
        }
    }

    /** Refreshes exit network data every two minutes while connected. */
    private fun startConnectedExitNetworkMonitor() {
        connectedExitNetworkMonitorJob?.cancel()
        connectedExitNetworkMonitorJob = viewModelScope.launch {
            // Fetches immediately, then every two minutes; a disconnect is only noticed at the top
            // of the loop after the delay.
            while (_uiState.value.isConnected) {
                fetchExitNetworkInfo()
                delay(CONNECTED_EXIT_NETWORK_MONITOR_INTERVAL_MS)
            }
        }
    }

    fun fetchExitNetworkInfo() {
        if (!authRepository.hasStoredToken()) return
        // Clears stale info instead of keeping the last value while disconnected.
        if (!_uiState.value.isConnected) {
            _uiState.update { it.copy(exitNetworkInfo = null) }
            return
        }
        viewModelScope.launch {
            when (val result = authRepository.getExitNetworkInfo()) {
                is ApiResult.Success -> {
                    // The request may finish after a disconnect; without this check, info cleared
                    // by disconnectTunnelInternal would be written back.
                    if (!_uiState.value.isConnected) return@launch
                    _uiState.update { it.copy(exitNetworkInfo = result.data) }
                }
                ApiResult.Unauthorized -> handleUnauthorizedSession()
                is ApiResult.ServerError -> {
                    if (result.isUpgradeRequired) {
                        handleUpgradeRequiredState(result.updateUrl)
                    } else if (result.isBanned) {
                        handleBannedState()
                    } else {
                        _uiState.update { it.copy(exitNetworkInfo = null) }
                    }
                }
                else -> _uiState.update { it.copy(exitNetworkInfo = null) }
            }
        }
    }

    internal suspend fun disconnectTunnelInternal(
        targetStatus: VpnTunnelStatus,
        clearConfigCache: Boolean = false
    ) {
        // Monitors and the reconnect job are cancelled before the tunnel stops, so no loop fires
        // another request against a stopping tunnel.
        handshakeWatchdogJob?.cancel()
        connectedHandshakeMonitorJob?.cancel()
        connectedMeMonitorJob?.cancel()
        connectedExitNetworkMonitorJob?.cancel()
        reconnectJob?.cancel()
        hasEstablishedHandshakeInSession = false
        connectedSinceWallMillis = 0L
        // Dropping the cached config also resets the retry count, so the next fetched config
        // starts from zero failures.
        if (clearConfigCache) {
            inMemoryWireGuardConfig = null
            inMemoryConfigMode = null
            failedConnectRetriesSinceFetch = 0
            ConnectionController.updateSharedConfigCache(null, null)
        }
        VpnTunnelManager.stopTunnel(appContext, targetStatus)
        // canRetryConnection is read after the optional clear above, so a call with
        // clearConfigCache = true always leaves it false.
        _uiState.update {
            it.copy(
                isConnecting = false,
                connectionStatus = targetStatus,
                reconnectAttempt = 0,
                isReconnecting = false,
                tunnelTelemetry = VpnTrafficSnapshot(),
                canRetryConnection = !inMemoryWireGuardConfig.isNullOrBlank(),
                exitNetworkInfo = null
            )
        }
    }

    fun showShamCashMissingDialog() {
        _uiState.update { it.copy(showShamCashMissingDialog = true) }
    }

    fun dismissShamCashMissingDialog() {
        _uiState.update { it.copy(showShamCashMissingDialog = false) }
    }

}
