/*
 * Puts each widget size on Robolectric's shadow AppWidgetManager and checks it through the views
 * it draws. For a premium user, three tests toggle the tunnel with clicks through toggleTwice.
 * That helper checks the status text around each tap and lets a test check extra views while
 * connected. The last test puts all three sizes up for a non-premium user, buys the plan through
 * the repository, and sends each provider ACTION_WIDGET_REFRESH.
 */
package com.example.vpn

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShamTunnelWidgetsTest : StubBackendTest() {

    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(context)) }

    /**
     * getViewFor gives the view as last drawn from the provider's updates, so the text reflects
     * the newest update it pushed.
     */
    private fun text(widgetId: Int, viewId: Int): String =
        widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    /** Connects with a tap on [toggleId], checks [connected] on the drawn widget, then disconnects with a second tap. */
    private fun toggleTwice(widgetId: Int, toggleId: Int, statusId: Int, connected: () -> Unit = {}) {
        assertEquals(context.getString(R.string.widget_status_disconnected), text(widgetId, statusId))
        // The click runs whatever click handler the provider set on the toggle view.
        widgets.getViewFor(widgetId).findViewById<View>(toggleId)!!.performClick()
        awaitStatus(VpnTunnelStatus.CONNECTED)
        await("the widget to show connected") { text(widgetId, statusId) == context.getString(R.string.widget_status_connected) }
        connected()
        widgets.getViewFor(widgetId).findViewById<View>(toggleId)!!.performClick()
        awaitStatus(VpnTunnelStatus.DISCONNECTED)
        await("the widget to show disconnected") { text(widgetId, statusId) == context.getString(R.string.widget_status_disconnected) }
    }

    @Test
    fun widget1x1TogglesTheTunnel() {
        signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        // createWidget returns the new widget id after the provider has drawn it for the first
        // time.
        val id = widgets.createWidget(ShamTunnelWidget1x1Provider::class.java, R.layout.widget_sham_tunnel_1x1)
        toggleTwice(id, R.id.widget_1x1_button, R.id.widget_1x1_status_text)
    }

    @Test
    fun widget2x1TogglesTheTunnel() {
        signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        val id = widgets.createWidget(ShamTunnelWidget2x1Provider::class.java, R.layout.widget_sham_tunnel_2x1)
        assertEquals(context.getString(R.string.widget_action_connect), text(id, R.id.widget_2x1_toggle_button))
        toggleTwice(id, R.id.widget_2x1_toggle_button, R.id.widget_2x1_status_text) {
            assertEquals(context.getString(R.string.widget_action_disconnect), text(id, R.id.widget_2x1_toggle_button))
        }
    }

    @Test
    fun widget4x2ShowsTheAccountAndTogglesTheTunnel() {
        val repo = signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        val id = widgets.createWidget(ShamTunnelWidget4x2Provider::class.java, R.layout.widget_sham_tunnel_4x2)
        val profile = repo.getCachedProfile()!!
        // The expected balance and remaining time come from the cached profile left by signIn.
        assertEquals(context.getString(R.string.widget_balance_format, profile.balanceUsd), text(id, R.id.widget_4x2_balance_text))
        assertEquals(
            context.getString(R.string.widget_remaining_format, ShamTunnelWidgets.formatRemainingTimeForWidget(context, profile.accessUntil)),
            text(id, R.id.widget_4x2_remaining_text)
        )
        toggleTwice(id, R.id.widget_4x2_toggle_button, R.id.widget_4x2_status_text) {
            // The speed is formatted from the traffic snapshot at the moment of the check, so the
            // assertion holds when the widget drew that same sample.
            val speed = VpnTunnelManager.formatSpeedArabic(VpnTunnelManager.trafficSnapshot.value.downloadBytesPerSec)
            assertEquals(context.getString(R.string.widget_speed_down_format, speed), text(id, R.id.widget_4x2_down_speed))
        }
    }

    @Test
    fun lockedWidgetsOpenOnARefreshAfterSubscribing() {
        val repo = signIn(premium = false)
        val sizes = listOf(
            Triple(ShamTunnelWidget1x1Provider::class.java, R.layout.widget_sham_tunnel_1x1, R.id.widget_1x1_status_text),
            Triple(ShamTunnelWidget2x1Provider::class.java, R.layout.widget_sham_tunnel_2x1, R.id.widget_2x1_status_text),
            Triple(ShamTunnelWidget4x2Provider::class.java, R.layout.widget_sham_tunnel_4x2, R.id.widget_4x2_status_text),
        )
        val ids = sizes.map { (provider, layout, status) ->
            widgets.createWidget(provider, layout).also {
                // For a non-premium account, every size shows the locked text in its status view.
                assertEquals(context.getString(R.string.widget_locked_premium_only), text(it, status))
            }
        }

        // 4 dollars is the price of one plan GB in StubServer, the amount its buy endpoint charges
        // when no size is given.
        server.creditBalance(server.signIn.signInEmail, 4.0)
        runBlocking { repo.buySubscription() }
        // Each provider gets ACTION_WIDGET_REFRESH so it redraws against the now premium profile.
        sizes.forEach { (provider, _, _) -> sendRefresh(provider) }
        // The condition is already true, so this only idles the main looper to deliver the three
        // broadcasts.
        await("the refresh broadcasts") { true }
        // ids were built by mapping sizes, so ids[i] is the widget of the i-th size.
        sizes.forEachIndexed { i, (_, _, status) ->
            assertEquals(context.getString(R.string.widget_status_disconnected), text(ids[i], status))
        }
    }

    private fun sendRefresh(provider: Class<out AppWidgetProvider>) =
        context.sendBroadcast(Intent(context, provider).setAction(ShamTunnelWidgets.ACTION_WIDGET_REFRESH))
}
