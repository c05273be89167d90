package com.example.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.stub.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var server = StubServer()
    private lateinit var repo: AuthRepository

    @Before
    fun setUp() {
        server.start()
        repo = AuthRepository(context)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The way a new user signs in: browser on the login URL, its redirect to the deep link, token exchange. */
    private fun signIn(email: String = "new.user@example.com"): UserProfile {
        server.signIn.signInEmail = email
        val loginUrl = AuthRepository.buildLoginUrl(repo.generateAndStorePkceChallenge())
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(loginUrl).build()).execute().use { it.header("Location") }
        val link = Uri.parse(location)
        assertTrue(AuthRepository.isValidDeepLinkUri(link))
        val (code, verifier) = repo.consumeValidDeepLink(link)!!
        assertNull("the verifier is single-use", repo.consumeValidDeepLink(link))
        return (runBlocking { repo.exchangeCodeForToken(code, verifier) } as ApiResult.Success).data
    }

    @Test
    fun signInCachesProfileAndStoresTokenEncrypted() {
        val profile = signIn()

        assertEquals("new.user@example.com", profile.email)
        assertFalse(profile.premium)
        assertEquals(profile, repo.getCachedProfile())
        assertTrue(repo.hasStoredToken())
        val stored = context.getSharedPreferences("sham_tunnel_prefs", Context.MODE_PRIVATE).getString("session_token_enc", null)!!
        val token = SecureTokenCipher.decrypt(stored)
        assertNotNull(token)
        assertFalse(stored.contains(token!!))
        assertFalse(AuthRepository.isValidDeepLinkUri(Uri.parse("https://auth/callback?code=abcdefghijklmnop")))
    }

    @Test
    fun getMeRefreshesTheCachedProfile() {
        signIn()
        server.creditBalance("new.user@example.com", 2.5)

        val me = (runBlocking { repo.getMe() } as ApiResult.Success).data

        assertEquals(250, me.balanceCents)
        assertEquals(me, repo.getCachedProfile())
    }

    @Test
    fun expiredAccountGetsNeedsSubscriptionWithItsProfile() {
        signIn()
        val config = runBlocking { repo.getVpnConfig(TunnelMode.SHAM_ONLY) }
        assertTrue((config as ApiResult.Success).data.config.startsWith("[Interface]"))
        val open = runBlocking { repo.getVpnConfig(TunnelMode.ALL_APPS) }
        assertTrue((open as ApiResult.ServerError).isProRequired)

        server.setExpired("new.user@example.com")
        val result = runBlocking { repo.getVpnConfig(TunnelMode.SHAM_ONLY) }

        assertEquals("expired", (result as ApiResult.NeedsSubscription).details?.state)
        assertEquals("expired", repo.getCachedProfile()?.state)
    }

    @Test
    fun invoiceStaysUnpaidUntilTheWalletHasThePayment() {
        signIn()
        val short = runBlocking { repo.buySubscription() } as ApiResult.NeedsSubscription
        assertEquals(R.string.error_insufficient_balance, AuthRepository.mapErrorCodeToStringRes(short.errorCode, 402))
        val invoice = (runBlocking { repo.createTopUpInvoice("5", "USD") } as ApiResult.Success).data

        val unpaid = runBlocking { repo.verifySubscription(invoice.invoiceNumber, "OP-1001") }
        assertFalse((unpaid as ApiResult.Success).data.invoice.activated)

        server.billing.markPaid("OP-1001", 500)
        val paid = (runBlocking { repo.verifySubscription(invoice.invoiceNumber, "OP-1001") } as ApiResult.Success).data
        assertTrue(paid.invoice.activated)
        assertEquals(500, paid.me?.balanceCents)
        val premium = (runBlocking { repo.buySubscription() } as ApiResult.Success).data
        assertTrue(premium.premium)
        assertEquals(TunnelMode.ALL_APPS, repo.getEffectiveTunnelMode())
    }

    @Test
    fun lostServerIsNoInternetAndForgottenSessionIsUnauthorized() {
        signIn()
        server.stop()
        assertEquals(ApiResult.NoInternet, runBlocking { repo.getMe() })
        assertTrue(repo.hasStoredToken())

        server = StubServer().start()
        assertEquals(ApiResult.Unauthorized, runBlocking { repo.getMe() })
        assertFalse(repo.hasStoredToken())
        assertNull(repo.getCachedProfile())
    }

    @Test
    fun serverErrorsCarryTheirCodeLimitsAndUpgradeUrl() {
        signIn()
        val small = runBlocking { repo.createTopUpInvoice("0.5", "USD") } as ApiResult.ServerError
        assertEquals(1.0, small.minUsd!!, 0.0)
        assertEquals(R.string.error_amount_too_small, AuthRepository.mapErrorCodeToStringRes(small.errorCode, small.httpCode))
        val proxy = runBlocking { repo.createProxyKey("laptop") } as ApiResult.ServerError
        assertEquals(R.string.error_proxy_disabled, AuthRepository.mapErrorCodeToStringRes(proxy.errorCode, proxy.httpCode))
        assertEquals(R.string.error_proxy_bad_split, AuthRepository.mapErrorCodeToStringRes("proxy_bad_split", 400))
        assertEquals(R.string.error_proxy_too_many_keys_default, AuthRepository.mapErrorCodeToStringRes(null, 409))
        assertEquals(R.string.error_server, AuthRepository.mapErrorCodeToStringRes("SOMETHING_NEW", 500))

        server.setMinVersion(repo.getAppVersionCode() + 1)
        val version = (runBlocking { repo.getAppVersion() } as ApiResult.Success).data
        assertTrue(repo.getAppVersionCode() < version.minVersionCode)
        val gated = runBlocking { repo.getMe() } as ApiResult.ServerError
        assertTrue(gated.isUpgradeRequired)
        assertEquals(StubServer.UPDATE_URL, gated.updateUrl)
    }

    @Test
    fun settingsRoundTripAndNonPremiumRevertsPremiumOnes() {
        assertEquals(TunnelSettings(), repo.getTunnelSettings())
        repo.setTunnelMode(TunnelMode.SELECTED_APPS)
        repo.selectedPackages = setOf("com.example.bank")
        repo.setBlockOtherAppsEnabled(false)
        repo.setStartOnBootEnabled(true)
        repo.setExitMode(ExitMode.NORMAL)
        repo.setExitRegion("aleppo")
        repo.setPendingNewIp(true)
        val expected = TunnelSettings(
            tunnelMode = TunnelMode.SELECTED_APPS,
            selectedPackages = setOf("com.example.bank"),
            blockOtherAppsInShamOnly = false,
            startOnBoot = true,
            exitMode = ExitMode.NORMAL,
            regionKey = "aleppo",
            pendingNewIp = true
        )
        assertEquals(expected, AuthRepository(context).getTunnelSettings())
        assertEquals(TunnelMode.SHAM_ONLY, repo.getEffectiveTunnelMode(null))
        assertEquals(TunnelMode.SELECTED_APPS, repo.getEffectiveTunnelMode(true))

        repo.enforcePremiumSettings(false)

        assertEquals(
            expected.copy(blockOtherAppsInShamOnly = true, autoReconnectOnNetworkChange = false, startOnBoot = false,
                persistentNotification = false, pendingNewIp = false),
            repo.getTunnelSettings()
        )
        repo.recordConnectionEvent("connected", "handshake_ok")
        repo.recordConnectionEvent("disconnected", "logout")
        assertEquals(listOf("disconnected", "connected"), repo.getConnectionLogs().map { it.event })
    }
}
