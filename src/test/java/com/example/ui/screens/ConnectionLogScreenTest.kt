package com.example.ui.screens

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import com.example.R
import com.example.vpn.VpnTunnelStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionLogScreenTest : SignedInAppTest() {

    @Test
    fun logListsTheFailedConnectedAndDisconnectedEventsAndClearEmptiesIt() {
        launchAndSignIn(premium = true)
        // Selected-apps mode with no app picked: the connect attempt fails.
        openFromAccount("settings", "settings_back_button")
        compose.onNodeWithTag("settings_mode_selected_apps").performClick()
        compose.onNodeWithTag("app_picker_done_button").performClick()
        shortcut(MainActivity.ACTION_SHORTCUT_CONNECT)
        awaitOpenReason()
        compose.onNodeWithTag("settings_mode_all_apps").performClick()
        connectAndAwait()
        shortcut(MainActivity.ACTION_SHORTCUT_DISCONNECT)
        awaitStatus(VpnTunnelStatus.DISCONNECTED)
        compose.onNodeWithTag("settings_back_button").performClick()

        openFromAccount("connection_log", "connection_log_entry")
        val rows = compose.onAllNodes(hasTestTag("connection_log_entry"))
        assertEquals(3, rows.fetchSemanticsNodes().size)
        for ((event, reason) in listOf(
            R.string.connection_event_disconnected to "external_disconnect",
            R.string.connection_event_connected to "handshake_ok",
            R.string.connection_event_failed to "no_selected_apps"
        )) {
            val row = hasTestTag("connection_log_entry") and hasAnyDescendant(hasText(context.getString(event))) and hasAnyDescendant(hasText(reason))
            assertEquals(1, compose.onAllNodes(row).fetchSemanticsNodes().size)
        }

        compose.onNodeWithTag("connection_log_clear_button").performClick()
        awaitTag("connection_log_empty_card")
        assertEquals(0, rows.fetchSemanticsNodes().size)
    }
}
