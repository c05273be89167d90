/*
 * Tests the account tab and the packs & usage screen through a full AppSession on an empty compose
 * rule. Server state such as premium, balance, expiry and data use is set on session.server by
 * email before or between UI steps. signInAndOpenAccount starts the app once, signs in, dismisses
 * the welcome dialog if it appears and opens the account tab. The state getter reads the view
 * model from the current activity, so tests can wait on data the UI has not yet drawn. textOf
 * reads rendered text from semantics.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.AppSession
import androidx.lifecycle.ViewModelProvider
import com.example.R
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.ui.ShamTunnelViewModel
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

/** The account tab and the packs & usage screen, through MainActivity on the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var session: AppSession
    /**
     * Lets a second call to signInAndOpenAccount in the same test sign in again without starting
     * the app a second time.
     */
    private var started = false
    private val app get() = session.app
    private val email get() = session.server.signIn.signInEmail
    /**
     * Fetched from the running activity's ViewModelProvider, so it is the same instance the
     * screens read.
     */
    private val state get() = ViewModelProvider(session.activity.get())[ShamTunnelViewModel::class.java].uiState.value

    @Before
    fun startBackend() {
        session = AppSession(compose)
    }

    @After
    fun stopBackend() = session.stop()

    @Test
    fun accountShowsTheProfileAndEachMenuEntryOpensItsScreen() {
        // Set before sign-in, so the first profile loaded already shows premium and a balance of
        // 7.5.
        session.server.setPremium(email, true)
        session.server.creditBalance(email, 7.5)
        signInAndOpenAccount()

        assertEquals("user", textOf("account_name"))
        assertEquals(email, textOf("account_email"))
        assertEquals(app.getString(R.string.plan_label_trial), textOf("account_plan_value"))
        // A credit of 7.5 is expected to render as $7.50.
        assertEquals("$7.50", textOf("account_balance_value"))
        assertEquals("0 بايت من 5.0 ميغابايت", textOf("account_data_used_of_total"))
        assertEquals("5.0 ميغابايت", textOf("account_remaining_value"))

        // Each entry's screen is recognised by a back button tagged with the entry's own name
        // followed by _back_button.
        for (entry in listOf("settings", "connection_log", "transactions", "packs_usage", "proxy_api", "about")) {
            session.click("account_menu_$entry")
            session.await("the $entry screen") { shows("${entry}_back_button") }
            session.back()
            session.await("account again") { shows("account_menu_$entry") }
        }
    }

    @Test
    fun packsAndUsageAsksANonPremiumUserToSubscribeFirstAndListsThePacksOfAPremiumOne() {
        signInAndOpenAccount()
        session.click("account_menu_packs_usage")
        // Lets the subscribe-first dialog appear before its confirm button is clicked.
        session.settle()
        session.click("account_subscribe_first_confirm")
        session.await("the subscription tab") { shows("subscription_screen") }

        // The trial pack ends, a paid one is bought (which makes the profile premium), and the tunnel is used.
        session.server.setExpired(email)
        session.server.creditBalance(email, 4.0)
        // The 4.0 credited just above is what pays for this purchase.
        runBlocking { assertTrue(AuthRepository(app).buySubscription() is ApiResult.Success) }
        // 2 097 152 bytes are recorded as used, and the daily figure below is compared with
        // formatBytesArabic of that same number.
        session.server.useVpnData(email, 2_097_152)
        session.click(app.getString(R.string.nav_tab_account))
        // Waits because the account tab shows the purchase only after the profile reloads.
        session.await("the purchase in the account") { shows("account_purchased_value") && textOf("account_purchased_value") == "1.00 غيغابايت" }
        session.click("account_menu_packs_usage")
        session.await("the daily usage") { shows("daily_usage_today") }
        assertEquals(AuthRepository.formatBytesArabic(2_097_152), textOf("daily_usage_today"))

        // Waits on view model state for both packs, the trial and the paid one, before scrolling
        // to their cards.
        session.await("the pack list") { state.packsHistory.size == 2 }
        // The cards may lie outside the viewport, and performScrollToNode needs the single
        // scrollable node to bring each one into the tree.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("pack_card_PACK-1"))
        assertEquals(app.getString(R.string.pack_kind_trial), textOf("pack_kind_PACK-1"))
        assertEquals(app.getString(R.string.pack_price_free), textOf("pack_price_PACK-1"))
        assertEquals(app.getString(R.string.pack_status_expired), textOf("pack_status_PACK-1"))
        // The screen's clock ticks once a second, and the stub ended the trial a second before now.
        session.await("the trial's days left ended") { textOf("pack_days_left_PACK-1") == app.getString(R.string.pack_days_left_expired) }
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("pack_card_PACK-2"))
        assertEquals(app.getString(R.string.pack_kind_paid_format, "1.00 غيغابايت"), textOf("pack_kind_PACK-2"))
        // The pack price is expected without decimals, as $4, unlike the balance format used
        // above.
        assertEquals("$4", textOf("pack_price_PACK-2"))
        assertEquals(app.getString(R.string.pack_status_active), textOf("pack_status_PACK-2"))
        assertEquals(app.getString(R.string.pack_days_left_format, 30), textOf("pack_days_left_PACK-2"))
    }

    @Test
    fun logoutReturnsToLoginAndTheNextStartShowsLogin() {
        signInAndOpenAccount()
        session.click("account_logout_button")
        session.await("login") { shows("google_login_button") }

        session.restart()
        assertTrue(shows("google_login_button"))
        // Logging out must also remove the stored token, which is why the restart lands on login.
        assertFalse(AuthRepository(app).hasStoredToken())
    }

    @Test
    fun deleteAccountAsksFirstAndOnlyConfirmingDeletesIt() {
        session.server.creditBalance(email, 2.0)
        signInAndOpenAccount()

        session.click("account_delete_button")
        session.settle()
        session.click("account_delete_cancel")
        session.settle()
        // Cancelling must leave both the profile on screen and the stored token in place.
        assertTrue(shows("account_profile_card") && AuthRepository(app).hasStoredToken())
        session.click("account_delete_button")
        session.settle()
        session.click("account_delete_confirm")
        session.await("login") { shows("google_login_button") }

        // The stub forgets a deleted account: signing in again starts a new one with no balance.
        signInAndOpenAccount()
        // The 2.0 credited at the start must not survive the deletion.
        assertEquals("$0.00", textOf("account_balance_value"))
    }

    /** Starts the app if it is not running, signs in through the stub's browser login and opens the account tab. */
    private fun signInAndOpenAccount() {
        if (!started) session.start()
        started = true
        session.click("google_login_button")
        val accountTab = app.getString(R.string.nav_tab_account)
        session.await("the main tabs") { session.texts().contains(accountTab) }
        // The welcome dialog comes with the first sign-in on this install only.
        val later = app.getString(R.string.welcome_dialog_later_button)
        // Clicks only when the dialog is there, so the helper also works for a second sign-in.
        if (later in session.texts()) session.click(later)
        session.click(accountTab)
        session.await("the account tab") { shows("account_profile_card") }
    }

    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the first node with the tag and joins its Text entries with joinToString's default ",
     * " separator.
     */
    private fun textOf(tag: String) =
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString { it.text }
}
