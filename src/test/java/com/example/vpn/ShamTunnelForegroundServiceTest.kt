/*
 * Runs ShamTunnelForegroundService by hand through Robolectric's service controller, feeding it
 * the intents its own notification carries. syncWithSettings asks for the start, and the
 * notification is then read back by NOTIFICATION_ID. Its first action, handed to the service as a
 * start command, connects the tunnel and later disconnects it. Turning the persistent notification
 * off makes syncWithSettings ask for a stop.
 */
package com.example.vpn

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.example.MainActivity
import com.example.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShamTunnelForegroundServiceTest : StubBackendTest() {

    private fun shown(): Notification = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(ShamTunnelForegroundService.NOTIFICATION_ID)

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun notificationFollowsTheTunnelOpensTheAppAndItsActionStopsIt() {
        val repo = signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        ShamTunnelForegroundService.syncWithSettings(context)
        // Robolectric records the requested start instead of creating the service, so the test
        // builds the service from that same intent.
        val start = shadowOf(context).nextStartedService
        assertEquals(ShamTunnelForegroundService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(ShamTunnelForegroundService::class.java, start).create().startCommand(0, 1)
        assertEquals(context.getString(R.string.vpn_notification_title_disconnected), shown().title())
        assertEquals(context.getString(R.string.vpn_notification_connect_action), shown().actions[0].title)
        shown().contentIntent.send() // a tap on its body opens the app
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)

        // The intent saved in the action's PendingIntent is handed to the live service as start id
        // 2, which is what firing the action delivers.
        service.withIntent(shadowOf(shown().actions[0].actionIntent).savedIntent).startCommand(0, 2)
        awaitStatus(VpnTunnelStatus.CONNECTED)
        await("the live traffic line") {
            // Each pass advances the main looper's clock by one second so the traffic sampling
            // runs. The loop ends once the session total is above zero and the notification text
            // equals the formatted speeds of the current sample.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a traffic sample each second
            val snapshot = VpnTunnelManager.trafficSnapshot.value
            val line = context.getString(R.string.vpn_notification_live_speeds_format, VpnTunnelManager.formatLiveTrafficLineArabic(snapshot))
            snapshot.sessionTotalBytes > 0 && shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString() == line
        }
        assertEquals(context.getString(R.string.vpn_notification_title_connected), shown().title())

        service.withIntent(shadowOf(shown().actions[0].actionIntent).savedIntent).startCommand(0, 3)
        awaitStatus(VpnTunnelStatus.DISCONNECTED)
        await("the notification to show disconnected") {
            shown().title() == context.getString(R.string.vpn_notification_title_disconnected)
        }
        val latest = repo.getConnectionLogs().first()
        // The newest log entry must name the notification action as the reason for the disconnect.
        assertEquals("disconnected" to "notification_action", latest.event to latest.reason)

        repo.setPersistentNotificationEnabled(false)
        ShamTunnelForegroundService.syncWithSettings(context)
        assertEquals(ShamTunnelForegroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        service.destroy()
    }
}
