/*
 * Tests the proxy API screen and its docs by signing into the stub, making the account premium and
 * acting as a user: creating, editing, rotating and revoking keys, buying data, splitting data and
 * copying the curl sample. The private helpers wrap AppSession's click and type so that each first
 * waits for the target and then settles the host. The compose clock is held in startApp, so time
 * moves only through session.settle and session.await. Assertions read node text, the
 * ShamTunnelViewModel state, the clipboard and toasts, and compare them with stub-side actions
 * such as proxyRequest.
 */
package com.example.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.example.AppSession
import com.example.BuildConfig
import com.example.R
import com.example.data.AuthRepository
import com.example.ui.ShamTunnelViewModel
import java.net.URI
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The proxy API screen and its docs, in MainActivity on a fresh stub backend, as a new user meets them. */
@RunWith(RobolectricTestRunner::class)
class ProxyApiScreenTest {
    /**
     * An empty rule opens nothing itself; session.start inside signIn launches the app.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var session: AppSession
    private val app get() = session.app
    private val server get() = session.server
    private val email get() = server.signIn.signInEmail

    @Before
    fun startApp() {
        session = AppSession(compose)
        // Compose's clock moves only with the host's steps (AppSession.settle): left to advance on its
        // own while waiting for idle, it could spin for ever on frames something keeps asking for.
        compose.mainClock.autoAdvance = false
    }

    @After
    fun stopApp() = session.stop()

    @Test
    fun aNonPremiumAccountMeetsThePremiumDialogWhoseButtonOpensTheSubscriptionTab() {
        signIn()
        // click accepts a tab's visible label as well as a tag, as awaitShown matches either.
        click(app.getString(R.string.nav_tab_subscription))
        click("subscription_proxy_api_note")
        awaitTag("proxy_api_premium_dialog")

        click("proxy_api_premium_subscribe_button")
        awaitTag("subscription_screen")
        // The subscribe button must lead to the subscription tab and not leave the proxy screen
        // mounted behind it.
        assertEquals(0, compose.onAllNodes(hasTestTag("proxy_api_screen")).fetchSemanticsNodes().size)
    }

    @Test
    fun withPremiumTheScreenShowsEndpointRemainingDataKeysAndDailyUsageFromTheStub() {
        openProxyApi()
        val (id, secret) = createKey("office")
        click("proxy_api_secret_done_button")
        // The stub answers with an HTTP status; 200 means the request was accepted and its
        // 1_048_576 bytes (1 MiB) were counted against the key.
        assertEquals(200, server.proxyRequest(id, secret, "example.com", 1_048_576))

        // Entering again loads the account's proxy data anew.
        session.back()
        session.settle()
        openProxyApiFromAccount()
        // Daily rows are tagged with the day's ISO date; UTC is used to build the same tag the
        // screen gives today's row.
        val today = "proxy_api_daily_${LocalDate.now(ZoneOffset.UTC)}"
        awaitTag(today)
        tag("proxy_api_endpoint_host_text").assertTextEquals("localhost")
        // The endpoint port shown must match the port in BuildConfig.BASE_URL.
        tag("proxy_api_endpoint_port_text").assertTextEquals(URI(BuildConfig.BASE_URL).port.toString())
        // 5_242_880 − 1_048_576 = 4_194_304 bytes, that is 4 MiB left after the one request.
        tag("proxy_api_remaining_text").assertTextEquals(AuthRepository.formatBytesArabic(5_242_880L - 1_048_576L))
        tag("proxy_api_key_card_office").assertExists()
        tag(today).assertTextEquals(AuthRepository.formatBytesArabic(1_048_576))
    }

    @Test
    fun buyingTwoGbOnNoBalanceShowsTheMissingAmountWhoseButtonOpensTheDepositTab() {
        openProxyApi()
        click("proxy_api_buy_increase_button")
        // After one tap on increase the formula shows these arguments; it is awaited because the
        // text only updates after the tap is handled.
        awaitText(app.getString(R.string.proxy_api_buy_formula_format, "2", "1", "2"), "proxy_api_buy_formula_text")
        click("proxy_api_buy_button")
        click("proxy_api_buy_confirm_button")

        awaitTag("proxy_api_buy_missing_text")
        // On a zero balance the whole price, 2.00, is missing for the 2 GB.
        tag("proxy_api_buy_missing_text").assertTextEquals(app.getString(R.string.subscription_missing_usd_warning, "2.00"))
        click("proxy_api_deposit_button")
        awaitTag("deposit_screen")
    }

    @Test
    fun aNewKeysSecretIsShownInItsDialogOnlyOnce() {
        openProxyApi()
        val (_, secret) = createKey("office")

        click("proxy_api_secret_done_button")
        awaitGone("proxy_api_secret_dialog")
        // A substring search shows the secret is no longer in any text once the one-time dialog
        // closes.
        assertEquals(0, compose.onAllNodes(hasText(secret, substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun editingAKeySavesItsMaxConcurrencyAndWhitelistOnTheStub() {
        openProxyApi()
        createKey("office")
        click("proxy_api_secret_done_button")

        click("proxy_api_key_edit_button")
        type("proxy_api_edit_key_max_conc_input", "5")
        type("proxy_api_edit_key_whitelist_input", "10.0.0.1, 192.168.1.0/24")
        click("proxy_api_edit_key_save_button")

        // New keys get the stub's random region; the card then shows it with the saved max
        // concurrency 5.
        awaitText(app.getString(R.string.proxy_api_key_region_maxconc_format, RANDOM_REGION, "5"))
        compose.onNodeWithText(app.getString(R.string.proxy_api_key_ip_whitelist_badge)).assertExists()
        // The card shows the key as the stub's answer to the save holds it.
        assertEquals(listOf("10.0.0.1", "192.168.1.0/24"), viewModel().uiState.value.proxyMe!!.keys.single().whitelist)
    }

    @Test
    fun aBadWhitelistEntryShowsTheStubsErrorUntilItIsClosed() {
        openProxyApi()
        createKey("office")
        click("proxy_api_secret_done_button")

        click("proxy_api_key_edit_button")
        type("proxy_api_edit_key_whitelist_input", "not-an-ip")
        click("proxy_api_edit_key_save_button")

        awaitTag("proxy_api_error_text")
        // The error is the app's message for the stub's whitelist rejection.
        tag("proxy_api_error_text").assertTextEquals(app.getString(R.string.error_proxy_bad_whitelist))
        click("proxy_api_error_close_button")
        awaitGone("proxy_api_error_banner")
    }

    @Test
    fun rotatingAKeyShowsANewSecretForTheSameKey() {
        openProxyApi()
        val (id, oldSecret) = createKey("office")
        click("proxy_api_secret_done_button")

        click("proxy_api_key_rotate_button")
        click("proxy_api_rotate_key_confirm_button")
        awaitTag("proxy_api_secret_dialog")

        // Rotation keeps the key id and issues a different secret.
        assertEquals(id, text("proxy_api_secret_key_id_text"))
        assertNotEquals(oldSecret, text("proxy_api_secret_value_text"))
    }

    @Test
    fun topHostsShowTheStubsHostsForThatKey() {
        openProxyApi()
        val (id, secret) = createKey("office")
        click("proxy_api_secret_done_button")
        // a.example gets three requests of 1_000 bytes and b.example one of 5_000 bytes, so both
        // hosts appear and a.example's row counts 3 requests.
        repeat(3) { server.proxyRequest(id, secret, "a.example", 1_000) }
        server.proxyRequest(id, secret, "b.example", 5_000)

        click("proxy_api_key_top_hosts_button")
        // Awaiting a host's name waits for the top-hosts fetch to finish before the other checks
        // run.
        awaitText("b.example")
        compose.onNodeWithText(app.getString(R.string.proxy_api_top_hosts_dialog_title, "office")).assertExists()
        compose.onNodeWithText("a.example").assertExists()
        compose.onNodeWithText(app.getString(R.string.proxy_api_top_hosts_requests_format, "3")).assertExists()
        click("proxy_api_top_hosts_close_button")
        awaitGone("proxy_api_top_hosts_dialog")
    }

    @Test
    fun revokingAKeyRemovesIt() {
        openProxyApi()
        createKey("office")
        click("proxy_api_secret_done_button")

        click("proxy_api_key_revoke_button")
        click("proxy_api_revoke_key_confirm_button")
        awaitGone("proxy_api_key_card_office")
        // With its only key revoked, the list falls back to its empty-state text.
        compose.onNodeWithText(app.getString(R.string.proxy_api_no_keys_empty)).assertExists()
    }

    @Test
    fun splittingThenCombiningMovesDataBetweenProxyAndVpn() {
        // The 2.0 credit covers the 2 GB buy, which the missing-amount test prices at 2.00.
        server.creditBalance(email, 2.0)
        openProxyApi()
        // 5_242_880 + 2 × 1_073_741_824 = 2_152_726_528 bytes after buying 2 GB on top of the
        // trial.
        val total = 5_242_880L + 2 * GIB
        click("proxy_api_buy_increase_button")
        click("proxy_api_buy_button")
        click("proxy_api_buy_confirm_button")
        awaitText(AuthRepository.formatBytesArabic(total), "proxy_api_remaining_text")

        click("proxy_api_split_switch")
        // Four taps bring the split to 0.5 GB, awaited in the split text before confirming.
        repeat(4) { click("proxy_api_split_increase_button") }
        awaitText(app.getString(R.string.proxy_api_split_dialog_proxy_gb_format, "0.5"), "proxy_api_split_gb_text")
        click("proxy_api_split_confirm_button")
        awaitTag("proxy_api_split_warning_label")
        // After the split the proxy keeps GIB / 2 = 536_870_912 bytes and the VPN has the rest,
        // 2_152_726_528 − 536_870_912 = 1_615_855_616.
        tag("proxy_api_remaining_text").assertTextEquals(AuthRepository.formatBytesArabic(GIB / 2))
        tag("proxy_api_vpn_remaining_text").assertTextEquals(AuthRepository.formatBytesArabic(total - GIB / 2))

        // Turning the switch off asks to combine; confirming puts the whole total back on the
        // proxy line.
        click("proxy_api_split_switch")
        click("proxy_api_combine_confirm_button")
        awaitText(app.getString(R.string.proxy_api_mode_combined_desc))
        tag("proxy_api_remaining_text").assertTextEquals(AuthRepository.formatBytesArabic(total))
    }

    @Test
    fun creatingPastTheKeyLimitShowsTheTooManyKeysText() {
        // A limit of 1 lets the first key through and makes the second create fail.
        server.setProxyKeyLimit(email, 1)
        openProxyApi()
        createKey("office")
        click("proxy_api_secret_done_button")

        click("proxy_api_new_key_button")
        type("proxy_api_key_name_input", "home")
        click("proxy_api_create_key_confirm_button")
        awaitText(app.getString(R.string.error_proxy_too_many_keys_format, 1), "proxy_api_error_text")
    }

    @Test
    fun theDocsShowUsernameOptionsAndErrorCodesAndCopyPutsTheSampleOnTheClipboard() {
        openProxyApi()
        click("proxy_api_docs_top_button")
        awaitTag("proxy_api_docs_screen")
        compose.onNodeWithText(app.getString(R.string.proxy_api_docs_opt_sid_desc)).assertExists()
        compose.onNodeWithText(app.getString(R.string.proxy_api_docs_err_407)).assertExists()

        click("proxy_api_docs_curl_copy_button")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must put exactly the shown sample text on the system clipboard.
        assertEquals(text("proxy_api_docs_curl"), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.proxy_api_copied_toast), ShadowToast.getTextOfLatestToast())
    }

    // ---- Steps a user takes ----

    /** Signs in through the stub's browser login and waits for the bottom bar with the profile loaded. */
    private fun signIn() {
        session.start()
        click("google_login_button")
        session.await("home") {
            // A non-null profile in the view model means the account has loaded, not only the home
            // screen's frame.
            compose.onAllNodes(hasTestTag("home_screen")).fetchSemanticsNodes().isNotEmpty() && viewModel().uiState.value.userProfile != null
        }
        // The welcome dialog comes with the first sign-in on this install only.
        val later = app.getString(R.string.welcome_dialog_later_button)
        // Tapped only if present, so later sign-ins on the same install do not wait for a dialog
        // that never comes.
        if (compose.onAllNodes(hasText(later)).fetchSemanticsNodes().isNotEmpty()) click(later)
    }

    /** A premium account (set on the stub) opens the proxy API from the account tab. */
    private fun openProxyApi() {
        // Set on the stub before signIn, so the profile loaded at sign-in is already premium.
        server.setPremium(email, true)
        signIn()
        openProxyApiFromAccount()
    }

    private fun openProxyApiFromAccount() {
        click(app.getString(R.string.nav_tab_account))
        click("account_menu_proxy_api")
        // The endpoint host only appears once the proxy data has loaded, so it marks the screen as
        // ready.
        awaitTag("proxy_api_endpoint_host_text")
    }

    /** Creates a key through its dialog and returns the id and secret the one-time dialog shows. */
    private fun createKey(name: String): Pair<String, String> {
        click("proxy_api_new_key_button")
        type("proxy_api_key_name_input", name)
        click("proxy_api_create_key_confirm_button")
        awaitTag("proxy_api_secret_dialog")
        // Both texts are read while the dialog is open; text fails if either node is missing.
        return text("proxy_api_secret_key_id_text") to text("proxy_api_secret_value_text")
    }

    // ---- Helpers ----

    private fun viewModel(): ShamTunnelViewModel = ViewModelProvider(session.activity.get())[ShamTunnelViewModel::class.java]

    /**
     * onNodeWithTag expects a single match, so assertions through it fail on zero or several nodes
     * with the tag.
     */
    private fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag)

    /** Taps [target] (a test tag or a text) once it is on screen, then lets the app run on a little. */
    private fun click(target: String) {
        // Waiting first keeps the tap from failing while the target is still being composed;
        // settling afterwards lets the tap's effects run before the next step.
        awaitShown(target)
        session.click(target)
        session.settle()
    }

    private fun type(field: String, value: String) {
        awaitShown(field)
        session.type(field, value)
        session.settle()
    }

    /**
     * Matches a tag exactly or any screen text containing target, so a partial label also counts
     * as shown.
     */
    private fun awaitShown(target: String) = session.await(target) {
        compose.onAllNodes(hasTestTag(target)).fetchSemanticsNodes().isNotEmpty() || session.texts().any { target in it }
    }

    /**
     * Unlike the nullable readers elsewhere, this throws when the node is absent or has no Text.
     */
    private fun text(tag: String): String =
        tag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }

    private fun awaitTag(tag: String) = session.await(tag) {
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun awaitGone(tag: String) = session.await("$tag to go") {
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The optional tag narrows the match to one node, so the same text elsewhere on screen does
     * not satisfy the wait.
     */
    private fun awaitText(text: String, tag: String? = null) = session.await(text) {
        val matcher = if (tag == null) hasText(text) else hasText(text) and hasTestTag(tag)
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private companion object {
        /**
         * 2^30 bytes.
         */
        const val GIB = 1_073_741_824L
        const val RANDOM_REGION = "عشوائي" // the stub's name for the "random" region
    }
}
