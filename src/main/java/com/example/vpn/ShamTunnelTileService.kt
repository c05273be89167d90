/*
 * Keeps a Quick Settings tile in step with the VPN tunnel status and turns taps on it into a
 * connect toggle or a jump into the app. While the system has the tile listening, a main-thread
 * coroutine collects VpnTunnelManager.tunnelStatus and redraws the tile through
 * updateTileForStatus, which reads premium status from the cached profile on every call.
 * onStartListening creates that scope and onStopListening cancels it, so collection runs only
 * between those two callbacks. The companion maps a status to a tile state and lets other code ask
 * the system to rebind the tile.
 */
package com.example.vpn

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.example.R
import com.example.data.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ShamTunnelTileService : TileService() {

    /**
     * statusJob and tileScope are set together in onStartListening and cleared together in
     * onStopListening; null means no collector is running.
     */
    private var statusJob: Job? = null
    private var tileScope: CoroutineScope? = null

    override fun onStartListening() {
        super.onStartListening()
        ConnectionController.ensureInitialized(applicationContext)
        // Draws the current value straight away, so the tile is correct before the collector below
        // delivers anything.
        updateTileForStatus(VpnTunnelManager.tunnelStatus.value)

        // Main.immediate keeps tile updates on the main thread and runs them without a redispatch
        // when already there.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        tileScope = scope
        statusJob = scope.launch {
            VpnTunnelManager.tunnelStatus.collect { status ->
                updateTileForStatus(status)
            }
        }
    }

    override fun onStopListening() {
        // Cancelling the scope also cancels its child job; both are nulled so the next
        // onStartListening starts from a fresh scope.
        statusJob?.cancel()
        tileScope?.cancel()
        statusJob = null
        tileScope = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val authRepository = AuthRepository(applicationContext)
        // The profile flags are read once at tap time, before any unlock prompt, and the action
        // uses those values.
        val requiresUpgrade = authRepository.isUpgradeRequired()
        val isPremium = authRepository.getCachedProfile()?.premium == true

        val doAction = Runnable {
            // The upgrade check wins: a user who needs an upgrade goes to that screen even if
            // premium; otherwise a non-premium user goes to the subscription screen, and only a
            // premium user toggles.
            if (requiresUpgrade) {
                ConnectionController.openMainActivity(applicationContext, ConnectionController.REASON_UPGRADE_REQUIRED)
            } else if (!isPremium) {
                ConnectionController.openMainActivity(applicationContext, ConnectionController.REASON_SUBSCRIPTION)
            } else {
                ConnectionController.toggle(applicationContext)
            }
            // Redraws from the current value right after the action; a status change the toggle
            // causes later reaches the tile through the collector while listening.
            updateTileForStatus(VpnTunnelManager.tunnelStatus.value)
        }

        // On a locked device, unlockAndRun asks the user to unlock first and runs the action
        // afterwards.
        if (isLocked) {
            unlockAndRun(doAction)
        } else {
            doAction.run()
        }
    }

    private fun updateTileForStatus(status: VpnTunnelStatus) {
        // qsTile is null when the tile is not bound, and the method then does nothing.
        val tile = qsTile ?: return
        val authRepository = AuthRepository(applicationContext)
        val isPremium = authRepository.getCachedProfile()?.premium == true

        tile.icon = Icon.createWithResource(this, R.drawable.ic_stat_silhouette)
        tile.label = getString(R.string.qs_tile_label)
        tile.state = mapTunnelStatusToTileState(status, isPremium)

        // Tile.subtitle exists only from API 29, so older devices show just the label and state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (!isPremium) {
                getString(R.string.qs_tile_subtitle_premium_only)
            } else {
                when (status) {
                    VpnTunnelStatus.CONNECTED -> getString(R.string.qs_tile_subtitle_connected)
                    VpnTunnelStatus.CONNECTING,
                    VpnTunnelStatus.RECONNECTING -> getString(R.string.qs_tile_subtitle_connecting)
                    VpnTunnelStatus.DISCONNECTED,
                    VpnTunnelStatus.FAILED -> getString(R.string.qs_tile_subtitle_disconnected)
                }
            }
        }

        // Any exception from updateTile is caught and dropped, so a redraw cannot throw out of the
        // collector or onClick.
        runCatching { tile.updateTile() }
    }

    companion object {

        // Non-premium users always see the tile as inactive; it stays tappable, so a tap opens the
        // subscription screen.
        fun mapTunnelStatusToTileState(status: VpnTunnelStatus, isPremium: Boolean = true): Int {
            if (!isPremium) return Tile.STATE_INACTIVE
            // Example: premium with CONNECTED gives STATE_ACTIVE, premium with RECONNECTING gives
            // STATE_UNAVAILABLE, and FAILED gives STATE_INACTIVE.
            return when (status) {
                VpnTunnelStatus.CONNECTED -> Tile.STATE_ACTIVE
                // In-progress states show as unavailable.
                VpnTunnelStatus.CONNECTING,
                VpnTunnelStatus.RECONNECTING -> Tile.STATE_UNAVAILABLE
                VpnTunnelStatus.DISCONNECTED,
                VpnTunnelStatus.FAILED -> Tile.STATE_INACTIVE
            }
        }

        /**
         * Asks the system to bind this tile, which leads to onStartListening and a redraw, from
         * code outside the service; any exception is swallowed.
         */
        fun requestTileUpdate(context: Context) {
            runCatching {
                val appContext = context.applicationContext
                val tileComponent = ComponentName(
                    appContext,
                    ShamTunnelTileService::class.java
                )
                TileService.requestListeningState(
                    appContext,
                    tileComponent
                )
            }
        }
    }
}
