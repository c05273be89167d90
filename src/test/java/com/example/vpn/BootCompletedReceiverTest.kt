/*
 * Sends BOOT_COMPLETED to a premium, consented account twice. Without start-on-boot the tunnel
 * stays DISCONNECTED, and after setStartOnBootEnabled(true) the same broadcast brings it to
 * CONNECTED.
 */
package com.example.vpn

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest : StubBackendTest() {

    @Test
    fun bootBringsTheTunnelUpOnlyWithStartOnBootOn() {
        val repo = signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(500) // what a start would do runs on an IO thread
        // The condition is already true, so this only idles the main looper to deliver the
        // broadcast.
        await("the boot broadcast") { true }
        assertEquals(VpnTunnelStatus.DISCONNECTED, VpnTunnelManager.tunnelStatus.value)

        repo.setStartOnBootEnabled(true)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        awaitStatus(VpnTunnelStatus.CONNECTED)
    }
}
