/*
 * Turns each one-shot ShamTunnelEvent into a UI side effect: navigation on the NavHostController,
 * an activity-result launch for VPN consent or notification permission, or a snackbar. Results
 * that skip the launchers, a failed consent launch or a permission already held, are passed
 * straight back to the view model. A retry tap on a snackbar goes back through
 * retryLastFailedAction. Because emit suspends while a snackbar is up, later events from the same
 * flow wait until it is dismissed or acted on.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.example.ui.ShamTunnelEvent
import com.example.ui.ShamTunnelViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * The two launchers must already be registered with the host, and their results reach the view
 * model through their own callbacks, not through this class.
 */
internal class ShamTunnelEventCollector(
    private val navController: NavHostController,
    private val vpnConsentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val viewModel: ShamTunnelViewModel,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<ShamTunnelEvent> {
    override suspend fun emit(event: ShamTunnelEvent) {
        when (event) {
            // Popping up to the graph id inclusively empties the whole back stack, so home, login,
            // banned and upgrade-required each become the only entry and Back cannot return to the
            // screen left behind.
            ShamTunnelEvent.NavigateToHome -> navController.navigate(ShamTunnelRoutes.ROUTE_HOME) {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
            ShamTunnelEvent.NavigateToLogin -> navController.navigate(ShamTunnelRoutes.ROUTE_LOGIN) {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
            ShamTunnelEvent.NavigateToBanned -> navController.navigate(ShamTunnelRoutes.ROUTE_BANNED) {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
            ShamTunnelEvent.NavigateToUpgradeRequired -> navController.navigate(ShamTunnelRoutes.ROUTE_UPGRADE_REQUIRED) {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
            // Subscription and deposit are main tabs and go through navigateToMainTab, while the
            // subscribe page, invoice and settings are pushed on top with launchSingleTop, which
            // avoids a duplicate copy when the route is already on top.
            ShamTunnelEvent.NavigateToSubscription -> navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_SUBSCRIPTION)
            ShamTunnelEvent.NavigateToSubscribePage -> navController.navigate(ShamTunnelRoutes.ROUTE_SUBSCRIBE) {
                launchSingleTop = true
            }
            ShamTunnelEvent.NavigateToDeposit -> navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_DEPOSIT)
            ShamTunnelEvent.NavigateToInvoice -> navController.navigate(ShamTunnelRoutes.ROUTE_INVOICE) {
                launchSingleTop = true
            }
            // Pops only when the invoice is on top; if the invoice is already gone the event does
            // nothing, so a repeated event cannot pop an unrelated screen.
            ShamTunnelEvent.NavigateBackFromInvoice -> {
                if (navController.currentDestination?.route == ShamTunnelRoutes.ROUTE_INVOICE) {
                    navController.popBackStack()
                }
            }
            ShamTunnelEvent.NavigateToSettings -> navController.navigate(ShamTunnelRoutes.ROUTE_SETTINGS) {
                launchSingleTop = true
            }
            // From an invoice opened on top of deposit, this takes two pops: the first removes the
            // invoice and the second leaves deposit.
            ShamTunnelEvent.NavigateBackFromDeposit -> {
                if (navController.currentDestination?.route == ShamTunnelRoutes.ROUTE_INVOICE) {
                    navController.popBackStack()
                }
                // popBackStack returns false when there is nothing to pop, and the home tab is
                // then opened so the user is not left with no destination.
                if (!navController.popBackStack()) {
                    navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_HOME)
                }
            }
            is ShamTunnelEvent.RequestVpnConsent -> {
                // If launching the consent intent throws, denial is reported so the view model
                // still gets an answer for its request.
                try {
                    vpnConsentLauncher.launch(event.prepareIntent)
                } catch (e: Throwable) {
                    viewModel.onVpnConsentResult(granted = false)
                }
            }
            ShamTunnelEvent.RequestNotificationPermission -> {
                // POST_NOTIFICATIONS is asked for only from Android 13 (API 33), where it exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Below API 33 no branch runs, so the view model gets no result for this
                    // request.
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Already granted, so the result is reported without asking.
                        viewModel.onNotificationPermissionResult(granted = true)
                    } else {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
            is ShamTunnelEvent.ShowSnackbar -> {
                // The retry label is shown only when the event carries a retry action; otherwise
                // the snackbar has no button.
                val actionLabel = event.retryAction?.let { context.getString(R.string.snackbar_retry_action) }

                // When formatArg is present it fills the string resource's placeholder; when it is
                // null the resource is used as written.
                val result = snackbarHostState.showSnackbar(
                    message = event.formatArg?.let { context.getString(event.messageResId, it) } ?: context.getString(event.messageResId),
                    actionLabel = actionLabel,
                    duration = SnackbarDuration.Short
                )
                // Retry runs only on an explicit tap of the action; a timeout or swipe-away ends
                // with Dismissed and nothing more happens.
                if (result == SnackbarResult.ActionPerformed && event.retryAction != null) {
                    viewModel.retryLastFailedAction(event.retryAction)
                }
            }
        }
    }
}
