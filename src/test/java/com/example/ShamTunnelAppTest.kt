/*
 * End-to-end Robolectric tests drive the whole app through an AppSession built on an empty compose
 * rule. They find nodes by test tag or by localized string and assert on what the screen shows.
 * JUnit runs start before each test and stop after it, so server settings made through app.server
 * apply to that test alone. The helpers text, shows and width read strings and semantics. signIn
 * is the shared opening that reaches home and dismisses the welcome dialog. Server knobs such as
 * invoice lifetime, ban state and minimum version are set before or between UI steps to steer
 * which screen appears.
 */
package com.example

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.stub.StubServer
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app as a user meets it: MainActivity with the stub backend, the host playing browser and consent. */
@RunWith(RobolectricTestRunner::class)
class ShamTunnelAppTest {
    /**
     * createEmptyComposeRule sets no content of its own, so the rule only supplies the node
     * finders and the main clock, and what is on screen comes from what AppSession starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Replaced in start before every test, so no session and no server state carries over from one
     * test to the next.
     */
    private lateinit var app: AppSession

    @Before
    fun start() {
        app = AppSession(compose)
    }

    @After
    fun stop() = app.stop()

    /**
     * Formats through the app's own resources, so expected texts match what the UI renders under
     * whatever qualifiers the test set.
     */
    private fun text(id: Int, vararg args: Any): String = app.app.getString(id, *args)

    /**
     * Counts matches instead of asserting existence, so a missing node gives false rather than a
     * failure, which lets it sit inside await conditions.
     */
    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNodeWithTag fails unless exactly one node carries the tag; the result is the node's width
     * in its root bounds.
     */
    private fun width(tag: String) = compose.onNodeWithTag(tag).getBoundsInRoot().run { right - left }

    /**
     * Clicks the welcome dialog's later button unconditionally, so it relies on this being the
     * first sign-in on a fresh session.
     */
    private fun signIn() {
        app.start()
        app.click("google_login_button")
        app.await("home") { shows("home_screen") }
        app.click(text(R.string.welcome_dialog_later_button))
    }

    @Test
    fun signInEndsOnHomeWithTheWelcomeOnceAndASecondStartSkipsLogin() {
        // Adds a 900dp width qualifier so the login card is laid out on a wide screen, where its
        // width cap actually matters.
        RuntimeEnvironment.setQualifiers("+w900dp")
        app.start()
        assertTrue(width("google_login_button") < 460.dp) // the card keeps its cap on a wide screen
        app.click("google_login_button")
        // Both parts must hold together, so the wait ends only once the welcome dialog is up on
        // top of home.
        app.await("home with the welcome dialog") { shows("home_screen") && text(R.string.welcome_dialog_title) in app.texts() }
        app.click(text(R.string.welcome_dialog_later_button))
        // Lets the dismissal finish before checking that the title has gone.
        app.settle()
        assertFalse(text(R.string.welcome_dialog_title) in app.texts())

        // After a restart the stored session must open home directly, and the welcome already seen
        // must not come back.
        app.restart()
        assertTrue(shows("home_screen"))
        assertFalse(shows("google_login_button") || text(R.string.welcome_dialog_title) in app.texts())
    }

    @Test
    fun depositChecksTheAmountCreatesInvoicesInBothCurrenciesAndSendsAManualDepositToReview() {
        signIn()
        app.click(text(R.string.nav_tab_deposit))
        app.await("the deposit screen") { shows("deposit_screen") }
        // An empty amount must disable the create button outright, whereas 0.5 further down is
        // accepted by the button and rejected with a message.
        app.type("topup_amount_input", "")
        compose.onNodeWithTag("create_topup_invoice_button").assertIsNotEnabled()
        app.type("topup_amount_input", "0.5")
        app.click("create_topup_invoice_button")
        // The field's error and the pop-up both name the limit.
        app.await("the pop-up") { app.texts().count { it == text(R.string.topup_validation_min_usd, "1") } == 2 }
        // No text may still hold a '%', which would mean a format placeholder was left unfilled,
        // for example the limit 1 shown as a raw argument marker.
        assertFalse(app.texts().any { "%" in it })

        app.type("topup_amount_input", "5")
        app.click("create_topup_invoice_button")
        // An amount of 5 in USD is expected to render with two decimals, as 5.00.
        app.await("the USD invoice") { shows("invoice_screen") && text(R.string.topup_invoice_amount_usd_format, "5.00") in app.texts() }
        app.back()
        app.await("the deposit screen") { shows("deposit_screen") }
        // Switching to SYP changes the format: 1000 is expected as 1000, with no decimals.
        app.click("currency_syp_button")
        app.type("topup_amount_input", "1000")
        app.click("create_topup_invoice_button")
        app.await("the SYP invoice") { shows("invoice_screen") && text(R.string.topup_invoice_amount_syp_format, "1000") in app.texts() }

        // An operation number against an unpaid invoice must produce the error banner, and the
        // manual deposit link is opened from that state.
        app.type("operation_number_input", "123456")
        app.click("verify_now_button")
        app.await("the unpaid answer") { shows("deposit_verification_error_banner") }

        app.click("manual_deposit_open_link_button")
        app.type("manual_deposit_amount_input", "30000") // SYP, over $200
        app.click("manual_deposit_submit_button")
        // The message quotes the $200 cap even though the amount was entered in SYP.
        app.await("the manual form's error") { text(R.string.topup_validation_max_usd, "200") in app.texts() }
        assertFalse(app.texts().any { "%" in it })
        // 1000 SYP passes the limits, so this submission goes through to review.
        app.type("manual_deposit_amount_input", "1000")
        app.click("manual_deposit_submit_button")
        app.await("the review notice") { text(R.string.manual_deposit_review_notice) in app.texts() }
    }

    @Test
    fun anInvoiceWhoseTimeRunsOutShowsExpiredAndNoLongerOffersVerifying() {
        // Set before the invoice exists, so the invoice created below gets an 8 second lifetime
        // that await can outlast.
        app.server.setInvoiceLifetime(Duration.ofSeconds(8))
        signIn()
        app.click(text(R.string.nav_tab_deposit))
        app.await("the deposit screen") { shows("deposit_screen") }
        app.type("topup_amount_input", "5")
        app.click("create_topup_invoice_button")
        app.await("the invoice") { shows("invoice_timer_text") }
        app.type("operation_number_input", "123456")
        // Verify is enabled while the invoice is live and a number is typed; after expiry, the
        // same input must leave it disabled.
        compose.onNodeWithTag("verify_now_button").assertIsEnabled()

        app.await("the expiry") { shows("invoice_expired_text") }
        compose.onNodeWithTag("verify_now_button").assertIsNotEnabled()
    }

    @Test
    fun transactionsListTheStubHistoryAndAboutTheVersionEachGoingBackToAccount() {
        RuntimeEnvironment.setQualifiers("+w900dp")
        signIn()
        // Creates an invoice through AuthRepository with the session's context, outside the UI, so
        // the history has a known entry; runBlocking because the call suspends.
        val invoice = runBlocking { AuthRepository(app.app).createTopUpInvoice("5", "USD") }
        val number = (invoice as ApiResult.Success).data.invoiceNumber
        app.click(text(R.string.nav_tab_account))
        app.await("the account screen") { shows("account_email") }

        app.click("account_menu_transactions")
        // startsWith, because the history row may carry more text after the formatted invoice
        // line.
        app.await("the history") { app.texts().any { it.startsWith(text(R.string.transaction_topup_invoice_format, number)) } }
        app.back()
        app.await("the account screen") { shows("account_email") }

        app.click("account_menu_about")
        app.await("the version") { text(R.string.about_version_format, BuildConfig.VERSION_NAME) in app.texts() }
        // Uses the wide-screen qualifier set at the start of this test, under which the about card
        // must stay below 560dp.
        assertTrue(width("about_info_card") < 560.dp)
        app.back()
        app.await("the account screen") { shows("account_email") }
    }

    @Test
    fun aBannedDeviceOpensOnTheBannedScreenWhichLeavesOnceTheBanIsLifted() {
        // The address the server signs in with, used below to ban and unban that same account.
        val email = app.server.signIn.signInEmail
        // Shared by both ban paths: after the ban is lifted, the main clock is advanced 30 000 ms
        // so time-driven work in the compose tree runs without real waiting, and then login and
        // home must follow.
        fun banLiftedThenSignIn() {
            app.await("the banned screen") { text(R.string.banned_screen_title) in app.texts() }
            app.server.setBanned(email, false)
            compose.mainClock.advanceTimeBy(30_000)
            app.await("login") { shows("google_login_button") }
            app.click("google_login_button")
            app.await("home") { shows("home_screen") }
        }
        signIn()
        app.server.setBanned(email, true)
        // A restart with the ban already set checks that the ban is found at startup, before any
        // user action.
        app.restart()
        banLiftedThenSignIn()

        // A ban found on connect; once it is lifted, the next sign-in connects.
        app.server.setBanned(email, true)
        app.click("home_connect_toggle")
        banLiftedThenSignIn()
        // After signing in again, one tap must reach CONNECTED and the next must reach
        // DISCONNECTED, both read from VpnTunnelManager's status flow.
        app.click("home_connect_toggle")
        app.await("connected") { VpnTunnelManager.tunnelStatus.value == VpnTunnelStatus.CONNECTED }
        app.click("home_connect_toggle")
        app.await("disconnected") { VpnTunnelManager.tunnelStatus.value == VpnTunnelStatus.DISCONNECTED }
    }

    @Test
    fun aMinimumVersionAboveThisOneOpensTheUpgradeScreenWhoseButtonOpensTheUpdate() {
        // One above this build's code makes the running app older than the required minimum.
        app.server.setMinVersion(BuildConfig.VERSION_CODE + 1)
        app.start()
        app.await("the upgrade screen") { text(R.string.upgrade_required_screen_title) in app.texts() }
        app.click(text(R.string.upgrade_required_button))
        app.settle()
        // browsed records the URLs handed to the browser; the last one must be the server's update
        // URL.
        assertEquals(StubServer.UPDATE_URL, app.browsed.last())
    }
}
