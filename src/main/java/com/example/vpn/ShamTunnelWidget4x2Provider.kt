/*
 * Drives the 4x2 home-screen widget. System update broadcasts and the app's own refresh action
 * both end in updateWidgets. It reads the shared tunnel status, the traffic snapshot and the
 * cached profile once, then writes the same RemoteViews to every given widget id. A toggle tap
 * comes back as a broadcast to this provider. It goes to ConnectionController.toggle or to the
 * main screen with the subscription reason, depending on the cached premium flag. Without premium
 * the widget shows locked labels, and both of its click targets open the subscription screen.
 */
package com.example.vpn

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.example.R
import com.example.data.AuthRepository

/**
 * Widget 4x2: status, download/upload speed, balance, remaining time and a toggle button.
 */
class ShamTunnelWidget4x2Provider : AppWidgetProvider() {

    /**
     * Redraws only the ids the system passes in, using the application context rather than the
     * receiver's context.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val appContext = context.applicationContext
        updateWidgets(appContext, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call dispatches the standard widget broadcasts, such as the periodic update
        // that reaches onUpdate; the custom actions below are handled in addition to that.
        super.onReceive(context, intent)
        val appContext = context.applicationContext

        when (intent.action) {
            ShamTunnelWidgets.ACTION_WIDGET_REFRESH -> {
                val appWidgetManager = AppWidgetManager.getInstance(appContext)
                // A refresh broadcast carries no ids, so every placed instance of this provider is
                // looked up and redrawn.
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(appContext, ShamTunnelWidget4x2Provider::class.java)
                )
                updateWidgets(appContext, appWidgetManager, widgetIds)
            }

            ShamTunnelWidgets.ACTION_WIDGET_TOGGLE -> {
                // Premium is checked again at tap time from the cached profile, not taken from
                // what the widget last drew, so a stale widget cannot toggle once the cached
                // profile is no longer premium.
                val authRepository = AuthRepository(appContext)
                val profile = authRepository.getCachedProfile()
                if (profile?.premium == true) {
                    ConnectionController.toggle(appContext)
                } else {
                    ConnectionController.openMainActivity(appContext, ConnectionController.REASON_SUBSCRIPTION)
                }
            }
        }
    }

    companion object {
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            // State is read once before the loop, so every widget id receives identical content
            // even if the tunnel changes during the update.
            val statusState  = VpnTunnelManager.tunnelStatus.value
            val trafficState = VpnTunnelManager.trafficSnapshot.value
            val profile      = AuthRepository(context).getCachedProfile()
            val isPremium    = profile?.premium == true
            // Tunnel state counts only for premium users. For example, status CONNECTED with a
            // null or non-premium profile gives isConnected false, so the locked label, the teal
            // button and zero speeds are shown.
            val isConnected  = isPremium && statusState == VpnTunnelStatus.CONNECTED
            // RECONNECTING is shown the same as CONNECTING; FAILED and DISCONNECTED fall through
            // to the disconnected label and the connect action.
            val isConnecting = isPremium && (
                    statusState == VpnTunnelStatus.CONNECTING ||
                            statusState == VpnTunnelStatus.RECONNECTING
                    )

            // The premium check comes first, so a locked widget never shows a tunnel state.
            val statusLabel = when {
                !isPremium   -> context.getString(R.string.widget_locked_premium_only)
                isConnected  -> context.getString(R.string.widget_status_connected)
                isConnecting -> context.getString(R.string.widget_status_connecting)
                else         -> context.getString(R.string.widget_status_disconnected)
            }
            val toggleLabel = when {
                !isPremium -> context.getString(R.string.widget_locked_tap_to_subscribe)
                // While connecting, the button already offers disconnect, so a tap during setup
                // goes through the same toggle path.
                isConnected || isConnecting -> context.getString(R.string.widget_action_disconnect)
                else -> context.getString(R.string.widget_action_connect)
            }

            // Toggle colors and backgrounds
            val toggleBackground = when {
                isConnected || isConnecting -> R.drawable.bg_widget_button_stop
                else                        -> R.drawable.bg_widget_button_teal
            }
            val toggleTextColor = when {
                isConnected || isConnecting -> Color.parseColor("#5FB89A")
                else                        -> Color.parseColor("#E8EAF2")
            }
            // The icon has three tints: locked, connected, and one shared by connecting and
            // disconnected.
            val iconTint = when {
                !isPremium  -> Color.parseColor("#8E95B2")
                isConnected -> Color.parseColor("#5FB89A")
                else        -> Color.parseColor("#617ECC")
            }

            // ── Speed display logic ──
            // When not connected, zero speed is shown
            val downloadText = VpnTunnelManager.formatSpeedArabic(
                if (isConnected) trafficState.downloadBytesPerSec else 0L
            )
            val uploadText = VpnTunnelManager.formatSpeedArabic(
                if (isConnected) trafficState.uploadBytesPerSec else 0L
            )

            // ── Account details ──
            val balanceText = profile?.balanceUsd ?: "0.00"
            // The expiry string is passed as it is, including null when there is no cached
            // profile.
            val remainingText = ShamTunnelWidgets.formatRemainingTimeForWidget(
                context = context,
                accessUntilIso = profile?.accessUntil
            )

            // PendingIntent matching ignores extras. Without its own request code, this and the
            // plain open-app intent would be the same token, and FLAG_UPDATE_CURRENT would rewrite
            // the reason extra.
            val subscriptionPendingIntent = ShamTunnelWidgets.buildOpenAppPendingIntent(
                context,
                openReason = ConnectionController.REASON_SUBSCRIPTION,
                requestCode = 313
            )
            // Premium users get a toggle broadcast aimed back at this provider; everyone else gets
            // the subscription screen.
            val tapPendingIntent = if (isPremium) {
                ShamTunnelWidgets.buildTogglePendingIntent(
                    context = context,
                    providerClass = ShamTunnelWidget4x2Provider::class.java,
                    requestCode = 303
                )
            } else {
                subscriptionPendingIntent
            }

            // For premium users, tapping outside the button just opens the app with no reason
            // extra.
            val rootClickPendingIntent = if (isPremium) {
                ShamTunnelWidgets.buildOpenAppPendingIntent(context)
            } else {
                subscriptionPendingIntent
            }

            // Each id gets a fresh RemoteViews, and updateAppWidget replaces that instance's whole
            // view state.
            appWidgetIds.forEach { widgetId ->
                val views = RemoteViews(context.packageName, R.layout.widget_sham_tunnel_4x2)

                views.setImageViewResource(R.id.widget_4x2_icon, R.drawable.ic_stat_silhouette)
                // RemoteViews invokes setColorFilter on the ImageView by method name, passing the
                // chosen tint.
                views.setInt(R.id.widget_4x2_icon, "setColorFilter", iconTint)

                views.setTextViewText(R.id.widget_4x2_status_text, statusLabel)
                // The status text uses its own three colors: locked, connected, and one shared by
                // every other state.
                views.setTextColor(
                    R.id.widget_4x2_status_text,
                    when {
                        !isPremium  -> Color.parseColor("#D49B54")
                        isConnected -> Color.parseColor("#5FB89A")
                        else        -> Color.parseColor("#E8EAF2")
                    }
                )

                views.setTextViewText(R.id.widget_4x2_toggle_button, toggleLabel)
                // The background drawable is likewise applied through a named setter call on the
                // button.
                views.setInt(R.id.widget_4x2_toggle_button, "setBackgroundResource", toggleBackground)
                views.setTextColor(R.id.widget_4x2_toggle_button, toggleTextColor)

                // Update speed and balance/remaining time rows
                views.setTextViewText(
                    R.id.widget_4x2_down_speed,
                    context.getString(R.string.widget_speed_down_format, downloadText)
                )
                views.setTextViewText(
                    R.id.widget_4x2_up_speed,
                    context.getString(R.string.widget_speed_up_format, uploadText)
                )
                views.setTextViewText(
                    R.id.widget_4x2_balance_text,
                    context.getString(R.string.widget_balance_format, balanceText)
                )
                views.setTextViewText(
                    R.id.widget_4x2_remaining_text,
                    context.getString(R.string.widget_remaining_format, remainingText)
                )

                // A tap on the button is taken by the button's handler; taps anywhere else fall
                // through to the root handler.
                views.setOnClickPendingIntent(R.id.widget_4x2_toggle_button, tapPendingIntent)
                views.setOnClickPendingIntent(R.id.widget_4x2_root, rootClickPendingIntent)

                appWidgetManager.updateAppWidget(widgetId, views)
            }
        }
    }
}
