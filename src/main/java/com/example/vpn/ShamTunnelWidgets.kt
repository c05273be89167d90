/*
 * Gathers what the 1x1, 2x1 and 4x2 widget providers share: custom action strings, PendingIntent
 * construction and remaining-time formatting. A full refresh first redraws every placed instance
 * directly through each provider's updateWidgets. It then sends each provider class a refresh
 * broadcast, which the 4x2 provider answers by redrawing again. Failures in building
 * PendingIntents, sending or updating are caught and dropped, so a refresh request does not throw
 * to its caller.
 */
package com.example.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.example.MainActivity
import com.example.R
import com.example.data.AuthRepository
import java.util.Locale

/**
 * Shared widget update/action logic for all widget sizes.
 * Each provider has its own layout file while sharing this state/action logic.
 */
internal object ShamTunnelWidgets {

    /**
     * These actions are matched in the providers' onReceive; the PendingIntents built here carry
     * them to one specific provider class.
     */
    const val ACTION_WIDGET_TOGGLE = "com.example.vpn.ACTION_WIDGET_TOGGLE"
    const val ACTION_WIDGET_REFRESH = "com.example.vpn.ACTION_WIDGET_REFRESH"

    /** Directly updates all placed widget instances of every size. */
    fun updateAllWidgets(context: Context) {
        val appContext = context.applicationContext
        // Any exception while updating is swallowed, and providers with no placed instances are
        // skipped without calling their updateWidgets.
        runCatching {
            val manager = AppWidgetManager.getInstance(appContext)
            manager.getAppWidgetIds(ComponentName(appContext, ShamTunnelWidget1x1Provider::class.java))
                .takeIf { it.isNotEmpty() }
                ?.let { ids -> ShamTunnelWidget1x1Provider.updateWidgets(appContext, manager, ids) }

            manager.getAppWidgetIds(ComponentName(appContext, ShamTunnelWidget2x1Provider::class.java))
                .takeIf { it.isNotEmpty() }
                ?.let { ids -> ShamTunnelWidget2x1Provider.updateWidgets(appContext, manager, ids) }

            manager.getAppWidgetIds(ComponentName(appContext, ShamTunnelWidget4x2Provider::class.java))
                .takeIf { it.isNotEmpty() }
                ?.let { ids -> ShamTunnelWidget4x2Provider.updateWidgets(appContext, manager, ids) }
        }
    }

    /**
     * Updates all widgets directly, then sends a refresh broadcast to each widget provider.
     *
     * If the refresh PendingIntent cannot be built or sent, a plain broadcast is sent instead.
     */
    fun sendWidgetRefreshBroadcast(context: Context) {
        val appContext = context.applicationContext
        // The direct update runs before any broadcast, so widgets change even if no broadcast is
        // delivered.
        updateAllWidgets(appContext)

        val providers = listOf(
            ShamTunnelWidget1x1Provider::class.java,
            ShamTunnelWidget2x1Provider::class.java,
            ShamTunnelWidget4x2Provider::class.java,
        )
        providers.forEachIndexed { index, providerClass ->
            val pending = runCatching { buildRefreshPendingIntent(appContext, providerClass, 350 + index) }.getOrNull()
            val sent = pending != null && runCatching {
                pending.send()
                true
            }.getOrElse { false }

            if (sent) return@forEachIndexed

            // Fallback: an explicit broadcast to the same provider class with the same refresh
            // action.
            runCatching {
                appContext.sendBroadcast(
                    Intent(appContext, providerClass).apply {
                        setPackage(appContext.packageName)
                        action = ACTION_WIDGET_REFRESH
                    }
                )
            }
        }
    }

    /** Build a PendingIntent that triggers the widget toggle action for a specific provider. */
    internal fun buildTogglePendingIntent(
        context: Context,
        providerClass: Class<out AppWidgetProvider>,
        requestCode: Int
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, providerClass).apply {
                // setPackage limits delivery to this app. FLAG_IMMUTABLE stops the widget host
                // from filling in the intent. FLAG_UPDATE_CURRENT reuses an existing PendingIntent
                // that has the same request code and intent.
                setPackage(context.packageName)
                action = ACTION_WIDGET_TOGGLE
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Build a PendingIntent that triggers the widget refresh action for a specific provider. */
    internal fun buildRefreshPendingIntent(
        context: Context,
        providerClass: Class<out AppWidgetProvider>,
        requestCode: Int
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, providerClass).apply {
                setPackage(context.packageName)
                action = ACTION_WIDGET_REFRESH
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal fun buildOpenAppPendingIntent(
        context: Context,
        openReason: String? = null,
        requestCode: Int = 399
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            setPackage(context.packageName)
            // NEW_TASK is required when starting an activity from outside an activity. CLEAR_TOP
            // with SINGLE_TOP brings an existing MainActivity forward and hands it this intent
            // rather than stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The reason extra is added only when non-blank, so the default call opens the app
            // with no reason.
            if (!openReason.isNullOrBlank()) putExtra(ConnectionController.EXTRA_OPEN_REASON, openReason)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal fun formatRemainingTimeForWidget(
        context: Context,
        accessUntilIso: String?,
        nowMillis: Long = System.currentTimeMillis()
    ): String {
        // When parsing yields null, the unavailable text is returned.
        val expiryMillis = AuthRepository.parseIsoTimestampMillis(accessUntilIso) ?: return context.getString(R.string.widget_remaining_unavailable)

        val remainingMillis = expiryMillis - nowMillis
        // Zero or negative remaining time shows the expired text instead of negative counts.
        if (remainingMillis <= 0L) return context.getString(R.string.widget_remaining_expired)

        // Example: 90,061,000 ms gives 90061 seconds, then days 1, hours 1 (3661/3600), minutes 1
        // (61/60) and seconds 1.
        val totalSeconds = remainingMillis / 1000L
        val days = (totalSeconds / 86_400L).toInt()
        val hours = ((totalSeconds % 86_400L) / 3_600L).toInt()
        val minutes = ((totalSeconds % 3_600L) / 60L).toInt()
        val seconds = (totalSeconds % 60L).toInt()

        // Seconds are dropped once at least a day remains; Locale.US keeps the numbers in ASCII
        // digits whatever the device locale.
        return if (days > 0) {
            String.format(Locale.US, context.getString(R.string.widget_remaining_days_hm), days, hours, minutes)
        } else {
            String.format(Locale.US, context.getString(R.string.widget_remaining_hms), hours, minutes, seconds)
        }
    }
}
