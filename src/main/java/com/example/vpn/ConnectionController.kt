/*
 * Gates and runs VPN connection attempts that start outside the main screen, such as from a tile,
 * a widget or a toggle. Callers use connect, disconnect or toggle. connect launches
 * connectInternal on an IO scope, and it checks upgrade, ban, session, subscription, app selection
 * and VPN consent before it touches the network. It then fetches or reuses a WireGuard config,
 * starts the tunnel through VpnTunnelManager and polls for a handshake. Every outcome records a
 * connection event. It then either opens MainActivity with a reason extra, or sets a tunnel status
 * and refreshes the tile, widgets and foreground service. The cached config, its mode and the
 * failure counter are shared process-wide through updateSharedConfigCache and
 * getSharedCachedConfig.
 */
package com.example.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.example.MainActivity
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.ExitMode
import com.example.data.TunnelMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ConnectionController centralizes the VPN connect/disconnect flow.
 * Connection attempts are gated by the same business logic:
 * subscription verification, app selection preconditions, and consent state.
 */
object ConnectionController {
    /**
     * openMainActivity stores one of the REASON_ values under this key in the launch intent.
     */
    const val EXTRA_OPEN_REASON = "com.example.extra.OPEN_REASON"
    const val REASON_SUBSCRIPTION = "subscription"
    const val REASON_LOGIN = "login"
    const val REASON_SETTINGS = "settings"
    const val REASON_VPN_CONSENT = "vpn_consent"
    const val REASON_BANNED = "banned"
    const val REASON_UPGRADE_REQUIRED = "upgrade_required"
    const val REASON_SHAMCASH_MISSING = "shamcash_missing"

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope, so later
     * connect and disconnect launches still run.
     */
    private val controllerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This holds the latest connect coroutine. connect checks isActive to refuse overlapping
     * attempts, and disconnect cancels it.
     */
    @Volatile
    private var connectJob: Job? = null

    /**
     * Invoked once per successful handshake in connectInternal, after the status is set to
     * CONNECTED.
     */
    @Volatile
    var onExternalConnectSuccessCallback: (() -> Unit)? = null
    /**
     * This is only meaningful together with cachedConfigMode, because getSharedCachedConfig
     * returns it only for the mode it was stored under.
     */
    @Volatile
    private var cachedWireGuardConfig: String? = null
    @Volatile
    private var cachedConfigMode: TunnelMode? = null
    /**
     * Counts failures since the last non-blank config was stored. It rises on no internet, generic
     * server errors, tunnel start errors and handshake timeouts, and drops to 0 on a successful
     * fetch or handshake. The count feeds shouldRefetchVpnConfigOnRetry.
     */
    @Volatile
    private var failedRetriesSinceFetch: Int = 0

    /**
     * Passing (null, null) clears the cache but keeps the failure count, because only a non-blank
     * config resets it. For example, after two timeouts followed by a disconnect, the counter
     * stays at 2.
     */
    fun updateSharedConfigCache(configText: String?, mode: TunnelMode?) {
        cachedWireGuardConfig = configText
        cachedConfigMode = mode
        if (!configText.isNullOrBlank()) {
            failedRetriesSinceFetch = 0
        }
    }

    /**
     * A mode mismatch yields null. connectInternal then sees no cached config and takes the fetch
     * branch, even when shouldFetch is false.
     */
    fun getSharedCachedConfig(mode: TunnelMode): String? {
        return if (cachedConfigMode == mode) cachedWireGuardConfig else null
    }


    /**
     * The status callback is installed only when none is set, so repeated calls keep whatever
     * callback is already there. The foreground service sync still runs on every call.
     */
    fun ensureInitialized(context: Context) {
        val appContext = context.applicationContext
        if (VpnTunnelManager.onStatusBroadcastCallback == null) {
            VpnTunnelManager.onStatusBroadcastCallback = { ctx, _ ->
                ShamTunnelTileService.requestTileUpdate(ctx)
                ShamTunnelWidgets.updateAllWidgets(ctx)
                ShamTunnelForegroundService.syncWithSettings(ctx)
            }
        }
        ShamTunnelForegroundService.syncWithSettings(appContext)
    }

    /**
     * Any active or in-progress status leads to disconnect. DISCONNECTED, FAILED and any other
     * status lead to connect.
     */
    fun toggle(context: Context) {
        val appContext = context.applicationContext
        ensureInitialized(appContext)
        when (VpnTunnelManager.tunnelStatus.value) {
            VpnTunnelStatus.CONNECTED,
            VpnTunnelStatus.CONNECTING,
            VpnTunnelStatus.RECONNECTING -> disconnect(appContext)
            else -> connect(appContext)
        }
    }

    fun connect(context: Context) {
        val appContext = context.applicationContext
        ensureInitialized(appContext)
        // Two guards apply. The job check blocks a second launch while one attempt is running, and
        // the status check blocks a tunnel that is already up or being started elsewhere.
        if (connectJob?.isActive == true) return

        val currentStatus = VpnTunnelManager.tunnelStatus.value
        if (currentStatus == VpnTunnelStatus.CONNECTED ||
            currentStatus == VpnTunnelStatus.CONNECTING ||
            currentStatus == VpnTunnelStatus.RECONNECTING
        ) {
            return
        }

        connectJob = controllerScope.launch {
            connectInternal(appContext)
        }
    }

    /**
     * The pending connect is cancelled first, so connectInternal cannot go on to mark the tunnel
     * CONNECTED. The cache is cleared so the next connect fetches a fresh config.
     */
    fun disconnect(context: Context) {
        val appContext = context.applicationContext
        ensureInitialized(appContext)
        connectJob?.cancel()
        updateSharedConfigCache(null, null)
        val repo = AuthRepository(appContext)
        repo.recordConnectionEvent("disconnected", "external_disconnect")
        // This runs synchronously on the caller's thread, before the tunnel stop launched below.
        VpnTunnelManager.onExternalDisconnectCallback?.invoke()
        controllerScope.launch {
            VpnTunnelManager.stopTunnel(appContext, VpnTunnelStatus.DISCONNECTED)
            ShamTunnelTileService.requestTileUpdate(appContext)
            ShamTunnelWidgets.updateAllWidgets(appContext)
            ShamTunnelForegroundService.syncWithSettings(appContext)
        }
    }

    /**
     * Local checks run before any network call, and each failing check returns early. Only the
     * upgrade and ban paths stop the tunnel, and the ban path also clears the stored session.
     */
    private suspend fun connectInternal(appContext: Context) {
        val authRepo = AuthRepository(appContext)
        if (authRepo.isUpgradeRequired()) {
            updateSharedConfigCache(null, null)
            authRepo.recordConnectionEvent("failed", "upgrade_required")
            VpnTunnelManager.stopTunnel(appContext, VpnTunnelStatus.DISCONNECTED)
            ShamTunnelTileService.requestTileUpdate(appContext)
            ShamTunnelWidgets.updateAllWidgets(appContext)
            ShamTunnelForegroundService.syncWithSettings(appContext)
            openMainActivity(appContext, REASON_UPGRADE_REQUIRED)
            return
        }
        if (authRepo.isBanned()) {
            updateSharedConfigCache(null, null)
            authRepo.clearAuthSession()
            authRepo.recordConnectionEvent("failed", "account_or_device_banned")
            VpnTunnelManager.stopTunnel(appContext, VpnTunnelStatus.DISCONNECTED)
            ShamTunnelTileService.requestTileUpdate(appContext)
            ShamTunnelWidgets.updateAllWidgets(appContext)
            ShamTunnelForegroundService.syncWithSettings(appContext)
            openMainActivity(appContext, REASON_BANNED)
            return
        }
        // No tunnel status is set here, because CONNECTING is only set after every precondition
        // passes.
        if (!authRepo.hasStoredToken()) {
            authRepo.recordConnectionEvent("failed", "missing_session")
            openMainActivity(appContext, REASON_LOGIN)
            return
        }

        // A null profile passes this check and is treated as non-premium below.
        val cached = authRepo.getCachedProfile()
        if (cached?.state == "expired" || cached?.state == "data_exhausted") {
            authRepo.recordConnectionEvent("failed", "subscription_inactive")
            openMainActivity(appContext, REASON_SUBSCRIPTION)
            return
        }

        val isPremium = cached?.premium ?: false
        val activeTunnelMode = authRepo.getEffectiveTunnelMode(isPremium)
        val selectedPackages = authRepo.selectedPackages

        // SELECTED_APPS with no chosen packages would have nothing to route, so the user is sent
        // to settings instead.
        if (activeTunnelMode == TunnelMode.SELECTED_APPS && selectedPackages.isEmpty()) {
            authRepo.recordConnectionEvent("failed", "no_selected_apps")
            openMainActivity(appContext, REASON_SETTINGS)
            return
        }

        // VpnService.prepare returns null once consent is granted and an Intent otherwise. A throw
        // is mapped to a non-null Intent, so it also routes to the consent screen.
        val consentScreenIntent = try {
            VpnService.prepare(appContext)
        } catch (t: Throwable) {
            Intent()
        }
        if (consentScreenIntent != null) {
            openMainActivity(appContext, REASON_VPN_CONSENT)
            return
        }

        // The handshake loop exits quietly as soon as the status leaves CONNECTING, for example
        // after disconnect.
        VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTING, appContext)

        val cachedTunnelConfig = getSharedCachedConfig(activeTunnelMode)
        // NORMAL exit mode or a pending new IP always forces a fetch. Otherwise
        // shouldRefetchVpnConfigOnRetry decides from whether a config is cached and how many
        // failures have happened since the last fetch.
        val shouldFetch = if (authRepo.getExitMode() == ExitMode.NORMAL || authRepo.isPendingNewIp()) {
            true
        } else {
            VpnTunnelManager.shouldRefetchVpnConfigOnRetry(
                hasCachedConfig = !cachedTunnelConfig.isNullOrBlank(),
                failedRetriesSoFar = failedRetriesSinceFetch
            )
        }
        val configToUse: String
        if (!shouldFetch && !cachedTunnelConfig.isNullOrBlank()) {
            configToUse = cachedTunnelConfig
            authRepo.recordConnectionEvent("retry", "reuse_cached_config")
        } else {
            val configResult = authRepo.getVpnConfig(activeTunnelMode)
            when (configResult) {
                is ApiResult.Success -> {
                    configToUse = configResult.data.config
                    updateSharedConfigCache(configToUse, activeTunnelMode)
                }

                // A 401 clears the cache and sends the user to log in. The status is set directly,
                // without stopTunnel.
                ApiResult.Unauthorized -> {
                    updateSharedConfigCache(null, null)
                    authRepo.recordConnectionEvent("failed", "http_401")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
                    openMainActivity(appContext, REASON_LOGIN)
                    return
                }

                is ApiResult.NeedsSubscription -> {
                    updateSharedConfigCache(null, null)
                    authRepo.recordConnectionEvent("failed", "http_402")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
                    openMainActivity(appContext, REASON_SUBSCRIPTION)
                    return
                }

                // The cached config is kept here, so a later retry may reuse it, depending on the
                // counter.
                ApiResult.NoInternet -> {
                    failedRetriesSinceFetch++
                    authRepo.recordConnectionEvent("failed", "no_internet")
                    VpnTunnelManager.setStatus(VpnTunnelStatus.FAILED, appContext)
                    ShamTunnelTileService.requestTileUpdate(appContext)
                    ShamTunnelWidgets.updateAllWidgets(appContext)
                    ShamTunnelForegroundService.syncWithSettings(appContext)
                    return
                }

                is ApiResult.ServerError -> {
                    // The checks run in order: upgrade, then ban, then premium, then a generic
                    // failure. Any 403 not flagged as banned is treated as a premium requirement
                    // and forces non-premium settings.
                    if (configResult.isUpgradeRequired) {
                        updateSharedConfigCache(null, null)
                        authRepo.setUpgradeRequired(required = true, updateUrl = configResult.updateUrl)
                        authRepo.recordConnectionEvent("failed", "http_426_upgrade_required")
                        VpnTunnelManager.stopTunnel(appContext, VpnTunnelStatus.DISCONNECTED)
                        ShamTunnelTileService.requestTileUpdate(appContext)
                        ShamTunnelWidgets.updateAllWidgets(appContext)
                        ShamTunnelForegroundService.syncWithSettings(appContext)
                        openMainActivity(appContext, REASON_UPGRADE_REQUIRED)
                        return
                    }
                    if (configResult.isBanned) {
                        updateSharedConfigCache(null, null)
                        authRepo.clearAuthSession()
                        authRepo.setBanned(true)
                        authRepo.recordConnectionEvent("failed", "http_403_banned")
                        VpnTunnelManager.stopTunnel(appContext, VpnTunnelStatus.DISCONNECTED)
                        ShamTunnelTileService.requestTileUpdate(appContext)
                        ShamTunnelWidgets.updateAllWidgets(appContext)
                        ShamTunnelForegroundService.syncWithSettings(appContext)
                        openMainActivity(appContext, REASON_BANNED)
                        return
                    }
                    if (configResult.errorCode == "PREMIUM_REQUIRED" || configResult.httpCode == 403) {
                        updateSharedConfigCache(null, null)
                        authRepo.enforcePremiumSettings(false)
                        authRepo.recordConnectionEvent("failed", "http_403_premium")
                        VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED, appContext)
                        openMainActivity(appContext, REASON_SUBSCRIPTION)
                        return
                    } else {
                        failedRetriesSinceFetch++
                        val errCode = configResult.errorCode ?: "server_error_${configResult.httpCode ?: 0}"
                        authRepo.recordConnectionEvent("failed", errCode)
                        VpnTunnelManager.setStatus(VpnTunnelStatus.FAILED, appContext)
                        ShamTunnelTileService.requestTileUpdate(appContext)
                        ShamTunnelWidgets.updateAllWidgets(appContext)
                        ShamTunnelForegroundService.syncWithSettings(appContext)
                        return
                    }
                }
            }
        }

        // The packages passed to the tunnel come from tunnelSettings, while the empty-selection
        // check above used authRepo.selectedPackages.
        val tunnelSettings = authRepo.getTunnelSettings()
        // Non-premium users always block other apps.
        val blockOtherApps = if (isPremium) tunnelSettings.blockOtherAppsInShamOnly else true
        val persistentNotification = tunnelSettings.persistentNotification

        val tunnelStartResult = VpnTunnelManager.startTunnel(
            context = appContext,
            rawConfigText = configToUse,
            mode = activeTunnelMode,
            blockOtherApps = blockOtherApps,
            selectedPackages = tunnelSettings.selectedPackages,
            persistentNotification = persistentNotification,
            keepConnectingUntilHandshake = true
        )
        // A start failure leaves the cached config in place and only raises the counter.
        if (tunnelStartResult.isFailure) {
            failedRetriesSinceFetch++
            authRepo.recordConnectionEvent("failed", "tunnel_start_error")
            VpnTunnelManager.setStatus(VpnTunnelStatus.FAILED, appContext)
            ShamTunnelTileService.requestTileUpdate(appContext)
            ShamTunnelWidgets.updateAllWidgets(appContext)
            ShamTunnelForegroundService.syncWithSettings(appContext)
            return
        }

        // Each tick checks first and then sleeps one second. With maxTicks 3, checks happen at
        // about 0, 1 and 2 seconds, and the loop ends after the third sleep. With maxTicks 0 or
        // less, the range is empty and the code goes straight to the timeout path. The delay is
        // cancellable, so a cancelled connectJob also stops here.
        var connected = false
        val maxTicks = VpnTunnelManager.FIRST_HANDSHAKE_TIMEOUT_SECONDS
        for (i in 1..maxTicks) {
            if (VpnTunnelManager.hasSeenTrafficOrHandshake(appContext)) {
                connected = true
                break
            }
            delay(1000)
            if (VpnTunnelManager.tunnelStatus.value != VpnTunnelStatus.CONNECTING) return
        }

        // A handshake resets the counter, so the next retry's refetch decision starts from zero.
        if (connected) {
            failedRetriesSinceFetch = 0
            VpnTunnelManager.setStatus(VpnTunnelStatus.CONNECTED, appContext)
            authRepo.recordConnectionEvent("connected", "handshake_ok")
            onExternalConnectSuccessCallback?.invoke()
            ShamTunnelTileService.requestTileUpdate(appContext)
            ShamTunnelWidgets.updateAllWidgets(appContext)
            ShamTunnelForegroundService.syncWithSettings(appContext)
            return
        }

        // The timeout path stops the tunnel with FAILED rather than DISCONNECTED, and the cached
        // config is kept for a possible reuse.
        failedRetriesSinceFetch++
        authRepo.recordConnectionEvent("failed", "handshake_timeout_40s")
        VpnTunnelManager.stopTunnel(appContext, VpnTunnelStatus.FAILED)
        ShamTunnelTileService.requestTileUpdate(appContext)
        ShamTunnelWidgets.updateAllWidgets(appContext)
        ShamTunnelForegroundService.syncWithSettings(appContext)
    }

    /**
     * The application context has no task of its own, so NEW_TASK is required. CLEAR_TOP together
     * with SINGLE_TOP delivers the intent to an existing MainActivity on top of the stack instead
     * of creating a new one. Any Throwable is swallowed.
     */
    fun openMainActivity(context: Context, reason: String) {
        try {
            val intent = Intent(context.applicationContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_OPEN_REASON, reason)
            }
            context.applicationContext.startActivity(intent)
        } catch (_: Throwable) {
            // Launch failures are ignored.
        }
    }
}
