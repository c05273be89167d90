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
import com.example.vpn.VpnTunnelManager
import com.example.vpn.VpnTunnelStatus
import kotlinx.coroutines.launch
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
    private var server = StubServer()
    private val events = mutableListOf<ShamTunnelEvent>()
    private val statuses = mutableListOf<VpnTunnelStatus>()
    private val store = ViewModelStore()
    private lateinit var vm: ShamTunnelViewModel

    @Before
    fun setUp() {
        server.start()
        // The device is online: its default network has internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        try {
            if (::vm.isInitialized && vm.uiState.value.isConnected) {
                vm.toggleConnection()
                waitUntil { VpnTunnelManager.tunnelStatus.value == VpnTunnelStatus.DISCONNECTED }
            }
        } finally {
            store.clear()
            server.stop()
        }
    }

    private fun start(): ShamTunnelViewModel {
        // Built as MainActivity's `by viewModels()` builds it.
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[ShamTunnelViewModel::class.java]
        vm.viewModelScope.launch { vm.events.collect { events += it } }
        vm.viewModelScope.launch { vm.uiState.collect { if (statuses.lastOrNull() != it.tunnelStatus) statuses += it.tunnelStatus } }
        idle()
        return vm
    }

    /** Runs what the main thread has queued until [done] holds; network replies arrive from other threads. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; statuses $statuses, log ${AuthRepository(app).getConnectionLogs()}, events $events" }
            Thread.sleep(10)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new user: the login page in the browser, its redirect back into the app, the exchange. */
    private fun signIn(email: String = "new.user@example.com") {
        server.signIn.signInEmail = email
        start()
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(vm.preparePkceLoginUrl()).build()).execute().use { it.header("Location") }
        vm.handleAuthDeepLinkUri(Uri.parse(location))
        // Settled: the history and region loads that sign-in starts have answered.
        waitUntil { ShamTunnelEvent.NavigateToHome in events && !vm.uiState.value.isLoadingHistory && vm.uiState.value.availableRegions != AuthRepository.DEFAULT_REGIONS }
        events.clear()
    }

    /** Taps connect and, when the system asks, grants the VPN consent. */
    private fun connect() {
        vm.toggleConnection()
        waitUntil { events.any { it is ShamTunnelEvent.RequestVpnConsent } }
        events.clear()
        vm.onVpnConsentResult(true)
        waitUntil { vm.uiState.value.isConnected }
    }

    @Test
    fun startsSignedOutAndClearsAStaleUpgradeFlag() {
        AuthRepository(app).setUpgradeRequired(true, "https://localhost:8443/old")

        start()
        waitUntil { !vm.uiState.value.isUpgradeRequired }

        assertFalse(vm.uiState.value.isAuthenticated)
        assertNull(vm.uiState.value.userProfile)
        assertFalse("the version check clears the stored flag too", AuthRepository(app).isUpgradeRequired())
    }

    @Test
    fun anOutdatedAppIsSentToTheUpgradeScreen() {
        server.setMinVersion(8)

        start()
        waitUntil { ShamTunnelEvent.NavigateToUpgradeRequired in events }

        assertTrue(vm.uiState.value.isUpgradeRequired)
        assertEquals(StubServer.UPDATE_URL, vm.uiState.value.updateUrl)
    }

    @Test
    fun deepLinkSignInPutsTheProfileInStateAndGoesHome() {
        server.signIn.signInEmail = "first@example.com"
        start()
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(vm.preparePkceLoginUrl()).build()).execute().use { it.header("Location") }

        vm.handleAuthDeepLinkUri(Uri.parse(location))
        waitUntil { ShamTunnelEvent.NavigateToHome in events }

        val state = vm.uiState.value
        assertTrue(state.isAuthenticated)
        assertFalse(state.isAuthenticating)
        assertEquals("first@example.com", state.userProfile?.email)
        assertTrue(state.showFirstRunWelcomeDialog)
    }

    @Test
    fun toggleConnectionConnectsThroughTheTunnelThenDisconnects() {
        signIn()

        connect()

        assertEquals(listOf(VpnTunnelStatus.DISCONNECTED, VpnTunnelStatus.CONNECTING, VpnTunnelStatus.CONNECTED), statuses)
        assertEquals(VpnTunnelStatus.CONNECTED, VpnTunnelManager.tunnelStatus.value)
        assertTrue(vm.uiState.value.hasVpnConfigInMemory)

        vm.toggleConnection()
        waitUntil { VpnTunnelManager.tunnelStatus.value == VpnTunnelStatus.DISCONNECTED }

        assertFalse(vm.uiState.value.isConnected)
        assertEquals(VpnTunnelStatus.DISCONNECTED, vm.uiState.value.tunnelStatus)
    }

    @Test
    fun reconnectAfterASettingsChangeComesBackConnected() {
        signIn()
        connect()
        val mark = statuses.size

        vm.confirmReconnectNow()
        waitUntil { events.any { it is ShamTunnelEvent.RequestVpnConsent } }
        vm.onVpnConsentResult(true)
        waitUntil { vm.uiState.value.isConnected }

        assertEquals(listOf(VpnTunnelStatus.DISCONNECTED, VpnTunnelStatus.CONNECTING, VpnTunnelStatus.CONNECTED), statuses.drop(mark))
    }

    @Test
    fun topUpAmountBelowTheMinimumIsRefusedAndAGoodOneCreatesAnInvoice() {
        signIn()

        vm.onTopUpAmountChange("0,5")
        assertEquals(R.string.topup_validation_min_usd, vm.uiState.value.topUpValidationErrorResId)
        assertEquals(1.0, vm.uiState.value.topUpValidationLimitUsd!!, 0.0)
        vm.createTopUpInvoice()
        waitUntil { events.isNotEmpty() }
        assertEquals(ShamTunnelEvent.ShowSnackbar(R.string.topup_validation_min_usd), events.single())
        assertNull(vm.uiState.value.currentInvoice)

        vm.onTopUpAmountChange("12.50")
        assertNull(vm.uiState.value.topUpValidationErrorResId)
        vm.createTopUpInvoice()
        waitUntil { ShamTunnelEvent.NavigateToInvoice in events }

        val invoice = vm.uiState.value.currentInvoice!!
        assertEquals("12.50", invoice.amount)
        assertEquals("pending", invoice.status)
        assertFalse(vm.uiState.value.isCreatingInvoice)
    }

    @Test
    fun verifyingAnUnpaidOperationNumberShowsTheVerifyError() {
        signIn()
        vm.onTopUpAmountChange("5")
        vm.createTopUpInvoice()
        waitUntil { vm.uiState.value.currentInvoice != null }
        events.clear()

        vm.onOperationNumberChange("OP-778899")
        vm.verifyOperation()
        waitUntil { !vm.uiState.value.isVerifyingPayment && events.isNotEmpty() }

        assertEquals(R.string.error_verify_failed, vm.uiState.value.verificationErrorResId)
        assertEquals(ShamTunnelEvent.ShowSnackbar(R.string.error_verify_failed), events.single())
        assertFalse(vm.uiState.value.isSubscriptionActivatedSuccess)
        assertEquals(0, vm.uiState.value.userProfile!!.balanceCents)
    }

    @Test
    fun aSecondInvoiceIsStillPolledAfterAPaidOneIsClosed() {
        signIn()
        vm.onTopUpAmountChange("5")
        vm.createTopUpInvoice()
        waitUntil { vm.uiState.value.currentInvoice != null }
        server.billing.markPaid("OP-1", 500)
        vm.onOperationNumberChange("OP-1")
        vm.verifyOperation()
        waitUntil { vm.uiState.value.isSubscriptionActivatedSuccess }
        vm.resetCurrentInvoice()

        vm.createTopUpInvoice()
        waitUntil { vm.uiState.value.currentInvoice != null }
        // Paid elsewhere: only polling can tell the app.
        server.billing.markPaid("OP-2", 500)
        kotlinx.coroutines.runBlocking { AuthRepository(app).verifySubscription(vm.uiState.value.currentInvoice!!.invoiceNumber, "OP-2") }
        vm.pollSubscriptionStatusIfNeeded()
        waitUntil { vm.uiState.value.userProfile!!.balanceCents == 1000 }
    }

    @Test
    fun proxyKeyCreateShowsTheOneTimeSecretAndRevokeFreesTheProxyControls() {
        signIn("pro@example.com")
        server.setPremium("pro@example.com", true)

        vm.createProxyKey("  laptop ")
        waitUntil { vm.uiState.value.proxyOneTimeCreatedKey != null && !vm.uiState.value.isMutatingProxy }

        val created = vm.uiState.value.proxyOneTimeCreatedKey!!
        assertEquals("laptop", created.name)
        assertTrue(created.secret.isNotBlank())
        waitUntil { vm.uiState.value.proxyMe?.keys?.size == 1 }
        vm.dismissOneTimeSecretDialog()
        assertNull(vm.uiState.value.proxyOneTimeCreatedKey)

        vm.revokeProxyKey(created.id)
        waitUntil { vm.uiState.value.proxyMe?.keys?.isEmpty() == true }
        assertFalse("a finished mutation frees the proxy controls", vm.uiState.value.isMutatingProxy)
        assertNull(vm.uiState.value.proxyErrorMessage)
    }

    @Test
    fun openReasonsFromOutsideTheAppReachTheirScreens() {
        signIn()

        vm.handleExternalOpenReason("shamcash_missing")
        vm.handleExternalOpenReason("settings")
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

        assertEquals(listOf(ShamTunnelEvent.ShowSnackbar(R.string.error_session_expired), ShamTunnelEvent.NavigateToLogin), events)
        assertFalse(vm.uiState.value.isAuthenticated)
    }

    @Test
    fun aBannedDeviceIsSentToTheBannedScreen() {
        signIn("banned@example.com")
        server.setBanned("banned@example.com", true)

        vm.refreshMe()
        waitUntil { ShamTunnelEvent.NavigateToBanned in events }

        val state = vm.uiState.value
        assertTrue(state.isBanned)
        assertFalse(state.isAuthenticated)
        assertNull(state.userProfile)
        assertTrue(AuthRepository(app).isBanned())
        assertFalse(AuthRepository(app).hasStoredToken())
    }
}
