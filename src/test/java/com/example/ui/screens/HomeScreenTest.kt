/*
 * Drives the home tab end to end, through sign-in, connect and disconnect, exit choices, the
 * wallet button, account states and loss of network, by tapping test tags through AppSession and
 * reading back semantics text. Each test builds a fresh session in setUp, seeds stub server state
 * where needed before signIn, then waits on predicates that poll the compose tree. The tunnel
 * lives in the process-wide VpnTunnelManager rather than in the session, so tearDown stops the
 * session and then also stops the tunnel. Expected strings come from the app's own resources under
 * the Arabic qualifier, so assertions follow whatever the resources hold.
 */
package com.example.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import com.example.AppSession
import com.example.R
import com.example.data.AuthRepository
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home tab through MainActivity, signed in as a new user on the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar")
class HomeScreenTest {
    /**
     * An empty rule launches no activity; the session's start is what opens the app, so each test
     * must call signIn before reading the tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var session: AppSession
    /**
     * Read through the session on each use, because the session is only built in setUp; tests use
     * it to seed the stub before signing in.
     */
    private val email get() = session.server.signIn.signInEmail
    /**
     * The placeholder the exit fields show with no tunnel; the tests treat home_exit_ip equal to
     * it as meaning disconnected.
     */
    private val dash get() = session.app.getString(R.string.home_exit_dash)

    @Before
    fun setUp() {
        session = AppSession(compose)
    }

    @After
    fun tearDown() {
        session.stop()
        // The tunnel is a process-wide singleton: a test that ends connected must not hand its
        // tunnel to the next one.
        runBlocking { VpnTunnelManager.stopTunnel(session.app) }
    }

    /**
     * Returns the joined text pieces of the first node with the tag, or null when no node has the
     * tag or it carries no Text; the unmerged tree finds tags on children whose text a parent has
     * merged.
     */
    private fun text(tag: String): String? = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /**
     * Reads the unmerged tree for the same reason as text, so a tag on a merged child still counts
     * as shown.
     */
    private fun shows(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun signIn() {
        session.start()
        session.click("google_login_button")
        // Waiting for the remaining-data text as well as the screen makes sure the profile has
        // loaded before tests assert on plan, balance or data.
        session.await("home") { shows("home_screen") && text("home_remaining_data") != null }
    }

    /** Taps the toggle and plays the host until the exit card shows the stub's exit. */
    private fun connect() {
        session.click("home_connect_toggle")
        session.await("connected") { text("home_exit_ip") == "127.0.0.1" }
    }

    @Test
    fun newTrialAccountConnectsAndDisconnects() {
        signIn()
        assertEquals(session.app.getString(R.string.home_subscription_state_trial), text("home_subscription_state"))
        assertEquals(session.app.getString(R.string.plan_label_trial), text("home_current_plan"))
        // 5_242_880 bytes is 5 × 1024 × 1024, the whole trial allowance of a new account.
        assertEquals(AuthRepository.formatBytesArabic(5_242_880L), text("home_remaining_data"))
        assertEquals(session.app.getString(R.string.home_balance_usd_format, "0.00"), text("home_balance"))
        assertEquals(session.app.getString(R.string.home_status_disconnected), text("home_connection_status"))
        assertEquals(dash, text("home_exit_ip"))

        var sawConnecting = false
        session.click("home_connect_toggle")
        session.await("connected") {
            // Connecting shows only for a moment, so it is sampled on every poll of the wait; the
            // || keeps the flag true once it has been seen.
            sawConnecting = sawConnecting || text("home_connection_status") == session.app.getString(R.string.home_status_connecting)
            text("home_exit_ip") == "127.0.0.1"
        }
        assertTrue(sawConnecting)
        assertEquals(session.app.getString(R.string.home_status_connected), text("home_connection_status"))
        // The governorate is only filled once connected; before that it shows the same dash as the
        // IP.
        assertTrue(text("home_exit_governorate") != dash)
        assertTrue(shows("home_live_download_speed") && shows("home_live_traffic_line"))

        session.click("home_connect_toggle")
        // Both conditions are awaited because the IP and the live traffic rows may clear at
        // different moments.
        session.await("disconnected") { text("home_exit_ip") == dash && !shows("home_live_download_speed") }
        assertEquals(session.app.getString(R.string.home_status_disconnected), text("home_connection_status"))
    }

    @Test
    fun aConnectWithNoHandshakeFailsAfterFortySecondsAndTakesTheTunnelDown() {
        signIn()
        // With the gateway unreachable the tunnel comes up but no handshake ever completes.
        session.server.setVpnGatewayReachable(false)
        session.click("home_connect_toggle")
        // Moves the clock 40_000 ms, the forty seconds the test name gives, so the handshake
        // timeout fires.
        session.settle(40_000)
        session.await("the timeout") { session.app.getString(R.string.error_vpn_handshake_timeout) in session.texts() }
        assertEquals(VpnTunnelStatus.FAILED, VpnTunnelManager.tunnelStatus.value)
        // An empty peer list in the backend's statistics shows the tunnel was really taken down,
        // not just marked FAILED; goBackend is only non-null once a connect has created it.
        assertTrue(VpnTunnelManager.goBackend!!.getStatistics(VpnTunnelManager.wireGuardTunnel).peers().isEmpty())
    }

    @Test
    fun exitChoicesWhileConnectedAskBeforeReconnecting() {
        signIn()
        // Without a tunnel a new IP waits for the next connect.
        session.click("home_change_ip_button")
        session.await("queued badge") { shows("home_change_ip_queued_badge") }
        connect()
        session.await("badge cleared by the new config") { !shows("home_change_ip_queued_badge") }

        // Picking another exit mode while connected asks first; dismissing must leave the tunnel
        // and its exit IP as they were.
        session.click("home_exit_mode_normal")
        session.await("reconnect dialog") { shows("home_reconnect_dismiss_button") }
        session.click("home_reconnect_dismiss_button")
        session.settle()
        assertTrue(!shows("home_reconnect_dismiss_button") && text("home_exit_ip") == "127.0.0.1")

        session.click("home_governorate_selector")
        session.await("regions sheet") { shows("home_region_aleppo") }
        session.click("home_region_aleppo")
        session.await("reconnect dialog") { shows("home_reconnect_confirm_button") }
        session.click("home_reconnect_confirm_button")
        // The stub's new config carries both choices: governorate and normal exit.
        session.await("reconnected with the new choice") {
            // The stub's Arabic label for the region just picked; it only appears after the
            // confirmed reconnect applies the new config.
            text("home_exit_governorate") == "حلب" &&
                text("home_exit_connection_type") == session.app.getString(R.string.home_exit_mode_normal_label)
        }

        session.click("home_change_ip_button")
        // With a tunnel up, a new IP asks to reconnect instead of queueing as it did before the
        // connect.
        session.await("reconnect dialog for a new IP") { shows("home_reconnect_confirm_button") }
    }

    @Test
    fun openWalletOnAConnectedHomeAsksToInstallItWhenAbsentAndStartsItWhenPresent() {
        signIn()
        connect()
        val missing = session.app.getString(R.string.dialog_shamcash_missing_title)
        session.click("home_open_shamcash_button")
        session.await("not-installed dialog") { missing in session.texts() }
        session.click(session.app.getString(R.string.dialog_shamcash_dismiss_button))
        session.await("dialog closed") { missing !in session.texts() }

        // The launchable activity the shadow package manager is given below, under the wallet's
        // package name.
        val wallet = ComponentName(VpnTunnelManager.TARGET_PACKAGE, "${VpnTunnelManager.TARGET_PACKAGE}.Main")
        // Registering a MAIN/LAUNCHER activity lets the app resolve a launch intent for the
        // package; without it the app behaves as if the wallet were absent.
        shadowOf(session.app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = wallet.packageName })
            addActivityIfNotPresent(wallet)
            addIntentFilterForActivity(wallet, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        session.click("home_open_shamcash_button")
        // The shadow records activity starts, so the next one must be the wallet's launcher
        // activity.
        assertEquals(wallet, shadowOf(session.app).nextStartedActivity?.component)
    }

    @Test
    fun expiredAccountCardLeadsToSubscribe() {
        // Set before signIn so the first profile load already sees the account as expired.
        session.server.setExpired(email)
        signIn()
        assertTrue(shows("home_expired_card"))
        assertEquals(session.app.getString(R.string.home_subscription_state_expired), text("home_subscription_state"))
        session.click("home_expired_card_button")
        session.await("subscribe page") { shows("subscribe_screen") }
    }

    @Test
    fun usedUpDataShowsTheExhaustedCardAndConnectLeadsToTopUp() {
        // The VPN gateway's count takes the whole trial.
        session.server.useVpnData(email, 5_242_880L)
        signIn()
        assertTrue(shows("home_data_exhausted_card") && !shows("home_expired_card"))
        assertEquals(session.app.getString(R.string.home_subscription_state_data_exhausted), text("home_subscription_state"))
        // The used bytes equal the allowance, so 5_242_880 − 5_242_880 leaves 0.
        assertEquals(AuthRepository.formatBytesArabic(0L), text("home_remaining_data"))
        // With no balance for a plan, the connect button opens the top-up instead of connecting.
        session.click("home_connect_toggle")
        session.await("top-up") { shows("deposit_screen") }
    }

    @Test
    fun refusedBuyWithBalanceShowsMissingAmount() {
        // The balance covers the plan when home loads and is gone by the time of the purchase.
        session.server.creditBalance(email, 4.0)
        signIn()
        // Taking the 4.0 back leaves a zero balance, so the purchase falls short by the full 4.00
        // asserted below.
        session.server.creditBalance(email, -4.0)
        session.click("home_subscribe_with_balance_button")
        session.await("buy confirm dialog") { shows("home_buy_confirm_button") }
        session.click("home_buy_confirm_button")
        session.await("missing amount") { shows("home_buy_missing_amount") }
        assertEquals(session.app.getString(R.string.subscription_missing_usd_warning, "4.00"), text("home_buy_missing_amount"))
        assertEquals(session.app.getString(R.string.home_balance_usd_format, "0.00"), text("home_balance"))
        assertTrue(shows("home_topup_balance_button"))
    }

    @Test
    fun lostNetworkShowsOfflineBanner() {
        signIn()
        assertTrue(!shows("offline_banner"))
        // The stub stops too, so no request reaches it while the host is offline.
        session.server.stop()
        // The host loses its network: the default network no longer offers internet.
        val cm = session.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        // A blank ShadowNetworkCapabilities instance has no internet capability; every registered
        // callback gets it for the active network, which must exist under Robolectric.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network!!, ShadowNetworkCapabilities.newInstance()) }
        session.await("offline banner") { shows("offline_banner") }
    }
}
