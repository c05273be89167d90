/*
 * Drives ShamTunnelTileService with direct onStartListening and onClick calls. A premium user's
 * taps toggle the tunnel and the tile's state follows it. A non-premium user's tap opens
 * MainActivity with the subscription reason and leaves the tunnel down.
 */
package com.example.vpn

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShamTunnelTileServiceTest : StubBackendTest() {

    @Test
    fun tapConnectsAndDisconnectsAPremiumUser() {
        signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        // The system would call onStartListening when the panel opens; here the test calls it by
        // hand before reading qsTile.
        val tile = Robolectric.buildService(ShamTunnelTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        awaitStatus(VpnTunnelStatus.CONNECTED)
        // The tile is awaited separately because reaching CONNECTED does not by itself show that
        // the tile has been redrawn.
        await("the tile to show connected") { tile.qsTile.state == Tile.STATE_ACTIVE }

        tile.onClick()
        awaitStatus(VpnTunnelStatus.DISCONNECTED)
        await("the tile to show disconnected") { tile.qsTile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun tapSendsANonPremiumUserToTheSubscription() {
        signIn(premium = false)
        val tile = Robolectric.buildService(ShamTunnelTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state) // the system passes taps on only to an available tile
        tile.onClick()
        assertEquals(ConnectionController.REASON_SUBSCRIPTION, awaitOpenReason())
        assertEquals(VpnTunnelStatus.DISCONNECTED, VpnTunnelManager.tunnelStatus.value)
    }
}
