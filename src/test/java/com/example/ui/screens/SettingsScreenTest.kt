package com.example.ui.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.example.MainActivity
import com.example.R
import com.example.vpn.StubBackendTest
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.config.Config
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService

/** MainActivity on a fresh stub backend, signed in through the stub's browser login as a new user is. */
abstract class SignedInAppTest : StubBackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
    }

    protected fun launchAndSignIn(premium: Boolean) {
        if (premium) server.setPremium(server.signIn.signInEmail, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        awaitTag("google_login_button")
        compose.onNodeWithTag("google_login_button").performClick()
        val login = URL(shadowOf(context).nextStartedActivity.dataString).openConnection() as HttpURLConnection
        login.instanceFollowRedirects = false
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse(login.getHeaderField("Location"))))
        compose.waitUntil(15_000) { compose.onAllNodes(accountTab).fetchSemanticsNodes().isNotEmpty() }
        // The welcome dialog comes with the first sign-in on this install only.
        val later = context.getString(R.string.welcome_dialog_later_button)
        if (compose.onAllNodes(hasText(later)).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText(later).performClick()
    }

    private val accountTab get() = hasContentDescription(context.getString(R.string.nav_tab_account))

    protected fun openAccount() {
        compose.waitUntil(15_000) { compose.onAllNodes(accountTab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(accountTab).performClick()
    }

    /** Opens [entry] from Account's menu and waits for the screen with [screenTag]. */
    protected fun openFromAccount(entry: String, screenTag: String) {
        openAccount()
        awaitTag("account_menu_$entry")
        compose.onNodeWithTag("account_menu_$entry").performScrollTo().performClick()
        awaitTag(screenTag)
    }

    /** Hands the running activity an intent, as a launcher shortcut or the system does. */
    protected fun deliver(intent: Intent) {
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
    }

    /** Taps the launcher's connect (or disconnect) shortcut. */
    protected fun shortcut(action: String) = deliver(Intent(context, MainActivity::class.java).setAction(action))

    protected fun connectAndAwait() {
        ShadowVpnService.setPrepareResult(null)
        shortcut(MainActivity.ACTION_SHORTCUT_CONNECT)
        awaitStatus(VpnTunnelStatus.CONNECTED)
    }

    protected fun awaitTag(tag: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : SignedInAppTest() {

    @Test
    fun nonPremiumSeesThePremiumSettingsLockedAndActivateOpensTheSubscriptionTab() {
        launchAndSignIn(premium = false)
        openFromAccount("settings", "settings_back_button")

        assertEquals(3, compose.onAllNodes(hasTestTag("settings_premium_badge")).fetchSemanticsNodes().size)
        for (tag in listOf("settings_auto_reconnect_switch", "settings_start_on_boot_switch", "settings_persistent_notification_switch")) {
            compose.onNodeWithTag(tag).performScrollTo().assertIsNotEnabled()
        }
        compose.onNodeWithTag("settings_activate_subscription_button").performClick()
        compose.waitUntil(15_000) {
            runCatching { compose.onNodeWithContentDescription(context.getString(R.string.nav_tab_subscription)).assertIsSelected() }.isSuccess
        }
    }

    @Test
    fun selectedAppsRouteOnlyThePickedAppsAndAnEmptySelectionSendsTheUserBackToSettings() {
        installLaunchableApp("org.example.alpha", "Alpha Mail")
        installLaunchableApp("org.example.beta", "Beta Maps")
        installLaunchableApp("org.example.gamma", "Gamma Notes")
        launchAndSignIn(premium = true)
        openFromAccount("settings", "settings_back_button")

        compose.onNodeWithTag("settings_mode_selected_apps").performClick()
        awaitTag("app_picker_item_org.example.gamma")
        compose.onNodeWithTag("app_picker_search_field").performTextInput("ma")
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("app_picker_item_org.example.gamma")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("app_picker_item_org.example.alpha").performClick()
        compose.onNodeWithTag("app_picker_item_org.example.beta").performClick()
        compose.onNodeWithTag("app_picker_search_field").performTextClearance()
        compose.onNodeWithTag("app_picker_done_button").performClick()
        compose.onNodeWithTag("settings_selected_apps_count")
            .assertTextEquals(context.getString(R.string.settings_selected_apps_count_format, 2))

        connectAndAwait()
        assertEquals(setOf("org.example.alpha", "org.example.beta"), runningConfig().`interface`.includedApplications)
        shortcut(MainActivity.ACTION_SHORTCUT_DISCONNECT)
        awaitStatus(VpnTunnelStatus.DISCONNECTED)

        compose.onNodeWithTag("settings_choose_apps_button").performClick()
        compose.onNodeWithTag("app_picker_clear_all_button").performClick()
        compose.onNodeWithTag("app_picker_done_button").performClick()
        compose.onNodeWithTag("settings_back_button").performClick()
        awaitTag("account_menu_settings")

        shortcut(MainActivity.ACTION_SHORTCUT_CONNECT)
        deliver(Intent(context, MainActivity::class.java).putExtra("com.example.extra.OPEN_REASON", awaitOpenReason()))
        awaitTag("settings_back_button")
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(context.getString(R.string.error_no_selected_apps))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("settings_selected_apps_count").assertTextEquals(context.getString(R.string.settings_selected_apps_none))
    }

    @Test
    fun switchesAreKeptAcrossARestartAndAModeChangeWhileConnectedAsksToReconnect() {
        launchAndSignIn(premium = true)
        openFromAccount("settings", "settings_back_button")
        for (tag in listOf("settings_auto_reconnect_switch", "settings_start_on_boot_switch", "settings_persistent_notification_switch")) {
            compose.onNodeWithTag(tag).performScrollTo().performClick()
        }

        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        openFromAccount("settings", "settings_back_button")
        compose.onNodeWithTag("settings_auto_reconnect_switch").performScrollTo().assertIsOff()
        compose.onNodeWithTag("settings_start_on_boot_switch").performScrollTo().assertIsOn()
        compose.onNodeWithTag("settings_persistent_notification_switch").performScrollTo().assertIsOff()

        connectAndAwait()
        compose.onNodeWithTag("settings_mode_selected_apps").performScrollTo().performClick()
        awaitTag("settings_reconnect_dialog")
        compose.onNodeWithTag("settings_reconnect_later_button").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("settings_reconnect_dialog")).fetchSemanticsNodes().isEmpty() }
        assertEquals(VpnTunnelStatus.CONNECTED, VpnTunnelManager.tunnelStatus.value)
    }

    private fun installLaunchableApp(pkg: String, label: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The config of the tunnel the WireGuard stand-in runs. */
    private fun runningConfig(): Config {
        val backend = Shadow.extract<ShadowGoBackend>(VpnTunnelManager.goBackend)
        return ShadowGoBackend::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.get(backend) as Config
    }
}
