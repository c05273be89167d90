package com.example.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.data.TunnelMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts Sham Tunnel automatically after a reboot (for premium users who enabled Start on Boot).
 *
 * Android restricts what we can do from a background BroadcastReceiver, so the
 * actual tunnel (re)start is done inside a coroutine with `goAsync()` to keep the
 * receiver alive while the VPN initializes.
 */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        val appContext = context.applicationContext
        val repository = AuthRepository(appContext)

        ConnectionController.ensureInitialized(appContext)

        val isPremium = repository.getCachedProfile()?.premium == true

        // This runs before the Start on Boot check, so premium users get the notification service
        // even when auto-start is off.
        if (isPremium && repository.isPersistentNotificationEnabled()) {
            ShamTunnelForegroundService.start(appContext)
        }

        if (!isPremium || !repository.isStartOnBootEnabled() || !repository.hasStoredToken()) return

        // A non-null intent means VPN consent is still needed, which cannot be shown from a boot
        // broadcast, so the start is skipped; a thrown error maps to an empty intent to skip as
        // well.
        val prepareIntent = try {
            VpnService.prepare(appContext)
        } catch (_: Throwable) {
            Intent()
        }
        if (prepareIntent != null) return

        val tunnelMode = repository.getEffectiveTunnelMode()
        val selectedPackages = repository.selectedPackages

        // Selected-apps mode needs at least one selected package.
        if (tunnelMode == TunnelMode.SELECTED_APPS && selectedPackages.isEmpty()) return

        // goAsync keeps the broadcast alive after onReceive returns, so finish must run on every
        // path.
        val pendingResult = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                val configResult = repository.getVpnConfig(tunnelMode)
                // Any non-success result leaves the tunnel down with no retry.
                if (configResult is ApiResult.Success) {
                    VpnTunnelManager.startTunnel(
                        context = appContext,
                        rawConfigText = configResult.data.config,
                        mode = tunnelMode,
                        blockOtherApps = repository.isBlockOtherAppsEnabled(),
                        selectedPackages = selectedPackages,
                        persistentNotification = repository.isPersistentNotificationEnabled()
                    )
                    // The tunnel is already running here, so refresh failures are ignored.
                    try {
                        ShamTunnelTileService.requestTileUpdate(appContext)
                        ShamTunnelWidgets.sendWidgetRefreshBroadcast(appContext)
                    } catch (_: Throwable) { }
                }
            } catch (_: Throwable) {
                // Best-effort background start.
            } finally {
                try { pendingResult.finish() } catch (_: Throwable) { }
            }
        }
    }
}
