/*
 * Checks which open reason ConnectionController.connect sends to MainActivity while something
 * blocks a connection, and the order of statuses in a connect that succeeds. In the first test
 * each step changes one condition and keeps the earlier ones: no session, no VPN consent, a
 * SELECTED_APPS tunnel mode, then an expired plan.
 */
package com.example.vpn

import com.example.data.TunnelMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectionControllerTest : StubBackendTest() {

    @Test
    fun connectSendsTheUserToWhatBlocksIt() {
        ConnectionController.connect(context)
        assertEquals(ConnectionController.REASON_LOGIN, awaitOpenReason())

        val repo = signIn(premium = true)
        ConnectionController.connect(context)
        assertEquals(ConnectionController.REASON_VPN_CONSENT, awaitOpenReason())

        // With a null prepare result, Robolectric's VpnService.prepare reports consent as already
        // given, so consent stops blocking.
        ShadowVpnService.setPrepareResult(null)
        repo.setTunnelMode(TunnelMode.SELECTED_APPS)
        ConnectionController.connect(context)
        assertEquals(ConnectionController.REASON_SETTINGS, awaitOpenReason())

        server.setExpired(server.signIn.signInEmail)
        // getMe refreshes the cached profile, so connect sees the expired state the server now
        // reports.
        runBlocking { repo.getMe() }
        ConnectionController.connect(context)
        assertEquals(ConnectionController.REASON_SUBSCRIPTION, awaitOpenReason())
        assertEquals(VpnTunnelStatus.DISCONNECTED, VpnTunnelManager.tunnelStatus.value)
    }

    @Test
    fun connectComesUpOnlyAfterTheHandshake() {
        val repo = signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        val statuses = recordStatuses()

        ConnectionController.connect(context)
        awaitStatus(VpnTunnelStatus.CONNECTED)

        await("the connection log entry") { repo.getConnectionLogs().firstOrNull()?.event == "connected" }
        assertEquals("handshake_ok", repo.getConnectionLogs().first().reason)
        // CONNECTED once, set by the handshake check, not already by the tunnel start.
        assertEquals(listOf(VpnTunnelStatus.CONNECTING, VpnTunnelStatus.CONNECTED), statuses)
    }
}
