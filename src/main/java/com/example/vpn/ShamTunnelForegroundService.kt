/*
 * Keeps a foreground status notification in step with VpnTunnelManager's tunnel status and traffic
 * flows. Each start command handles a notification button press, posts the notification through
 * startForeground and, once per service instance, launches a collector that re-renders it on every
 * change. While connected, a sampling coroutine turns byte counters into speeds each second and
 * writes them back to the traffic flow, which drives the next re-render. The companion starts or
 * stops the service from the cached premium flag and the notification setting.
 */
package com.example.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.R
import com.example.data.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service behind the persistent notification. It shows the tunnel status with a connect
 * or disconnect action whatever the tunnel is doing and, while connected, samples the traffic once a
 * second for the live traffic line.
 */
class ShamTunnelForegroundService : Service() {

    /**
     * Main.immediate keeps flow collection and notify calls on the main thread, and SupervisorJob
     * stops a failure in sampling from cancelling the render collector.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var renderJob: Job? = null
    private var samplingJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before the first onStartCommand, so the channel exists before
        // startForeground posts to it; low importance means the notification makes no sound.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.vpn_notification_channel_name))
                .build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no action, as start() sends, or the null intent of a sticky restart,
        // matches neither branch and only refreshes the notification.
        when (intent?.action) {
            ACTION_CONNECT -> ConnectionController.connect(applicationContext)
            ACTION_DISCONNECT -> VpnTunnelManager.disconnectFromNotification(applicationContext)
        }
        // Every start through startForegroundService must be answered with startForeground.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(VpnTunnelManager.tunnelStatus.value, VpnTunnelManager.trafficSnapshot.value)
        )
        // Every start command reaches this check, so it keeps a single collector; combine emits
        // whenever either state flow changes, pairing the latest status with the latest snapshot.
        if (renderJob == null) {
            renderJob = serviceScope.launch {
                VpnTunnelManager.tunnelStatus
                    .combine(VpnTunnelManager.trafficSnapshot) { status, snapshot -> status to snapshot }
                    .collect { (status, snapshot) ->
                        if (status == VpnTunnelStatus.CONNECTED) startSampling() else samplingJob?.cancel()
                        getSystemService(NotificationManager::class.java)
                            ?.notify(NOTIFICATION_ID, buildNotification(status, snapshot))
                    }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /** Updates the traffic snapshot once a second while the tunnel stays connected. */
    private fun startSampling() {
        // Each traffic update from the loop makes the collector call this again, so the guard
        // keeps one loop running instead of starting a new one every second.
        if (samplingJob?.isActive == true) return
        samplingJob = serviceScope.launch {
            // The first read sets the baseline, so the first update comes a second later and
            // counts only the bytes moved since then.
            var (lastRx, lastTx) = VpnTunnelManager.readCurrentByteCounters(applicationContext)
            var lastMillis = SystemClock.elapsedRealtime()
            while (true) {
                delay(1_000L)
                val (rx, tx) = VpnTunnelManager.readCurrentByteCounters(applicationContext)
                val nowMillis = SystemClock.elapsedRealtime()
                // Status is checked after the read, so once the tunnel leaves CONNECTED the loop
                // ends without writing one more snapshot.
                if (VpnTunnelManager.tunnelStatus.value != VpnTunnelStatus.CONNECTED) break
                // The interval is measured, not assumed: if the delay overran to 1,250 ms while
                // received bytes rose from 5,000,000 to 5,250,000, those counters are passed with
                // 1,250 ms, and elapsedRealtime is monotonic, so clock changes cannot skew it.
                VpnTunnelManager.updateTrafficSnapshot(
                    VpnTunnelManager.computeSpeedFromByteDeltas(lastRx, lastTx, rx, tx, nowMillis - lastMillis)
                )
                // The 4x2 widget shows the same speeds.
                ShamTunnelWidgets.updateAllWidgets(applicationContext)
                lastRx = rx
                lastTx = tx
                lastMillis = nowMillis
            }
        }
    }

    private fun buildNotification(status: VpnTunnelStatus, snapshot: VpnTrafficSnapshot): Notification {
        val connected = status == VpnTunnelStatus.CONNECTED
        // FAILED counts as idle along with DISCONNECTED, so it offers connect; any other status
        // that is not connected renders as connecting.
        val idle = status == VpnTunnelStatus.DISCONNECTED || status == VpnTunnelStatus.FAILED
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_silhouette)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(ShamTunnelWidgets.buildOpenAppPendingIntent(this, requestCode = 323))
        when {
            connected -> {
                val liveLine = getString(
                    R.string.vpn_notification_live_speeds_format,
                    VpnTunnelManager.formatLiveTrafficLineArabic(snapshot)
                )
                builder.setContentTitle(getString(R.string.vpn_notification_title_connected))
                    .setContentText(liveLine)
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.vpn_notification_text) + "\n" + liveLine)
                    )
            }
            idle -> builder.setContentTitle(getString(R.string.vpn_notification_title_disconnected))
                .setContentText(getString(R.string.vpn_notification_text_disconnected))
            else -> builder.setContentTitle(getString(R.string.vpn_notification_title_connecting))
                .setContentText(getString(R.string.vpn_notification_text_connecting))
        }
        // Connecting and reconnecting offer disconnect, so a tap cancels the attempt.
        return if (idle) {
            builder.addAction(0, getString(R.string.vpn_notification_connect_action), actionIntent(ACTION_CONNECT))
        } else {
            builder.addAction(0, getString(R.string.vpn_notification_disconnect_action), actionIntent(ACTION_DISCONNECT))
        }.build()
    }

    /**
     * Connect and disconnect get separate request codes that keep their PendingIntents apart, and
     * FLAG_IMMUTABLE is required for apps targeting Android 12 and above.
     */
    private fun actionIntent(action: String): PendingIntent = PendingIntent.getService(
        this,
        if (action == ACTION_CONNECT) 321 else 322,
        Intent(this, ShamTunnelForegroundService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        const val ACTION_CONNECT = "com.example.vpn.ACTION_NOTIFICATION_CONNECT"
        const val ACTION_DISCONNECT = "com.example.vpn.ACTION_NOTIFICATION_DISCONNECT"
        private const val CHANNEL_ID = "sham_tunnel_status"
        const val NOTIFICATION_ID = 1001

        /** Starts the service, or refreshes its notification when it runs. A refused start is ignored. */
        fun start(context: Context) {
            val appContext = context.applicationContext
            runCatching {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, ShamTunnelForegroundService::class.java)
                )
            }
        }

        fun stop(context: Context) {
            val appContext = context.applicationContext
            runCatching { appContext.stopService(Intent(appContext, ShamTunnelForegroundService::class.java)) }
        }

        /** The notification is a premium feature shown while its setting is on. */
        fun syncWithSettings(context: Context) {
            val repository = AuthRepository(context.applicationContext)
            // A missing cached profile counts as not premium, so the service stops; a premium user
            // with the setting off stops it too.
            if (repository.getCachedProfile()?.premium == true && repository.isPersistentNotificationEnabled()) {
                start(context)
            } else {
                stop(context)
            }
        }
    }
}
