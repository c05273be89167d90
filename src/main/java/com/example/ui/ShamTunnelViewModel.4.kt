package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.UserProfile
import com.example.vpn.ShamTunnelForegroundService
import com.example.vpn.ShamTunnelTileService
import com.example.vpn.ShamTunnelWidgets
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(
    application: Application,
    private val authRepository: AuthRepository
) : AndroidViewModel(application) {

    /**
     * Holds the application context so the view model keeps no reference to an activity.
     */
    private val appContext: Context = application.applicationContext

    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Buffered, so send suspends only when the buffer is full. Each event goes to one collector,
     * once.
     */
    private val _events = Channel<ShamTunnelEvent>(Channel.BUFFERED)

    /** Tracks whether the user has explicitly connected to the tunnel */
    @Volatile
    private var userWantsConnected = false

    /** Whether a handshake has completed during the current tunnel session */
    @Volatile
    private var hasEstablishedHandshakeInSession = false

    /**
     * Reloads the signed-in user's profile and reacts to subscription, authorization,
     * connectivity and server-error results.
     */
    fun refreshMe() {
        // With no stored token or while offline, no request is made and isLoading is left as it
        // was.
        if (!authRepository.hasStoredToken() || !_uiState.value.isOnline) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            when (val result = authRepository.getMe()) {
                is ApiResult.NeedsSubscription -> {
                    // A 402 result without details keeps the profile already shown instead of
                    // clearing it.
                    val errorProfile = result.details ?: _uiState.value.userProfile
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            userProfile = errorProfile,
                            isLoggedIn = true,
                            lastSuccessSyncMs = System.currentTimeMillis()
                        )
                    }
                    // Disconnects only while the tunnel is connected, connecting or reconnecting.
                    // The connect intent and handshake flag are cleared before the tunnel is torn
                    // down and its cached config dropped.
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
                    // A non-premium profile always reverts premium settings and stops the
                    // foreground service.
                    if (!profile.premium) {
                        authRepository.enforcePremiumSettings(false)
                        ShamTunnelForegroundService.stop(appContext)
                    } else {
                        ShamTunnelForegroundService.syncWithSettings(appContext)
                    }
                    // Tunnel settings are read after enforcePremiumSettings, so a non-premium
                    // profile shows the settings as they stand after that call.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isLoggedIn = true,
                            isManualDisconnect = false,
                            userProfile = profile,
                            tunnelSettings = authRepository.getTunnelSettings(),
                            lastSuccessSyncMs = System.currentTimeMillis()
                        )
                    }
                    // Refresh the Tile and Widgets with new status
                    com.example.vpn.ShamTunnelTileService.requestTileUpdate(appContext)
                    com.example.vpn.ShamTunnelWidgets.updateAllWidgets(appContext)
                    
                    // This reads the state just updated above. Only the "expired" and
                    // "data_exhausted" states end an active or pending session, logged as e.g.
                    // "subscription_expired".
                    if ((profile.state == "expired" || profile.state == "data_exhausted") && (_uiState.value.isConnected || _uiState.value.tunnelStatus == VpnTunnelStatus.CONNECTING || _uiState.value.tunnelStatus == VpnTunnelStatus.RECONNECTING)) {
                        userWantsConnected = false
                        hasEstablishedHandshakeInSession = false
                        authRepository.recordConnectionEvent("disconnected", "subscription_${profile.state}")
                        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)

                        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_subscription_expired_disconnected))
                    }
                }

                ApiResult.Unauthorized -> handleUnauthorizedSession()

                ApiResult.NoInternet -> {
                    _uiState.update { it.copy(isLoading = false) }
                    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.error_no_internet))
                }
                is ApiResult.ServerError -> {
                    _uiState.update { it.copy(isLoading = false) }
                    when {
                        // Upgrade-required is checked before banned, so a result carrying both
                        // flags is handled as an upgrade.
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

}
