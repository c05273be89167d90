package com.example.ui

import android.app.Application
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val authRepository = AuthRepository(appContext)
    private val _uiState = MutableStateFlow(ShamTunnelUiState())
    /**
     * Default Channel has no buffer, so each send suspends until the UI collects the event; every
     * handler below waits for a collector.
     */
    private val _events = Channel<ShamTunnelEvent>()

    @Volatile
    var hasEstablishedHandshakeInSession: Boolean = false

    @Volatile
    var userWantsConnected: Boolean = false

    private suspend fun handleInvoiceActivated(updatedProfile: UserProfile?, isPlanInvoice: Boolean = false) {
        // update may rerun this lambda if the state changes concurrently, so getTunnelSettings can
        // be called more than once.
        _uiState.update { current ->
            current.copy(
                userProfile = updatedProfile ?: current.userProfile,
                hasActiveSubscription = true,
                tunnelSettings = authRepository.getTunnelSettings()
            )
        }
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        if (isPlanInvoice) {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_direct_activated_success))
            // Gives the snackbar 1.2 s on screen before the navigation event follows.
            delay(1200)
            _events.send(ShamTunnelEvent.NavigateToHome)
        } else {
            _events.send(ShamTunnelEvent.ShowSnackbar(R.string.subscribe_activated_success))
            delay(1200)
            _events.send(ShamTunnelEvent.NavigateBackFromDeposit)
        }
    }

    private suspend fun handleUpgradeRequiredState(rawUpdateUrl: String? = null) {
        // Connect intent is cleared before the tunnel is torn down, so anything reading these
        // flags meanwhile sees no wish to connect.
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false

        // A null or blank server URL, such as "" or "  ", falls back to the stored upgrade URL.
        val resolvedUrl = rawUpdateUrl?.takeIf { it.isNotBlank() } ?: authRepository.getUpgradeUrl()
        authRepository.setUpgradeRequired(true, resolvedUrl)

        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
        // Refresh tile, widgets and foreground service once the tunnel is down
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        ShamTunnelForegroundService.syncWithSettings(appContext)

        // Only busy flags are reset here; authentication and profile are kept, unlike the banned
        // path.
        _uiState.update {
            it.copy(
                isLoggingIn = false,
                isRegistering = false,
                isResettingPassword = false,
                isConnecting = false,
                isDisconnecting = false,
                isHandshakeEstablished = false,
                isRefreshingProfile = false,
                isPaymentLoading = false,
                isSubmittingInvoice = false,
                isCheckingUpdate = false,
                isUpgradeRequired = true,
                upgradeUrl = resolvedUrl
            )
        }
        _events.send(ShamTunnelEvent.NavigateToUpgradeRequired)
    }

    private suspend fun handleBannedState() {
        userWantsConnected = false
        hasEstablishedHandshakeInSession = false

        // The session is cleared before the ban is persisted; the UI state below also drops the
        // profile and authentication.
        authRepository.clearAuthSession()
        authRepository.setBanned(true)

        disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
        // Refresh tile, widgets and foreground service once the tunnel is down
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        ShamTunnelForegroundService.syncWithSettings(appContext)

        _uiState.update {
            it.copy(
                isAuthenticated = false,
                isLoggingIn = false,
                isRegistering = false,
                isResettingPassword = false,
                userProfile = null,
                isConnecting = false,
                isDisconnecting = false,
                connectedServerName = null,
                isHandshakeEstablished = false,
                connectionError = null,
                isRefreshingProfile = false,
                isPaymentLoading = false,
                isSubmittingInvoice = false,
                isCheckingUpdate = false,
                isBanned = true
            )
        }
        _events.send(ShamTunnelEvent.NavigateToBanned)
    }

    fun checkDeviceBanStatus(initialStartup: Boolean = false) {
        viewModelScope.launch {
            val result = authRepository.getDeviceStatus()
            if (result is ApiResult.Success) {
                val isBanned = result.data
                // A confirmed unban resets the stored flag and goes to login, whether or not this
                // is startup.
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
                    // A confirmed ban is acted on only at startup; later checks leave the state as
                    // is.
                    if (initialStartup) {
                        handleBannedState()
                    }
                }
            } else if (result is ApiResult.ServerError) {
                if (result.isUpgradeRequired) {
                    handleUpgradeRequiredState(result.updateUrl)
                } else {
                    // Without a usable answer, only the locally stored ban flag is trusted, and
                    // only at startup.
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

}
