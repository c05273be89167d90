/*
 * Builds one HomeStateUiModel for the home screen from the user profile, the tunnel status, the
 * config-fetch flag, connectivity and the notification-permission flag. It also formats elapsed
 * durations as clock strings. mapToUiModel reads no shared state and uses fixed defaults when the
 * profile or its fields are null. It relies on AuthRepository for plan names and byte formatting.
 */
package com.example.ui

import com.example.R
import com.example.data.AuthRepository
import com.example.data.UserProfile
import com.example.vpn.VpnTunnelStatus
import java.util.Locale

object HomeUiStateMapper {

    fun mapToUiModel(
        userProfile: UserProfile?,
        tunnelStatus: VpnTunnelStatus,
        isFetchingVpnConfig: Boolean,
        isOnline: Boolean,
        isNotificationPermissionDenied: Boolean
    ): HomeStateUiModel {
        // A null profile counts as trial. Unknown state strings also get the trial label, but
        // stateStr keeps their raw value.
        val stateStr = userProfile?.state ?: "trial"
        val stateLabelRes = when (stateStr) {
            "trial_available" -> R.string.home_subscription_state_trial_available
            "trial" -> R.string.home_subscription_state_trial
            "active" -> R.string.home_subscription_state_active
            "grace" -> R.string.home_subscription_state_grace
            "data_exhausted" -> R.string.home_subscription_state_data_exhausted
            "expired" -> R.string.home_subscription_state_expired
            else -> R.string.home_subscription_state_trial
        }

        // A missing or blank plan name is replaced by one derived from the state.
        val planRaw = userProfile?.planName?.takeIf { it.isNotBlank() }
            ?: AuthRepository.derivePlanNameFromState(stateStr)
        val planResId = AuthRepository.mapPlanNameToStringRes(planRaw, stateStr)

        // data_exhausted also counts as expired, so it gets the renew button and the expired
        // subtitle; isExhausted singles it out.
        val isExpired = stateStr == "expired" || stateStr == "data_exhausted"
        val isExhausted = stateStr == "data_exhausted"
        val isGracePeriod = stateStr == "grace"
        val isConnected = tunnelStatus == VpnTunnelStatus.CONNECTED
        // Fetching the VPN config displays as connecting even before the tunnel reports
        // CONNECTING.
        val isConnectingDisplay = isFetchingVpnConfig || tunnelStatus == VpnTunnelStatus.CONNECTING
        val isReconnectingDisplay = tunnelStatus == VpnTunnelStatus.RECONNECTING
        // FAILED shows only if no other display wins. For example, a FAILED tunnel while the
        // config is still being fetched shows as connecting.
        val isFailedDisplay = tunnelStatus == VpnTunnelStatus.FAILED && !isConnected && !isConnectingDisplay && !isReconnectingDisplay
        val showRenewButton = isExpired && !isConnected && !isConnectingDisplay && !isReconnectingDisplay
        // When connected, the button stays enabled regardless of network. Otherwise it needs to be
        // online with no connect or reconnect in progress.
        val isConnectButtonEnabled = if (isConnected) true else (!isConnectingDisplay && !isReconnectingDisplay && isOnline)

        val balanceString = userProfile?.balanceUsd ?: "0.00"
        val hasMoneyBalanceCents = userProfile?.balanceCents ?: 0
        // With no profile, price is 4 and rate is 147, so priceSyp = 4 * 147 = 588, and a top-up
        // needs balanceCents >= 400, which the default of 0 fails.
        val currentPriceUsd = userProfile?.priceUsd ?: 4
        val currentRate = userProfile?.rate ?: 147
        val priceSyp = userProfile?.priceSyp ?: (currentPriceUsd * currentRate)
        // canBuy from the profile wins when present; the cents comparison is only the fallback.
        val hasMoneyForTopup = userProfile?.canBuy ?: (hasMoneyBalanceCents >= currentPriceUsd * 100)
        val showInsufficientBalance = !hasMoneyForTopup

        val formattedDataRemaining = AuthRepository.formatBytesArabic(userProfile?.dataRemainingBytes ?: 0L)

        // Order matters: connecting outranks reconnecting, connected and failed.
        val vpnStatusLabelRes = when {
            isConnectingDisplay -> R.string.home_status_connecting
            isReconnectingDisplay -> R.string.home_status_reconnecting
            isConnected -> R.string.home_status_connected
            isFailedDisplay -> R.string.home_status_failed
            else -> R.string.home_status_disconnected
        }

        // The subtitle follows the tunnel state first, independent of the connecting label.
        val subLabelRes = when {
            isConnected -> R.string.home_status_connected_subtitle
            isReconnectingDisplay -> R.string.home_status_reconnecting_subtitle
            isFailedDisplay -> R.string.home_status_failed_subtitle
            // Expired affects the subtitle only when the tunnel is not connected, reconnecting or
            // failed.
            isExpired -> R.string.home_status_expired_connect_subtitle
            else -> R.string.home_status_disconnected_subtitle
        }

        val topupBalanceEnabled = isOnline && hasMoneyForTopup
        val isOffline = !isOnline
        val showNotificationPrompt = isNotificationPermissionDenied && isConnected

        // Arguments are positional, so their order must match HomeStateUiModel's constructor. Some
        // values fill more than one slot.
        return HomeStateUiModel(
            stateStr,
            stateLabelRes,
            planRaw,
            planResId,
            isExpired,
            isExhausted,
            isGracePeriod,
            showRenewButton,
            showRenewButton,
            isConnectButtonEnabled,
            isOnline,
            balanceString,
            hasMoneyBalanceCents,
            hasMoneyForTopup,
            hasMoneyForTopup,
            showInsufficientBalance,
            topupBalanceEnabled,
            isOnline,
            formattedDataRemaining,
            vpnStatusLabelRes,
            subLabelRes,
            isOffline,
            isConnected,
            showNotificationPrompt,
            currentPriceUsd,
            currentRate,
            priceSyp
        )
    }

    /**
     * Negative input clamps to zero, and hours appear only when nonzero: 3,725,000 ms gives
     * 01:02:05, and 65,000 ms gives 01:05.
     */
    fun formatDurationHms(durationMillis: Long): String {
        val safeMillis = durationMillis.coerceAtLeast(0L)
        val totalSeconds = safeMillis / 1000L
        val hours = (totalSeconds / 3600L).toInt()
        val minutes = ((totalSeconds % 3600L) / 60L).toInt()
        val seconds = (totalSeconds % 60L).toInt()
        return if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
