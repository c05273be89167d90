package com.example.vpn

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.ApiResult
import com.example.data.AuthRepository
import com.example.stub.StubServer
import java.net.BindException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Runs each test against a fresh stub backend, with the tunnel singletons back at rest. */
abstract class StubBackendTest {
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StubServer

    @Before
    fun startBackend() {
        // The port is fixed (BuildConfig.BASE_URL): wait while another test run holds it.
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                server = StubServer().start()
                break
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
        resetTunnel()
    }

    @After
    fun stopBackend() {
        await("the connect attempt to end") { (connectJobField.get(ConnectionController) as Job?)?.isActive != true }
        resetTunnel()
        server.stop()
    }

    private fun resetTunnel() {
        VpnTunnelManager.onStatusBroadcastCallback = null
        VpnTunnelManager.onExternalDisconnectCallback = null
        VpnTunnelManager.onUnexpectedTunnelDropCallback = null
        VpnTunnelManager.setStatus(VpnTunnelStatus.DISCONNECTED)
        VpnTunnelManager.goBackend = null
        VpnTunnelManager.appContextRef = null
        ConnectionController.updateSharedConfigCache(null, null)
    }

    /** Signs in through the stub's browser login as a new user does; [premium] also buys the plan. */
    protected fun signIn(premium: Boolean): AuthRepository {
        val repo = AuthRepository(context)
        val login = URL(AuthRepository.buildLoginUrl(repo.generateAndStorePkceChallenge())).openConnection() as HttpURLConnection
        login.instanceFollowRedirects = false
        val (code, verifier) = repo.consumeValidDeepLink(Uri.parse(login.getHeaderField("Location")))!!
        runBlocking {
            assertTrue(repo.exchangeCodeForToken(code, verifier) is ApiResult.Success)
            if (premium) {
                server.creditBalance(server.signIn.signInEmail, 4.0)
                assertTrue(repo.buySubscription() is ApiResult.Success)
            }
        }
        return repo
    }

    /** Every status the tunnel passes through from now on, in order. */
    protected fun recordStatuses(): List<VpnTunnelStatus> {
        ConnectionController.ensureInitialized(context)
        val seen = CopyOnWriteArrayList<VpnTunnelStatus>()
        val installed = VpnTunnelManager.onStatusBroadcastCallback
        VpnTunnelManager.onStatusBroadcastCallback = { ctx, status ->
            seen += status
            installed?.invoke(ctx, status)
        }
        return seen
    }

    protected fun awaitStatus(status: VpnTunnelStatus) = await("$status") { VpnTunnelManager.tunnelStatus.value == status }

    /** The open reason of the next MainActivity start, once it happens. */
    protected fun awaitOpenReason(): String? {
        await("a MainActivity start") { shadowOf(context).peekNextStartedActivity() != null }
        return shadowOf(context).nextStartedActivity.getStringExtra(ConnectionController.EXTRA_OPEN_REASON)
    }

    /** Runs the main looper until [condition] holds; the connect flow itself runs on IO threads. */
    protected fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        val connectJobField = ConnectionController::class.java.getDeclaredField("connectJob").apply { isAccessible = true }
    }
}
