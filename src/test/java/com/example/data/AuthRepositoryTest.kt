/*
 * Tests AuthRepository against a StubServer started before each test, with a plain OkHttp client
 * standing in for the browser. signIn walks the PKCE flow: it builds the login URL from a stored
 * challenge, reads the redirect, checks and consumes the deep link, and exchanges the code for a
 * token. The remaining tests build on that session. They check how a lost server, a forgotten
 * session, server error codes and the version gate map to ApiResult values, and how non-premium
 * enforcement reverts settings.
 */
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A var so a test can swap in a new server; tearDown stops whichever one is current.
     */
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
    private fun signIn() {
        val loginUrl = AuthRepository.buildLoginUrl(repo.generateAndStorePkceChallenge())
        // Redirects are off so the login response's Location header, the app deep link, can be
        // read instead of followed.
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(loginUrl).build()).execute().use { it.header("Location") }
        val link = Uri.parse(location)
        assertTrue(AuthRepository.isValidDeepLinkUri(link))
        // The same link with its scheme changed to https must not pass validation.
        assertFalse("a link not the app's own", AuthRepository.isValidDeepLinkUri(link.buildUpon().scheme("https").build()))
        val (code, verifier) = repo.consumeValidDeepLink(link)!!
        assertNull("the verifier is single-use", repo.consumeValidDeepLink(link))
        assertTrue(runBlocking { repo.exchangeCodeForToken(code, verifier) } is ApiResult.Success)
    }

    @Test
    fun lostServerIsNoInternetAndForgottenSessionIsUnauthorized() {
        signIn()
        // With the server gone, getMe reports NoInternet and the token stays, since nothing said
        // the session was invalid.
        server.stop()
        assertEquals(ApiResult.NoInternet, runBlocking { repo.getMe() })
        assertTrue(repo.hasStoredToken())

        // A new StubServer has no record of the session, so the token is rejected, and the stored
        // token and cached profile are both dropped.
        server = StubServer().start()
        assertEquals(ApiResult.Unauthorized, runBlocking { repo.getMe() })
        assertFalse(repo.hasStoredToken())
        assertNull(repo.getCachedProfile())
    }

    @Test
    fun serverErrorsCarryTheirCodeLimitsAndUpgradeUrl() {
        signIn()
        // 0.5 is below the limit, and the error carries that limit as minUsd, 1.0.
        val small = runBlocking { repo.createTopUpInvoice("0.5", "USD") } as ApiResult.ServerError
        assertEquals(1.0, small.minUsd!!, 0.0)
        assertEquals(R.string.error_amount_too_small, AuthRepository.mapErrorCodeToStringRes(small.errorCode, small.httpCode))
        val proxy = runBlocking { repo.createProxyKey("laptop") } as ApiResult.ServerError
        assertEquals(R.string.error_proxy_disabled, AuthRepository.mapErrorCodeToStringRes(proxy.errorCode, proxy.httpCode))
        // The mapping works from the error code alone, from the HTTP status alone when the code is
        // null (409), and falls back to error_server for an unknown code.
        assertEquals(R.string.error_proxy_bad_split, AuthRepository.mapErrorCodeToStringRes("proxy_bad_split", 400))
        assertEquals(R.string.error_proxy_too_many_keys_default, AuthRepository.mapErrorCodeToStringRes(null, 409))
        assertEquals(R.string.error_server, AuthRepository.mapErrorCodeToStringRes("SOMETHING_NEW", 500))

        // Raising the minimum above this build makes the version check report an upgrade, after
        // which ordinary calls return a ServerError flagged isUpgradeRequired and carrying the
        // update URL.
        server.setMinVersion(repo.getAppVersionCode() + 1)
        val version = (runBlocking { repo.getAppVersion() } as ApiResult.Success).data
        assertTrue(repo.getAppVersionCode() < version.minVersionCode)
        val gated = runBlocking { repo.getMe() } as ApiResult.ServerError
        assertTrue(gated.isUpgradeRequired)
        assertEquals(StubServer.UPDATE_URL, gated.updateUrl)
    }

    @Test
    fun nonPremiumRevertsThePremiumOnlySettings() {
        repo.setBlockOtherAppsEnabled(false)
        repo.setStartOnBootEnabled(true)
        repo.setExitRegion("aleppo")
        repo.setPendingNewIp(true)

        repo.enforcePremiumSettings(false)

        // The expectation keeps the region set above while the two premium flags read false.
        val nonPremium = TunnelSettings(autoReconnectOnNetworkChange = false, persistentNotification = false, regionKey = "aleppo")
        assertEquals(nonPremium, repo.getTunnelSettings())
    }
}
