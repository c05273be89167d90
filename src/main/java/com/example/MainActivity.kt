/*
 * Entry activity: it initializes the connection controller and syncs the foreground service with
 * saved settings before any intent is handled, then hosts the Compose UI backed by one shared view
 * model. Both the launching intent and later intents pass through the same router, which removes
 * whatever it acted on so the same intent is not handled twice.
 */
package com.example

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.data.AuthRepository
import com.example.ui.ShamTunnelViewModel
import com.example.ui.theme.ShamTunnelTheme
import com.example.vpn.ConnectionController
import com.example.vpn.ShamTunnelForegroundService

class MainActivity : ComponentActivity() {
    private val shamTunnelViewModel: ShamTunnelViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConnectionController.ensureInitialized(applicationContext)
        ShamTunnelForegroundService.syncWithSettings(applicationContext)
        handleIncomingIntent(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContent {
            ShamTunnelTheme {
                ShamTunnelApp(viewModel = shamTunnelViewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the clearing done by the router apply to the newest
        // intent rather than the old one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * At most one branch runs per intent, in this order: a data URI, then a shortcut action, then
     * the open-reason extra.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        val safeIntent = intent ?: return
        val uri = safeIntent.data
        if (uri != null) {
            // The URI is cleared even when validation fails, so a rejected link is dropped rather
            // than retried.
            safeIntent.data = null
            if (AuthRepository.isValidDeepLinkUri(uri)) {
                shamTunnelViewModel.handleAuthDeepLinkUri(uri)
            }
            return
        }
        when (safeIntent.action) {
            ACTION_SHORTCUT_CONNECT -> {
                safeIntent.action = null
                ConnectionController.connect(applicationContext)
                return
            }
            ACTION_SHORTCUT_DISCONNECT -> {
                safeIntent.action = null
                ConnectionController.disconnect(applicationContext)
                return
            }
        }
        val reason = safeIntent.getStringExtra(ConnectionController.EXTRA_OPEN_REASON).orEmpty()
        // A missing or whitespace-only reason is ignored and left on the intent.
        if (reason.isNotBlank()) {
            safeIntent.removeExtra(ConnectionController.EXTRA_OPEN_REASON)
            shamTunnelViewModel.handleExternalOpenReason(reason)
        }
    }

    companion object {
        const val ACTION_SHORTCUT_CONNECT = "com.example.action.SHORTCUT_CONNECT"
        const val ACTION_SHORTCUT_DISCONNECT = "com.example.action.SHORTCUT_DISCONNECT"

        /**
         * Returns false for every route.
         */
        fun shouldApplyFlagSecure(route: String): Boolean = false
    }
}
