package com.example.ui

import android.app.Application
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.AuthRepository
import com.example.vpn.VpnTrafficSnapshot
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {

    internal val appContext = application.applicationContext

    internal val authRepository = AuthRepository(appContext)

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /** Цель пользователя: туннель должен быть подключён. */
    @Volatile
    internal var userWantsConnected: Boolean = false

    /** Было ли рукопожатие в текущей сессии. */
    @Volatile
    internal var hasEstablishedHandshakeInSession: Boolean = false

    /** Неудачные попытки подключения; сбрасывается после успешного рукопожатия. */
    @Volatile
    internal var failedConnectRetriesSinceFetch: Int = 0

    private var handshakeWatchdogJob: Job? = null

    private var connectedHandshakeMonitorJob: Job? = null

    /** Wall-clock момента входа в CONNECTED; 0 если ещё не подключались. */
    @Volatile
    private var connectedSinceWallMillis: Long = 0L

    private suspend fun requestConsentOrStartTunnel() {
        // If prepare throws, the result is treated like null, so the flow continues as though VPN
        // consent were already granted.
        val intent = runCatching { VpnService.prepare(appContext) }.getOrNull()
        if (intent != null) {
            _events.send(ShamTunnelEvent.RequestVpnConsent(intent))
        } else {
            onVpnConsentResult(true)
        }
    }

    fun onVpnConsentResult(granted: Boolean) {
        viewModelScope.launch {
            applyVpnConsentResult(granted)
        }
    }

    internal suspend fun applyVpnConsentResult(granted: Boolean) {
        if (!granted) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    loadingDetail = null,
                    error = appContext.getString(R.string.error_vpn_permission_required)
                )
            }
            return
        }

        val user = _uiState.value.userProfile
        val cached = user?.vpnConfig?.takeIf { it.isValid() }
        // This check must stay before the plain cached check; otherwise a valid cached config
        // would always take the WireGuard path, even with remote control enabled.
        if (cached != null && user?.vpnSettings?.remoteControlEnabled == true) {
            startTunnelWithConfig(cached)
            return
        }
        if (cached != null) {
            // Consent was just resolved, so the connect path is told not to ask again.
            connectWireGuardWithConfig(cached, showConsentIntent = false)
            return
        }
        connectWireGuard(showConsentIntent = false)
    }

    /** Ответ на диалог разрешения уведомлений (разрешение не блокирует туннель). */
    fun onNotificationPermissionResult(granted: Boolean) {
        _uiState.update { it.copy(showNotificationPermissionDialog = !granted) }
        if (!granted) {
            viewModelScope.launch {
                _events.send(ShamTunnelEvent.ShowSnackbar(R.string.hint_notification_permission_denied))
            }
        }
    }

    /**
     * Каждое подключение: ждём первый реальный байт RX или рукопожатие ≤40с.
     * Иначе — статус FAILED и снекбар с повтором подключения.
     */
    internal fun startHandshakeWatchdog() {
        // Only one watchdog runs at a time; a new connect attempt restarts the 40-second window.
        handshakeWatchdogJob?.cancel()
        handshakeWatchdogJob = viewModelScope.launch {
            var established = false
            // 40 checks one second apart, the first at once and the last near 39 s, give roughly a
            // 40-second limit before timeout.
            for (tick in 0 until 40) {
                if (!userWantsConnected) return@launch
                // Достаточно RX-байтов или рукопожатия.
                if (VpnTunnelManager.hasSeenTrafficOrHandshake(appContext)) {
                    established = true
                    break
                }
                delay(1000L)
                // Recheck after sleeping so a user disconnect during the delay ends quietly
                // instead of being reported as FAILED.
                if (!userWantsConnected) return@launch
            }

            if (established && userWantsConnected) {
                failedConnectRetriesSinceFetch = 0
                hasEstablishedHandshakeInSession = true
                // The monitor uses this moment as its first activity baseline.
                connectedSinceWallMillis = System.currentTimeMillis()
                VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTED, appContext)
                authRepository.recordConnectionEvent("connected", "handshake_ok")
                _uiState.update { st ->
                    st.copy(
                        vpnStatus = VpnTunnelStatus.CONNECTED,
                        isConnected = true,
                        handshakeTimedOut = false,
                        reconnectAttempt = 0,
                        isHandshakeEstablished = true
                    )
                }
                startConnectedHandshakeMonitor()
                startConnectedMeMonitor()
                startConnectedExitNetworkMonitor()
            } else if (userWantsConnected) {
                // Clearing intent first makes every loop that checks it stop before the tunnel is
                // torn down.
                userWantsConnected = false
                hasEstablishedHandshakeInSession = false
                failedConnectRetriesSinceFetch++
                authRepository.recordConnectionEvent("failed", "handshake_timeout_40s")
                // The config cache is kept, so the snackbar retry can reuse it.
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

    /** После CONNECTED: обновляет скорость трафика и сообщает об обрыве, если рукопожатие устарело. */
    private fun startConnectedHandshakeMonitor() {
        connectedHandshakeMonitorJob?.cancel()
        connectedHandshakeMonitorJob = viewModelScope.launch {
            var lastRx = 0L
            var lastTx = 0L
            // Fall back to now when the CONNECTED time is still 0.
            var lastTs = connectedSinceWallMillis.takeIf { it > 0L } ?: System.currentTimeMillis()
            var lastSampleMs = 0L
            while (true) {
                if (!userWantsConnected || !_uiState.value.isConnected) return@launch
                val nowMs = System.currentTimeMillis()
                val (rx, tx) = VpnTunnelManager.readCurrentByteCounters(appContext)
                val (h64, _) = VpnTunnelManager.readLatestHandshakeAndRx(appContext)
                var handshakeTs = lastTs
                // The traffic snapshot is only updated here when persistentNotification is off.
                if (!_uiState.value.tunnelSettings.persistentNotification) {
                    // The first sample has no previous sample to compare with, so its speed is
                    // reported as zero.
                    val snap = if (lastSampleMs == 0L) {
                        VpnTrafficSnapshot(rx, tx, 0L, 0L)
                    } else {
                        VpnTunnelManager.computeSpeedFromByteDeltas(
                            lastRxBytes = lastRx,
                            lastTxBytes = lastTx,
                            currentRxBytes = rx,
                            currentTxBytes = tx,
                            elapsedMs = (nowMs - lastSampleMs).coerceAtLeast(1L)
                        )
                    }
                    VpnTunnelManager.updateTrafficSnapshot(snap)
                }
                // RX growth counts as activity, but not on the first sample, where lastRx is still
                // 0.
                if (rx > lastRx && lastSampleMs > 0L) {
                    handshakeTs = nowMs
                }
                // A newer reported handshake wins over the RX-based time.
                if (h64 > handshakeTs) {
                    handshakeTs = h64
                }
                val deadlineExpired = VpnTunnelManager.isConnectedTunnelHandshakeStale(
                    hasEstablishedHandshakeInSession = hasEstablishedHandshakeInSession,
                    lastMeasurableActivityMs = handshakeTs,
                    latestTunnelHandshakeMs = h64,
                    nowMs = nowMs
                )
                lastRx = rx
                lastTx = tx
                lastSampleMs = nowMs
                if (deadlineExpired) {
                    onUnexpectedTunnelDrop("no_handshake_90s")
                    return@launch
                }
                delay(1000L)
                // The latest activity time carries over, so staleness keeps growing while neither
                // RX nor the handshake advances.
                lastTs = handshakeTs
            }
        }
    }
}
