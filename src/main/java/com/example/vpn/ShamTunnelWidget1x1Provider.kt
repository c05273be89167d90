/*
 * Draws a 1x1 home-screen widget showing the VPN tunnel status and handles taps on it. The system
 * update callback and a custom refresh broadcast both end in updateWidgets, which reads the cached
 * profile and the current tunnelStatus value once and writes the same content to every given
 * widget id. For premium users a tap sends ACTION_WIDGET_TOGGLE back to this provider; for others
 * it opens the app with the subscription reason. The toggle branch checks premium again when the
 * broadcast arrives rather than trusting the state the widget was drawn with.
 */
package com.example.vpn

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.example.R
import com.example.data.AuthRepository

class ShamTunnelWidget1x1Provider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateWidgets(context.applicationContext, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so AppWidgetProvider still routes the standard widget broadcasts, such
        // as updates to onUpdate.
        super.onReceive(context, intent)
        val appContext = context.applicationContext
        when (intent.action) {
            ShamTunnelWidgets.ACTION_WIDGET_TOGGLE -> {
                val isPremium = AuthRepository(appContext).getCachedProfile()?.premium == true
                // Premium is read again because the widget may have been drawn under an older
                // profile; without it a non-premium tap still opens the subscription screen
                // instead of toggling.
                if (isPremium) ConnectionController.toggle(appContext)
                else ConnectionController.openMainActivity(appContext, ConnectionController.REASON_SUBSCRIPTION)
            }
            ShamTunnelWidgets.ACTION_WIDGET_REFRESH -> {
                val appWidgetManager = AppWidgetManager.getInstance(appContext)
                // The refresh broadcast carries no ids, so every id bound to this provider class
                // is looked up and redrawn.
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(appContext, ShamTunnelWidget1x1Provider::class.java)
                )
                updateWidgets(appContext, appWidgetManager, widgetIds)
            }
        }
    }

    companion object {
        fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            val cachedProfile = AuthRepository(context).getCachedProfile()
            val isPremium = cachedProfile?.premium == true
            val tunnelStatus = VpnTunnelManager.tunnelStatus.value
            // Both flags are false for non-premium users whatever the tunnel state, so such users
            // never see connected or busy styling.
            val isConnected = isPremium && tunnelStatus == VpnTunnelStatus.CONNECTED
            val isBusy = isPremium && (tunnelStatus == VpnTunnelStatus.CONNECTING || tunnelStatus == VpnTunnelStatus.RECONNECTING)

            // Example: premium with RECONNECTING sets isBusy, giving the connecting text, the
            // disconnected circle and the last tint and text colour.
            val statusText = when {
                !isPremium -> context.getString(R.string.widget_locked_premium_only)
                isConnected -> context.getString(R.string.widget_status_connected)
                isBusy -> context.getString(R.string.widget_status_connecting)
                else -> context.getString(R.string.widget_status_disconnected)
            }

            val buttonBackgroundRes = if (isConnected) {
                R.drawable.bg_widget_circle_connected
            } else {
                R.drawable.bg_widget_circle_disconnected
            }

            val iconTint = when {
                !isPremium -> 0xFF8E95B2.toInt()
                isConnected -> 0xFF5FB89A.toInt()
                else -> 0xFF617ECC.toInt()
            }

            // Built once outside the loop and shared by all ids; 301 and 311 are the request
            // numbers this provider passes for its toggle and open-app intents.
            val pendingIntent = if (isPremium) {
                ShamTunnelWidgets.buildTogglePendingIntent(context, ShamTunnelWidget1x1Provider::class.java, 301)
            } else {
                ShamTunnelWidgets.buildOpenAppPendingIntent(context, ConnectionController.REASON_SUBSCRIPTION, 311)
            }

            // Each id gets a new RemoteViews with the same values, so all 1x1 widgets always show
            // the same state.
            appWidgetIds.forEach { appWidgetId ->
                val remoteViews = RemoteViews(context.packageName, R.layout.widget_sham_tunnel_1x1)
                remoteViews.setInt(R.id.widget_1x1_button, "setBackgroundResource", buttonBackgroundRes)
                remoteViews.setImageViewResource(R.id.widget_1x1_icon, R.drawable.ic_stat_silhouette)
                remoteViews.setInt(R.id.widget_1x1_icon, "setColorFilter", iconTint)
                remoteViews.setTextViewText(R.id.widget_1x1_status_text, statusText)
                remoteViews.setTextColor(
                    R.id.widget_1x1_status_text,
                    when {
                        !isPremium -> 0xFFD49B54.toInt()
                        isConnected -> 0xFF5FB89A.toInt()
                        else -> 0xFFE8EAF2.toInt()
                    }
                )

                // The same intent goes on the root and the button, so a tap anywhere on the widget
                // does the same thing.
                remoteViews.setOnClickPendingIntent(R.id.widget_1x1_root, pendingIntent)
                remoteViews.setOnClickPendingIntent(R.id.widget_1x1_button, pendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        }
    }
}
