/*
 * Checks that the connection log records a failed attempt, a connect and a disconnect, and that
 * clearing it leaves the empty card. It runs under the "ar" qualifier with helpers inherited from
 * SignedInAppTest. The failure is produced by choosing selected-apps mode with nothing picked.
 * Switching back to all apps lets the two later toggles succeed.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.example.R
import com.example.vpn.VpnTunnelStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Event labels are looked up with getString under the same locale, so they match the Arabic text
 * on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar")
class ConnectionLogScreenTest : SignedInAppTest() {

    @Test
    fun logListsTheFailedConnectedAndDisconnectedEventsAndClearEmptiesIt() {
        signIn(premium = true)
        // Selected-apps mode with no app picked: the first attempt fails.
        openFromAccount("settings", "settings_screen")
        session.click("settings_mode_selected_apps")
        session.await("the picker") { shows("app_picker_done_button") }
        // Confirms the picker with no app chosen.
        session.click("app_picker_done_button")
        openHome()
        session.click("home_connect_toggle")
        session.await("the snackbar") { app.getString(R.string.error_no_selected_apps) in session.texts() }
        openFromAccount("settings", "settings_screen")
        // Back to all apps, so the next toggle can connect.
        session.click("settings_mode_all_apps")
        toggleFromHome(until = VpnTunnelStatus.CONNECTED)
        toggleFromHome(until = VpnTunnelStatus.DISCONNECTED)

        openFromAccount("connection_log", "connection_log_entry")
        // Reason codes are matched as raw text, while event names come from resources.
        for ((event, reason) in listOf(
            R.string.connection_event_disconnected to "user_disconnect",
            R.string.connection_event_connected to "handshake_ok",
            R.string.connection_event_failed to "no_selected_apps"
        )) {
            val row = hasTestTag("connection_log_entry") and hasAnyDescendant(hasText(app.getString(event))) and
                hasAnyDescendant(hasText(reason))
            // Exactly one match means each event was logged once, with no duplicates.
            assertEquals(1, compose.onAllNodes(row).fetchSemanticsNodes().size)
        }

        session.click("connection_log_clear_button")
        session.await("the empty log") { shows("connection_log_empty_card") && !shows("connection_log_entry") }
    }
}
