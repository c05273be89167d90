/*
 * Draws a 2x1 home-screen widget with the tunnel status, a connect or disconnect button and a
 * tappable body. It follows the 1x1 provider's flow: system updates and ACTION_WIDGET_REFRESH both
 * call updateWidgets, which reads the cached profile and current tunnelStatus once and applies the
 * result to every id, and ACTION_WIDGET_TOGGLE rechecks premium before toggling. Unlike the 1x1
 * widget, the button and the body carry different intents for premium users.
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

class ShamTunnelWidget2x1Provider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateWidgets(context.applicationContext, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent)
        val appContext = context.applicationContext
        when (intent.action) {
            ShamTunnelWidgets.ACTION_WIDGET_TOGGLE -> {
                val isPremium = AuthRepository(appContext).getCachedProfile()?.premium == true
                // Premium is checked again at tap time; a non-premium user is sent to the
                // subscription screen.
                if (isPremium) ConnectionController.toggle(appContext)
                else ConnectionController.openMainActivity(appContext, ConnectionController.REASON_SUBSCRIPTION)
            }
            ShamTunnelWidgets.ACTION_WIDGET_REFRESH -> {
                val appWidgetManager = AppWidgetManager.getInstance(appContext)
                // Refresh carries no ids, so all ids bound to this provider class are redrawn.
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(appContext, ShamTunnelWidget2x1Provider::class.java)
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
            val isConnected = isPremium && tunnelStatus == VpnTunnelStatus.CONNECTED
            // Both flags stay false for non-premium users, so they always fall into the idle
            // branches below.
            val isBusy = isPremium && (tunnelStatus == VpnTunnelStatus.CONNECTING || tunnelStatus == VpnTunnelStatus.RECONNECTING)

            val statusText = when {
                !isPremium -> context.getString(R.string.widget_locked_premium_only)
                isConnected -> context.getString(R.string.widget_status_connected)
                isBusy -> context.getString(R.string.widget_status_connecting)
                else -> context.getString(R.string.widget_status_disconnected)
            }

            // Example: non-premium gives the tap-to-subscribe text; premium with CONNECTING is
            // busy, so the button offers disconnect, because a connect attempt in progress is
            // stopped through the same toggle.
            val actionText = when {
                !isPremium -> context.getString(R.string.widget_locked_tap_to_subscribe)
                !isConnected && !isBusy -> context.getString(R.string.widget_action_connect)
                else -> context.getString(R.string.widget_action_disconnect)
            }

            // Idle (not connected and not busy, which includes every non-premium case) gets the
            // teal button and light text; connected or busy gets the stop button and the connected
            // colour.
            val buttonDrawableRes = if (!isConnected && !isBusy) {
                R.drawable.bg_widget_button_teal
            } else {
                R.drawable.bg_widget_button_stop
            }

            val buttonTextColor = if (!isConnected && !isBusy) {
                0xFFE8EAF2.toInt()
            } else {
                0xFF5FB89A.toInt()
            }

            val iconTint = when {
                !isPremium -> 0xFF8E95B2.toInt()
                isConnected -> 0xFF5FB89A.toInt()
                else -> 0xFF617ECC.toInt()
            }

            // Order matters: buttonPendingIntent copies heroPendingIntent before the premium
            // branch below replaces it. Non-premium users therefore get the subscription intent
            // (312) on both targets, while premium users get the toggle (302) on the button and
            // the app's default screen on the body.
            var heroPendingIntent = ShamTunnelWidgets.buildOpenAppPendingIntent(context, ConnectionController.REASON_SUBSCRIPTION, 312)
            val buttonPendingIntent = if (isPremium) {
                ShamTunnelWidgets.buildTogglePendingIntent(context, ShamTunnelWidget2x1Provider::class.java, 302)
            } else {
                heroPendingIntent
            }
            // Premium users open the app's default screen from the widget body.
            if (isPremium) {
                heroPendingIntent = ShamTunnelWidgets.buildOpenAppPendingIntent(context)
            }

            // Each id gets a new RemoteViews with identical values, so every 2x1 widget shows the
            // same state.
            appWidgetIds.forEach { appWidgetId ->
                val remoteViews = RemoteViews(context.packageName, R.layout.widget_sham_tunnel_2x1)
                remoteViews.setImageViewResource(R.id.widget_2x1_icon, R.drawable.ic_stat_silhouette)
                remoteViews.setInt(R.id.widget_2x1_icon, "setColorFilter", iconTint)
                remoteViews.setTextViewText(R.id.widget_2x1_status_text, statusText)
                remoteViews.setTextColor(
                    R.id.widget_2x1_status_text,
                    when {
                        !isPremium -> 0xFFD49B54.toInt()
                        isConnected -> 0xFF5FB89A.toInt()
                        else -> 0xFFE8EAF2.toInt()
                    }
                )
                remoteViews.setTextViewText(R.id.widget_2x1_toggle_button, actionText)
                remoteViews.setInt(R.id.widget_2x1_toggle_button, "setBackgroundResource", buttonDrawableRes)
                remoteViews.setTextColor(R.id.widget_2x1_toggle_button, buttonTextColor)
                // The button and the root have separate click intents; for premium users the
                // button toggles while a tap elsewhere opens the app.
                remoteViews.setOnClickPendingIntent(R.id.widget_2x1_toggle_button, buttonPendingIntent)
                remoteViews.setOnClickPendingIntent(R.id.widget_2x1_root, heroPendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        }
    }
}
