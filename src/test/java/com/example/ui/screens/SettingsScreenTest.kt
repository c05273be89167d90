/*
 * Tests the settings screen on top of SignedInAppTest, a base class that owns the compose rule and
 * AppSession, signs in on the stub, opens screens from the Account menu and toggles the tunnel
 * from Home. Tunnel state is read from the process-wide VpnTunnelManager, so tearDown disconnects
 * any tunnel a test leaves up and waits for it before stopping the session. SettingsScreenTest
 * covers locked premium switches, selected-apps routing, persisted switches, auto-reconnect, start
 * on boot and the system VPN settings link. It works under Robolectric shadows: installing fake
 * apps in the package manager, taking started intents and reading the WireGuard shadow's running
 * config by reflection.
 */
package com.example.ui.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import com.example.AppSession
import com.example.MainActivity
import com.example.R
import com.example.vpn.ConnectionController
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadow.api.Shadow

/** MainActivity played by the host session on the stub backend, signed in through its browser login as a new user is. */
abstract class SignedInAppTest {
    /**
     * An empty rule opens nothing; session.start inside signIn launches MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected lateinit var session: AppSession
    protected val app get() = session.app
    /**
     * Process-wide tunnel status, read fresh on each access; it outlives a session restart.
     */
    protected val tunnel get() = VpnTunnelManager.tunnelStatus.value

    @Before
    fun setUp() {
        session = AppSession(compose)
    }

    @After
    fun tearDown() {
        // The tunnel is brought down first so the next test starts disconnected; finally stops the
        // session even when that wait fails.
        try {
            if (tunnel != VpnTunnelStatus.DISCONNECTED) {
                ConnectionController.disconnect(app)
                session.await("the tunnel down") { tunnel == VpnTunnelStatus.DISCONNECTED }
            }
        } finally {
            session.stop()
        }
    }

    protected fun shows(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * single() throws unless exactly one node matches, so the switch checks below expect each tag
     * to be unique.
     */
    private fun node(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().single().config

    /**
     * True only for ToggleableState.On; Off or Indeterminate read as false.
     */
    protected fun isOn(tag: String) = node(hasTestTag(tag))[SemanticsProperties.ToggleableState] == ToggleableState.On

    /**
     * Enabled means the node lacks the Disabled property.
     */
    protected fun isEnabled(tag: String) = SemanticsProperties.Disabled !in node(hasTestTag(tag))

    /**
     * True if any matching node is marked selected, as a bottom-bar tab is once its tab is chosen.
     */
    protected fun isSelected(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.Selected) == true }

    protected fun text(tag: String): String? = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    protected fun signIn(premium: Boolean) {
        // Premium is set on the stub before start, so the first profile load already has it.
        if (premium) session.server.setPremium(session.server.signIn.signInEmail, true)
        session.start()
        session.click("google_login_button")
        session.await("home") { shows("home_screen") }
    }

    /** Opens [entry] of Account's menu and waits for the screen showing [screenTag]. */
    protected fun openFromAccount(entry: String, screenTag: String) {
        session.click(app.getString(R.string.nav_tab_account))
        // Waiting for the menu entry before tapping it avoids tapping before the account tab is
        // composed.
        session.await("account") { shows("account_menu_$entry") }
        session.click("account_menu_$entry")
        session.await(entry) { shows(screenTag) }
    }

    protected fun openHome() {
        if (shows("home_screen")) return
        // Settings and the connection log are opened from Account, so the test backs out to
        // Account before tapping the home tab.
        if (shows("settings_screen") || shows("connection_log_screen")) {
            session.back()
            session.await("account") { !shows("settings_screen") && !shows("connection_log_screen") }
        }
        session.click(app.getString(R.string.nav_tab_home))
        session.await("home") { shows("home_screen") }
    }

    /** Taps the home tab's connect button and waits for the tunnel to reach [until]. */
    protected fun toggleFromHome(until: VpnTunnelStatus) {
        openHome()
        session.click("home_connect_toggle")
        // Waits on the tunnel status itself, not on the UI, so callers can read backend state
        // right away.
        session.await("$until") { tunnel == until }
    }
}

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(qualifiers = "ar")
class SettingsScreenTest : SignedInAppTest() {

    @Test
    fun nonPremiumSeesThePremiumSettingsLockedAndActivateOpensTheSubscriptionTab() {
        signIn(premium = false)
        openFromAccount("settings", "settings_screen")

        // One premium badge for each of the three premium switches checked below.
        assertEquals(3, compose.onAllNodesWithTag("settings_premium_badge", useUnmergedTree = true).fetchSemanticsNodes().size)
        for (tag in listOf("settings_auto_reconnect_switch", "settings_start_on_boot_switch", "settings_persistent_notification_switch")) {
            assertFalse(isEnabled(tag))
        }
        session.click("settings_activate_subscription_button")
        session.await("subscription tab") { isSelected(hasText(app.getString(R.string.nav_tab_subscription))) }
    }

    @Test
    fun selectedAppsRouteOnlyThePickedAppsAndAnEmptySelectionSendsTheUserBackToSettings() {
        // Two labels contain Mail and one does not, so searching mail keeps alpha and beta and
        // hides gamma.
        installLaunchableApp("org.example.alpha", "Alpha Mail")
        installLaunchableApp("org.example.beta", "Beta Mail")
        installLaunchableApp("org.example.gamma", "Gamma Notes")
        signIn(premium = true)
        openFromAccount("settings", "settings_screen")

        session.click("settings_mode_selected_apps")
        session.await("the installed apps") { shows("app_picker_item_org.example.gamma") }
        session.type("app_picker_search_field", "mail")
        session.await("the search") { !shows("app_picker_item_org.example.gamma") && shows("app_picker_item_org.example.beta") }
        session.click("app_picker_item_org.example.alpha")
        session.click("app_picker_item_org.example.beta")
        session.click("app_picker_done_button")
        session.await("the picker closed") { !shows("settings_app_picker") }
        // Two apps were picked, so the count is formatted with 2.
        assertEquals(app.getString(R.string.settings_selected_apps_count_format, 2), text("settings_selected_apps_count"))

        toggleFromHome(until = VpnTunnelStatus.CONNECTED)
        // The running WireGuard interface must include only the two picked packages.
        assertEquals(setOf("org.example.alpha", "org.example.beta"), runningConfig().`interface`.includedApplications)
        toggleFromHome(until = VpnTunnelStatus.DISCONNECTED)

        openFromAccount("settings", "settings_screen")
        session.click("settings_choose_apps_button")
        session.await("the picker") { shows("app_picker_item_org.example.alpha") }
        // Clearing every pick leaves the selection empty, so the next connect must refuse.
        session.click("app_picker_clear_all_button")
        session.click("app_picker_done_button")
        session.back()
        session.await("account") { !shows("settings_screen") }

        // The launcher's connect shortcut; the app's own start request reaches the running activity.
        session.activity.newIntent(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_SHORTCUT_CONNECT))
        // The start request the app made is taken from the shadow and delivered to the running
        // activity by hand.
        session.activity.newIntent(awaitStartedActivity())
        session.await("settings with the snackbar") {
            shows("settings_screen") && app.getString(R.string.error_no_selected_apps) in session.texts()
        }
        // After the refused connect, settings show the empty-selection label.
        assertEquals(app.getString(R.string.settings_selected_apps_none), text("settings_selected_apps_count"))
    }

    @Test
    fun switchesAreKeptAcrossARestartAndAModeChangeWhileConnectedAsksToReconnect() {
        signIn(premium = true)
        openFromAccount("settings", "settings_screen")
        // Each tap flips a switch from its default; the reload below expects false, true, false,
        // so auto-reconnect and the notification start on and start on boot starts off.
        session.click("settings_auto_reconnect_switch")
        session.click("settings_start_on_boot_switch")
        session.click("settings_persistent_notification_switch")

        // Restarting the app is what proves the switches were persisted rather than held only in
        // memory.
        session.restart()
        openFromAccount("settings", "settings_screen")
        assertEquals(listOf(false, true, false), listOf(
            isOn("settings_auto_reconnect_switch"), isOn("settings_start_on_boot_switch"), isOn("settings_persistent_notification_switch")
        ))

        toggleFromHome(until = VpnTunnelStatus.CONNECTED)
        openFromAccount("settings", "settings_screen")
        session.click("settings_mode_selected_apps")
        session.await("the reconnect dialog") { shows("settings_reconnect_dialog") }
        session.click("settings_reconnect_later_button")
        session.await("the dialog closed") { !shows("settings_reconnect_dialog") }
        // Choosing later leaves the running tunnel connected with the old mode.
        assertEquals(VpnTunnelStatus.CONNECTED, tunnel)
    }

    @Test
    fun aDroppedTunnelIsBroughtUpAgainWithAutoReconnectOnAndStaysDownWithItOff() {
        signIn(premium = true)
        toggleFromHome(until = VpnTunnelStatus.CONNECTED)
        // With auto-reconnect on by default, a drop goes through RECONNECTING back to CONNECTED.
        dropTunnel()
        session.await("the reconnect") { tunnel == VpnTunnelStatus.RECONNECTING }
        session.await("the tunnel up again") { tunnel == VpnTunnelStatus.CONNECTED }

        openFromAccount("settings", "settings_screen")
        session.click("settings_auto_reconnect_switch")
        session.await("auto-reconnect off") { !isOn("settings_auto_reconnect_switch") }
        dropTunnel()
        session.await("the tunnel down") { tunnel == VpnTunnelStatus.DISCONNECTED }
        session.settle(2_000) // past the first reconnect attempt's delay
        assertEquals(VpnTunnelStatus.DISCONNECTED, tunnel)

        // A tunnel started on boot, dropped once the app is open, shows as down.
        session.click("settings_start_on_boot_switch")
        // Start on boot is now on, so the boot broadcast alone brings the tunnel up.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        session.await("the boot's tunnel") { tunnel == VpnTunnelStatus.CONNECTED }
        // The tunnel is dropped after the restart so that the newly opened app has to show the
        // drop.
        session.restart()
        dropTunnel()
        session.await("the tunnel shown down") { tunnel == VpnTunnelStatus.DISCONNECTED }
    }

    @Test
    fun alwaysOnVpnOpensTheSystemVpnSettingsOrSaysTheyAreUnavailable() {
        signIn(premium = false)
        openFromAccount("settings", "settings_screen")

        session.click("settings_always_on_vpn_button")
        // The first tap launches the system VPN settings action.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity?.action)

        // A device with no activity for that action.
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes the shadow throw for intents nothing resolves, so the second
        // tap must fall back to the snackbar.
        session.click("settings_always_on_vpn_button")
        session.await("the snackbar") { app.getString(R.string.settings_vpn_settings_unavailable) in session.texts() }
    }

    private fun installLaunchableApp(pkg: String, label: String) {
        // Each fake app gets a label and a MAIN/LAUNCHER activity so the picker lists it under
        // that label.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The next activity start the app asks for, taken before the host session sees it. */
    private fun awaitStartedActivity(): Intent {
        // Polls the shadow for a started intent, idling the main looper and sleeping 10 ms between
        // tries, and fails after 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(app).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < end) { "no activity start" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The tunnel device stops without the app asking, as when the system ends the VPN service: the backend reports DOWN. */
    private fun dropTunnel() = VpnTunnelManager.goBackend!!.setState(VpnTunnelManager.wireGuardTunnel, Tunnel.State.DOWN, null)

    /** The config of the tunnel the WireGuard stand-in runs. */
    private fun runningConfig(): Config {
        val backend = Shadow.extract<ShadowGoBackend>(VpnTunnelManager.goBackend)
        // The shadow keeps its current config in a private field, so reflection reads the config
        // the last tunnel start gave it.
        return ShadowGoBackend::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.get(backend) as Config
    }
}
