/*
 * Drives the subscription tab and the subscribe page through Compose semantics after a sign-in
 * against StubServer. setUp builds an AppSession, signInAndOpenSubscriptionTab starts it, and
 * tearDown stops it. Between those steps, each click goes through session.click. Each wait polls
 * session.await, either on a tag appearing or on the ShamTunnelViewModel's uiState, which is read
 * afresh on every check. The three tests cover a zero balance that leads to the deposit tab, a
 * funded account buying data and then the plan, and a direct invoice whose operation number the
 * backend does not accept.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.lifecycle.ViewModelProvider
import com.example.AppSession
import com.example.R
import com.example.ui.ShamTunnelViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The subscription tab and the subscribe page through MainActivity, signed in as a new user on the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar")
class SubscriptionScreenTest {
    /**
     * createEmptyComposeRule launches no activity of its own, so the rule only queries whatever
     * the activity started by AppSession composes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var session: AppSession
    private val app get() = session.app
    /**
     * ViewModelProvider on the session's activity returns the ShamTunnelViewModel already scoped
     * to that activity. Each read therefore sees the same instance the screen uses and its current
     * uiState value, not a stale copy.
     */
    private val state get() = ViewModelProvider(session.activity.get())[ShamTunnelViewModel::class.java].uiState.value

    @Before
    fun setUp() {
        session = AppSession(compose)
    }

    @After
    fun tearDown() = session.stop()

    /**
     * Takes the first node carrying the tag in the unmerged tree, so tags on children inside
     * merged buttons are still found. It joins that node's Text parts into one string, and gives
     * null when no node has the tag or the node has no text.
     */
    private fun text(tag: String): String? = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /**
     * Fetches nodes instead of asserting, so it answers false rather than throwing and can be
     * polled inside session.await.
     */
    private fun shows(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun signInAndOpenSubscriptionTab() {
        session.start()
        session.await("login") { shows("google_login_button") }
        session.click("google_login_button")
        // The wait also requires userProfile to be loaded, because the tests read
        // state.userProfile right after this helper returns.
        session.await("home") { shows("home_screen") && state.userProfile != null }
        // The tab is passed as its label from resources, resolved under the ar qualifier, rather
        // than as a tag.
        session.click(app.getString(R.string.nav_tab_subscription))
        session.await("subscription tab") { shows("subscription_screen") }
    }

    @Test
    fun newAccountBuyingThreeGbIsShownTheMissingAmountWhoseButtonTopsItUpOnTheDepositTab() {
        signInAndOpenSubscriptionTab()

        session.click("subscription_buy_button")
        session.await("buy dialog") { shows("subscription_buy_confirm_dialog") }
        // The chip tag ends in the GB count. The selected text is compared through the same format
        // string with "3", so the check does not depend on the translation.
        session.click("subscription_gb_chip_3")
        session.await("3 GB chosen") { text("subscription_selected_gb_text") == app.getString(R.string.subscription_gb_unit_format, "3") }
        session.click("subscription_buy_confirm_button")

        // A new account has 0 balance cents in StubServer, and one plan GB costs PRICE_USD = 4
        // dollars. So 3 GB costs 3 × 4 = 12 dollars, and the whole 12.00 is missing.
        session.await("missing amount") { shows("subscription_missing_card") }
        assertEquals(
            app.getString(R.string.subscription_missing_usd_warning, "12.00"),
            text("subscription_missing_text")
        )
        session.click("subscription_deposit_missing_button")
        session.await("deposit tab") { shows("deposit_screen") }
        // It tops up the missing amount, in dollars.
        assertEquals("12" to "USD", state.topUpAmountInput to state.topUpCurrency)
        // In Kotlin, a $ followed by a digit is not a template, so the expected text is the
        // literal $12.00.
        session.await("the credited amount") { text("deposit_live_calc_credited_value") == "$12.00" }
    }

    @Test
    fun creditedBalanceBuysDataAndPaysThePlanFromTheSubscribePage() {
        // The 8 dollars pay for two purchases at 4 dollars each: the pack bought from the tab's
        // dialog with its default size, and then the plan paid from the balance on the subscribe
        // page.
        session.server.creditBalance(session.server.signIn.signInEmail, 8.0)
        signInAndOpenSubscriptionTab()
        // The profile is captured after sign-in, so the later check isolates the bought pack from
        // the trial data a new account starts with.
        val dataBefore = state.userProfile!!.dataTotalBytes

        session.click("subscription_buy_button")
        session.await("buy dialog") { shows("subscription_buy_confirm_dialog") }
        session.click("subscription_buy_confirm_button")
        session.await("success snackbar") { app.getString(R.string.subscription_buy_pack_success_snackbar) in session.texts() }
        // StubServer's buyPlan adds gb × PLAN_BYTES, and for 1 GB that is 1,073,741,824 bytes. The
        // view model's profile must already hold that reply by the time the snackbar text appears.
        assertEquals(dataBefore + 1_073_741_824L, state.userProfile!!.dataTotalBytes)

        session.click("subscription_subscribe_button")
        session.await("subscribe page") { shows("subscribe_screen") }
        session.click("subscribe_pay_from_balance_button")
        session.await("buy dialog") { shows("subscribe_buy_confirm_dialog") }
        session.click("subscribe_buy_confirm_button")
        session.await("plan activated") { shows("subscribe_success_card") }
        // buyPlan sets the account state to active, and the profile the app reads reports it while
        // the plan is within its end date and data remains.
        assertEquals("active", state.userProfile!!.state)
        session.click("subscribe_return_home_button")
        session.await("home") { shows("home_screen") }
    }

    @Test
    fun directOptionMakesAnInvoiceWhoseOperationNumberIsCheckedAgainstTheBackend() {
        signInAndOpenSubscriptionTab()
        session.click("subscription_subscribe_button")
        session.await("subscribe page") { shows("subscribe_screen") }

        session.click("subscribe_direct_create_invoice_button")
        // The view model opens each new invoice on the invoice screen; back on the subscribe page it stays.
        session.await("invoice screen") { shows("invoice_screen") }
        session.back()
        session.await("invoice on the subscribe page") { shows("subscribe_invoice_number_text") }
        val invoice = state.currentInvoice!!
        assertEquals(app.getString(R.string.subscribe_invoice_number_format, invoice.invoiceNumber), text("subscribe_invoice_number_text"))
        // A non-manual invoice gets a random identifier from StubServer, and the screen shows that
        // value unchanged as the wallet text.
        assertEquals(invoice.identifier, text("subscribe_wallet_text"))
        // StubServer gives an invoice 30 minutes by default, so the countdown reads 30:00 at
        // creation and 29:xx moments later. Both are accepted because the exact second depends on
        // timing.
        assertEquals(true, text("subscribe_countdown_text")?.matches(Regex("(29|30):\\d\\d")))

        session.click("subscribe_verify_button")
        session.await("empty number error") { text("subscribe_verify_error_text") == app.getString(R.string.subscribe_verify_empty_error) }
        session.type("subscribe_operation_number_input", "123456789")
        session.click("subscribe_verify_button")
        // StubBilling has no payment recorded for 123456789, so claim answers UNPAID and verify
        // replies with the invoice still pending. The screen shows that outcome as
        // error_verify_failed.
        session.await("unpaid answer") { text("subscribe_verify_error_text") == app.getString(R.string.error_verify_failed) }
    }
}
