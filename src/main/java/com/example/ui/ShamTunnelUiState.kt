/*
 * Holds everything the app's screens draw from in one immutable value: session and auth progress,
 * tunnel status and traffic, wallet top-up and invoice flow, usage history, region and app
 * pickers, ban and upgrade gates, and proxy key data. As a data class it is never changed in
 * place; each change produces a new instance through copy(), and equality compares every field, so
 * two states differ whenever any single field does. The many Boolean flags each drive one spinner
 * or dialog on their own, so several may be true at once unless callers reset them.
 */
package com.example.ui

import com.example.data.AuthRepository
import com.example.data.ConnectionLogEntry
import com.example.data.DailyUsageEntry
import com.example.data.ExitLocationInfo
import com.example.data.HistoryPackItem
import com.example.data.HistoryTopUpItem
import com.example.data.ProxyCreatedKeyResult
import com.example.data.ProxyHostUsageItem
import com.example.data.ProxyMeResponse
import com.example.data.RegionOption
import com.example.data.SubscriptionInvoice
import com.example.data.TopUpInfo
import com.example.data.TunnelSettings
import com.example.data.UserProfile
import com.example.vpn.InstalledAppInfo
import com.example.vpn.VpnTrafficSnapshot
import com.example.vpn.VpnTunnelStatus

/**
 * Defaults describe a fresh, signed-out, disconnected start with empty lists, an online assumption
 * and both buy selectors at 1. The three error fields marked StringRes store resource ids rather
 * than text, so the screen resolves them in the current locale, and null leaves nothing to show.
 * nowMillis reads the clock only when an instance is built without it; copy() carries the old
 * value forward, so it stays frozen unless a caller passes a new time. availableRegions starts
 * from AuthRepository.DEFAULT_REGIONS, so the picker has entries before any region list is loaded.
 */
data class ShamTunnelUiState(
    val isOnline: Boolean = true,
    val isAuthenticated: Boolean = false,
    val isAuthenticating: Boolean = false,
    val isRefreshingProfile: Boolean = false,
    val isFetchingVpnConfig: Boolean = false,
    val isLoggingOut: Boolean = false,
    val userProfile: UserProfile? = null,
    val tunnelStatus: VpnTunnelStatus = VpnTunnelStatus.DISCONNECTED,
    val reconnectAttempt: Int = 0,
    val isConnected: Boolean = false,
    val trafficSnapshot: VpnTrafficSnapshot = VpnTrafficSnapshot(),
    val hasVpnConfigInMemory: Boolean = false,
    val isNotificationPermissionDenied: Boolean = false,
    val showShamCashNotInstalledDialog: Boolean = false,
    val selectedBuyGb: Int = 1,
    val showBuyConfirmDialog: Boolean = false,
    val isBuyingSubscription: Boolean = false,
    val buyInsufficientBalanceMissingUsd: String? = null,
    
    // Historical Usage States
    val isLoadingHistory: Boolean = false,
    val packsHistory: List<HistoryPackItem> = emptyList(),
    val topupsHistory: List<HistoryTopUpItem> = emptyList(),
    val dailyUsage: List<DailyUsageEntry> = emptyList(),
    
    // Connection log
    val connectionLogs: List<ConnectionLogEntry> = emptyList(),
    val nowMillis: Long = System.currentTimeMillis(),
    
    // Wallet & Top-Up States
    val topUpInfo: TopUpInfo? = null,
    val isLoadingTopUpInfo: Boolean = false,
    val topUpAmountInput: String = "",
    val topUpCurrency: String = "USD",
    @androidx.annotation.StringRes val topUpValidationErrorResId: Int? = null,
    val topUpValidationLimitUsd: Double? = null,
    val currentInvoice: SubscriptionInvoice? = null,
    val isCreatingInvoice: Boolean = false,
    val isVerifyingPayment: Boolean = false,
    val isSubscriptionActivatedSuccess: Boolean = false,
    @androidx.annotation.StringRes val verificationErrorResId: Int? = null,
    val operationNumber: String = "",
    val showManualDepositForm: Boolean = false,
    val isSubmittingManualDeposit: Boolean = false,
    val isManualReviewSubmitted: Boolean = false,
    @androidx.annotation.StringRes val manualDepositErrorResId: Int? = null,
    val isWalletCopied: Boolean = false,
    val tunnelSettings: TunnelSettings = TunnelSettings(),

    // Regions & governorate picker
    val availableRegions: List<RegionOption> = AuthRepository.DEFAULT_REGIONS,
    val showGovernorateBottomSheet: Boolean = false,

    // Installed Apps selection cache
    val installedLaunchableApps: List<InstalledAppInfo> = emptyList(),
    val isLoadingInstalledApps: Boolean = false,
    val showInstalledAppsPicker: Boolean = false,
    val showReconnectConfirmDialog: Boolean = false,
    val showPremiumRequiredDialog: Boolean = false,
    val exitLocationInfo: ExitLocationInfo? = null,
    val showFirstRunWelcomeDialog: Boolean = false,

    // Ban and forced-upgrade states
    val isBanned: Boolean = false,
    val isUpgradeRequired: Boolean = false,
    val updateUrl: String? = null,

    // Proxy key state
    val proxyMe: ProxyMeResponse? = null,
    val isLoadingProxyMe: Boolean = false,
    val isMutatingProxy: Boolean = false,
    val proxySelectedBuyGb: Int = 1,
    val proxyBuyInsufficientMissingUsd: String? = null,
    val proxyErrorMessage: String? = null,
    val proxyOneTimeCreatedKey: ProxyCreatedKeyResult? = null,

    // Per-host usage for a proxy key
    val proxyTopHostsKeyId: String? = null,
    val proxyTopHostsKeyName: String = "",
    val proxyTopHosts: List<ProxyHostUsageItem> = emptyList(),
    val isLoadingProxyHosts: Boolean = false,
)
