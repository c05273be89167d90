/*
 * One-off events for the UI to act on. They cover a snackbar with a message resource plus an
 * optional retry action and format argument, a VPN consent request carrying its prepare Intent, a
 * notification-permission request, and navigation targets. The interface is sealed, so a when over
 * it can be exhaustive.
 */
package com.example.ui

import android.content.Intent

sealed interface ShamTunnelEvent {
    data class ShowSnackbar(val messageResId: Int, val retryAction: RetryAction? = null, val formatArg: String? = null) : ShamTunnelEvent
    data class RequestVpnConsent(val prepareIntent: Intent) : ShamTunnelEvent
    data object RequestNotificationPermission : ShamTunnelEvent
    data object NavigateToLogin : ShamTunnelEvent
    data object NavigateToSubscribePage : ShamTunnelEvent
    data object NavigateToSettings : ShamTunnelEvent
    data object NavigateToDeposit : ShamTunnelEvent
    data object NavigateToInvoice : ShamTunnelEvent
    data object NavigateToHome : ShamTunnelEvent
    data object NavigateToBanned : ShamTunnelEvent
    data object NavigateToUpgradeRequired : ShamTunnelEvent
    data object NavigateToSubscription : ShamTunnelEvent
    data object NavigateBackFromInvoice : ShamTunnelEvent
    data object NavigateBackFromDeposit : ShamTunnelEvent
}
