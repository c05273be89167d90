/*
 * Tests ShamTunnelViewModel built through ViewModelProvider with the Android factory, against a
 * StubServer, with the connectivity shadow reporting an online network. Every event the view model
 * emits is appended to events. waitUntil repeatedly drains the main looper and polls a condition,
 * because replies come in on OkHttp threads. signIn runs the PKCE redirect into
 * handleAuthDeepLinkUri and clears events once sign-in has settled, so each test sees only the
 * events its own steps cause.
 */
package com.example.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.data.AuthRepository
import com.example.stub.StubServer
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The view model as the app builds it, against the backend stand-in, driven the way a user's taps drive it. */
@RunWith(RobolectricTestRunner::class)
class ShamTunnelViewModelTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A var so a test can replace the backend mid-test; tearDown stops whichever one is current.
     */
    private var server = StubServer()
    private val events = mutableListOf<ShamTunnelEvent>()
    /**
     * Clearing the store in tearDown calls onCleared, which cancels viewModelScope and with it the
     * event collector.
     */
    private val store = ViewModelStore()
    private lateinit var vm: ShamTunnelViewModel

    @Before
    fun setUp() {
        server.start()
        // The device is online: its default network has internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Registers the internet capability on the active network's capabilities.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        store.clear()
        server.stop()
    }

    private fun start(): ShamTunnelViewModel {
        // Built as MainActivity's `by viewModels()` builds it.
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ShamTunnelViewModel::class.java]
        // Collected in viewModelScope so the collector ends with the view model.
        vm.viewModelScope.launch { vm.events.collect { events += it } }
        idle()
        return vm
    }

    /** Runs what the main thread has queued until [done] holds; network replies arrive from other threads. */
    private fun waitUntil(done: () -> Boolean) {
        // A 15 s wall-clock limit; the failure message includes the events seen so far.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            // The short sleep gives network threads time to post their replies to the main looper.
            Thread.sleep(10)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new user: the login page in the browser, its redirect back into the app, the exchange. */
    private fun signIn(email: String = "new.user@example.com") {
        // Set before start so the redirect below signs in as this address.
        server.signIn.signInEmail = email
        start()
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(vm.preparePkceLoginUrl()).build()).execute().use { it.header("Location") }
        vm.handleAuthDeepLinkUri(Uri.parse(location))
        // Settled: the history and region loads that sign-in starts have answered.
        waitUntil { ShamTunnelEvent.NavigateToHome in events && !vm.uiState.value.isLoadingHistory && vm.uiState.value.availableRegions != AuthRepository.DEFAULT_REGIONS }
        // Leaves only events caused after sign-in for the tests to assert on.
        events.clear()
    }

    @Test
    fun startsSignedOutAndClearsAStaleUpgradeFlag() {
        // A stale flag with an old URL is stored before the view model exists, so only its startup
        // path can clear it.
        AuthRepository(app).setUpgradeRequired(true, "https://localhost:8443/old")

        start()
        waitUntil { !vm.uiState.value.isUpgradeRequired }

        assertFalse(vm.uiState.value.isAuthenticated)
        assertNull(vm.uiState.value.userProfile)
        assertFalse("the version check clears the stored flag too", AuthRepository(app).isUpgradeRequired())
    }

    @Test
    fun aSecondInvoiceIsStillPolledAfterAPaidOneIsClosed() {
        signIn()
        vm.onTopUpAmountChange("5")
        vm.createTopUpInvoice()
        waitUntil { vm.uiState.value.currentInvoice != null }
        // Two payments of 500 are made in all, so the balance the test waits for is 1000.
        server.billing.markPaid("OP-1", 500)
        vm.onOperationNumberChange("OP-1")
        vm.verifyOperation()
        waitUntil { vm.uiState.value.isSubscriptionActivatedSuccess }
        // Closing the paid invoice is the step after which the next invoice must still be polled.
        vm.resetCurrentInvoice()

        vm.createTopUpInvoice()
        waitUntil { vm.uiState.value.currentInvoice != null }
        // Paid elsewhere: only polling can tell the app.
        server.billing.markPaid("OP-2", 500)
        // Verified through the repository rather than the view model, so the view model can only
        // learn of it by polling.
        runBlocking { AuthRepository(app).verifySubscription(vm.uiState.value.currentInvoice!!.invoiceNumber, "OP-2") }
        vm.pollSubscriptionStatusIfNeeded()
        waitUntil { vm.uiState.value.userProfile!!.balanceCents == 1000 }
    }

    @Test
    fun openReasonsFromOutsideTheAppReachTheirScreens() {
        signIn()

        vm.handleExternalOpenReason("shamcash_missing")
        vm.handleExternalOpenReason("settings")
        // The two events both come from "settings"; "shamcash_missing" is expected to show up only
        // as dialog state.
        waitUntil { events.size == 2 }

        assertTrue(vm.uiState.value.showShamCashNotInstalledDialog)
        assertEquals(listOf(ShamTunnelEvent.NavigateToSettings, ShamTunnelEvent.ShowSnackbar(R.string.error_no_selected_apps)), events)
    }

    @Test
    fun aRejectedSessionSendsTheUserToLogin() {
        signIn()
        server.stop()
        server = StubServer().start() // a backend that no longer knows the session

        vm.refreshMe()
        waitUntil { ShamTunnelEvent.NavigateToLogin in events }

        // The session-expired snackbar must come before the navigation to login.
        assertEquals(listOf(ShamTunnelEvent.ShowSnackbar(R.string.error_session_expired), ShamTunnelEvent.NavigateToLogin), events)
        assertFalse(vm.uiState.value.isAuthenticated)
    }

    @Test
    fun aBannedDeviceIsSentToTheBannedScreen() {
        signIn("banned@example.com")
        // The ban is set after sign-in, so it is refreshMe that discovers it.
        server.setBanned("banned@example.com", true)

        vm.refreshMe()
        waitUntil { ShamTunnelEvent.NavigateToBanned in events }

        val state = vm.uiState.value
        assertTrue(state.isBanned)
        assertFalse(state.isAuthenticated)
        assertNull(state.userProfile)
        // The ban is also persisted, and the stored token is removed.
        assertTrue(AuthRepository(app).isBanned())
        assertFalse(AuthRepository(app).hasStoredToken())
    }
}
