/*
 * Builds the app's Compose root: a Scaffold whose bottom bar appears only on the four main tab
 * routes, a NavHost that maps each route to its screen, and two dialogs driven by flags in the UI
 * state. Every screen reads the one uiState collected from the view model and sends user actions
 * back either as method references or through small action objects that wrap the view model.
 * Navigation uses three patterns: navigateToMainTab for tabs, a single-top push for detail
 * screens, and popBackStack for Back. One-off view model events are collected only after the
 * NavHost exists, and they go to ShamTunnelEventCollector together with the nav controller, both
 * launchers and the snackbar host. The current route also decides whether the window carries
 * FLAG_SECURE.
 */
package com.example

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.data.AuthRepository
import com.example.ui.ShamTunnelViewModel
import com.example.ui.screens.AboutScreen
import com.example.ui.screens.AccountScreen
import com.example.ui.screens.ConnectionLogScreen
import com.example.ui.screens.DepositScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.InvoiceScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.PacksAndUsageScreen
import com.example.ui.screens.ProxyApiDocsScreen
import com.example.ui.screens.ProxyApiScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SubscribeScreen
import com.example.ui.screens.SubscriptionScreen
import com.example.ui.screens.TransactionsScreen
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.vpn.VpnTunnelManager

/** The four bottom-bar tabs in bar order: route, icon, label. */
private val mainTabs = listOf(
    Triple(ShamTunnelRoutes.ROUTE_HOME, ShamTunnelAppSlots.homeTabIcon, ShamTunnelAppSlots.homeTabLabel),
    Triple(ShamTunnelRoutes.ROUTE_SUBSCRIPTION, ShamTunnelAppSlots.subscriptionTabIcon, ShamTunnelAppSlots.subscriptionTabLabel),
    Triple(ShamTunnelRoutes.ROUTE_DEPOSIT, ShamTunnelAppSlots.depositTabIcon, ShamTunnelAppSlots.depositTabLabel),
    Triple(ShamTunnelRoutes.ROUTE_ACCOUNT, ShamTunnelAppSlots.accountTabIcon, ShamTunnelAppSlots.accountTabLabel)
)

/**
 * Opens a main tab with one copy of each tab on the stack: everything above home is popped with its
 * state saved, so Back from a tab returns to home, and a tab opened again gets its state back.
 */
internal fun NavHostController.navigateToMainTab(route: String) = navigate(route) {
    // Not inclusive, so home stays at the bottom of every tab's stack. For example, with home,
    // deposit and invoice on the stack, tapping Account pops deposit and invoice (their state is
    // saved) and pushes account above home. When home is not on the stack at all, Navigation finds
    // nothing to stop at and pops nothing.
    popUpTo(ShamTunnelRoutes.ROUTE_HOME) { saveState = true }
    // Tapping the tab that is already on top reuses its entry instead of pushing a second copy.
    launchSingleTop = true
    // Has an effect only when an earlier popUpTo with saveState stored entries for this route.
    // Otherwise the tab opens fresh.
    restoreState = true
}

/**
 * The root composable. It owns the nav controller, the snackbar host and both result launchers,
 * and it must run inside an Activity for the FLAG_SECURE handling below to reach a window.
 */
@Composable
fun ShamTunnelApp(viewModel: ShamTunnelViewModel) {
    // Collection pauses while the lifecycle is below STARTED. Each new state recomposes every
    // screen lambda that reads uiState.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered, so the same controller survives recomposition. Every navigation lambda in this
    // function captures this one instance.
    val navController = rememberNavController()
    // Remembered so its message queue survives recomposition. It is passed to the event collector,
    // which is what fills it.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // The launcher is registered during composition, so it stays valid across recompositions.
    val vpnConsentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK counts as granted. A cancel or any other result code reports false.
        viewModel.onVpnConsentResult(granted = it.resultCode == Activity.RESULT_OK)
    }
    // The RequestPermission contract returns a single Boolean, which is passed through unchanged.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.onNotificationPermissionResult(granted = it)
    }
    // Chosen once from the first state: changing a NavHost's start destination later rebuilds its graph.
    val startDestination = remember {
        // The order sets precedence. A state that is both upgrade-required and banned starts on
        // the upgrade screen, and a banned but authenticated user starts on the banned screen, not
        // home.
        when {
            uiState.isUpgradeRequired -> ShamTunnelRoutes.ROUTE_UPGRADE_REQUIRED
            uiState.isBanned -> ShamTunnelRoutes.ROUTE_BANNED
            uiState.isAuthenticated -> ShamTunnelRoutes.ROUTE_HOME
            else -> ShamTunnelRoutes.ROUTE_LOGIN
        }
    }
    // Null until the back stack has an entry. It drives both the bottom bar visibility and the
    // FLAG_SECURE effect.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // A null URL opens nothing. Only ActivityNotFoundException is caught, which is thrown when no
    // installed app handles ACTION_VIEW for the URI.
    val openUrl: (String?) -> Unit = { url ->
        try {
            if (url != null) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // Builds an OnBrowserUnavailable with the view model and invokes it at once.
            OnBrowserUnavailable(viewModel)()
        }
    }
    // startActivity returns Unit, so the elvis branch runs only when getTargetAppLaunchIntent
    // returns null, and in that case the missing-app dialog action is invoked instead.
    val openShamCash = {
        VpnTunnelManager.getTargetAppLaunchIntent(context)?.let(context::startActivity)
            ?: ShowShamCashMissingDialogAction(viewModel)()
    }
    // Shared by the detail screens. Each call removes only the top entry, and its Boolean result
    // is dropped.
    val popBack: () -> Unit = { navController.popBackStack() }

    // Zero content insets mean the Scaffold pads only for its bars, not for system bars. That is
    // why BlockedScreen adds status bar padding itself.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        snackbarHost = {
            SnackbarHost(snackbarHostState, snackbar = ShamTunnelAppSlots.snackbar)
        },
        bottomBar = {
            if (mainTabs.any { it.first == route }) {
                // The bar is drawn only when the current route equals one of the four tab routes,
                // so detail screens, login and the blocked screens have no bar.
                NavigationBar {
                    // Each tab is selected when its route matches the current one. The icon and
                    // label wrappers are called directly with the current composer and 0 as their
                    // change flags.
                    mainTabs.forEach { (tabRoute, icon, label) ->
                        NavigationBarItem(
                            selected = route == tabRoute,
                            onClick = { navController.navigateToMainTab(tabRoute) },
                            icon = { icon(currentComposer, 0) },
                            label = { label(currentComposer, 0) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = startDestination, modifier = Modifier.padding(padding)) {
            // Login screen. The spinner follows isAuthenticating. A click asks the view model for
            // a PKCE login URL and opens it, and a null URL leaves the click with no effect.
            composable(ShamTunnelRoutes.ROUTE_LOGIN) {
                LoginScreen(
                    isLoading = uiState.isAuthenticating,
                    onLoginClick = { openUrl(viewModel.preparePkceLoginUrl()) }
                )
            }
            // Deposit is a tab, so it is normally pushed above home, and Back simply pops it.
            composable(ShamTunnelRoutes.ROUTE_DEPOSIT) {
                // If popBackStack finds nothing to pop, onNavigateBack falls back to opening home
                // as a tab. isDataLoaded and showPendingInvoice are derived here: true once
                // topUpInfo, or respectively currentInvoice, is non-null.
                DepositScreen(
                    isOnline = uiState.isOnline,
                    topUpInfo = uiState.topUpInfo,
                    userProfile = uiState.userProfile,
                    invoice = uiState.currentInvoice,
                    nowMillis = uiState.nowMillis,
                    isDataLoaded = uiState.topUpInfo != null,
                    amountInput = uiState.topUpAmountInput,
                    selectedCurrency = uiState.topUpCurrency,
                    amountErrorRes = uiState.topUpValidationErrorResId,
                    usdAmountValue = uiState.topUpValidationLimitUsd,
                    isCreatingInvoice = uiState.isCreatingInvoice,
                    isPolling = uiState.isVerifyingPayment,
                    showPendingInvoice = uiState.currentInvoice != null,
                    statusRes = null,
                    operationNumber = uiState.operationNumber,
                    isRefreshing = uiState.isLoadingTopUpInfo,
                    onEnterScreen = viewModel::loadTopUpInfo,
                    onPollStatus = PollSubscriptionStatusAction(viewModel),
                    onCurrencyChange = viewModel::onTopUpCurrencyChange,
                    onAmountChange = OnTopUpAmountChangeAction(viewModel),
                    onOperationNumberChange = OnOperationNumberChangeAction(viewModel),
                    onWalletCopied = OnWalletCopiedAction(viewModel),
                    onOpenShamCashClick = openShamCash,
                    onCreateInvoiceClick = CreateTopUpInvoiceAction(viewModel),
                    onResetInvoiceClick = ResetCurrentInvoiceAction(viewModel),
                    onVerifyClick = VerifyOperationAction(viewModel),
                    onNavigateBack = {
                        if (!navController.popBackStack()) navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_HOME)
                    },
                    onOpenInvoiceClick = { navController.navigate(ShamTunnelRoutes.ROUTE_INVOICE) { launchSingleTop = true } },
                    historyItems = uiState.topupsHistory,
                    showManualForm = uiState.showManualDepositForm,
                    isManualSubmitting = uiState.isSubmittingManualDeposit,
                    showAmountFields = uiState.isLoadingTopUpInfo,
                    manualErrorRes = uiState.manualDepositErrorResId,
                    onRetryClick = viewModel::loadTopUpInfo,
                    onCancelClick = CloseManualDepositFormAction(viewModel),
                    onManualSubmitClick = SubmitManualDepositAction(viewModel)
                )
            }
            // Invoice screen, pushed single-top from the deposit screen. It reads the same
            // invoice, amount, currency and operation-number fields as deposit, so edits on either
            // screen show on both.
            composable(ShamTunnelRoutes.ROUTE_INVOICE) {
                // Unlike deposit and subscribe, its reset uses
                // ResetCurrentInvoiceForInvoiceScreenAction, which calls resetCurrentInvoice on
                // the view model. Back just pops.
                InvoiceScreen(
                    isOnline = uiState.isOnline,
                    info = uiState.topUpInfo,
                    invoice = uiState.currentInvoice,
                    remainingMillis = uiState.nowMillis,
                    amountInput = uiState.topUpAmountInput,
                    selectedCurrency = uiState.topUpCurrency,
                    operationNumber = uiState.operationNumber,
                    isWalletCopied = uiState.isWalletCopied,
                    isVerifying = uiState.isVerifyingPayment,
                    verifyErrorRes = uiState.verificationErrorResId,
                    isManualDepositVisible = uiState.showManualDepositForm,
                    isManualSubmitting = uiState.isSubmittingManualDeposit,
                    isSectionVisible = uiState.isManualReviewSubmitted,
                    manualErrorRes = uiState.manualDepositErrorResId,
                    onPollStatus = PollSubscriptionStatusAction(viewModel),
                    onAmountChange = OnTopUpAmountChangeAction(viewModel),
                    onOperationNumberChange = OnOperationNumberChangeAction(viewModel),
                    onWalletCopied = OnWalletCopiedAction(viewModel),
                    onOpenShamCashClick = openShamCash,
                    onVerifyClick = VerifyOperationAction(viewModel),
                    onOpenManualDepositForm = OpenManualDepositFormAction(viewModel),
                    onCloseManualDepositForm = CloseManualDepositFormAction(viewModel),
                    onSubmitManualDeposit = SubmitManualDepositAction(viewModel),
                    onResetInvoiceClick = ResetCurrentInvoiceForInvoiceScreenAction(viewModel),
                    onNavigateBack = popBack
                )
            }
            // Transactions detail screen, pushed from the account tab. Packs and top-ups both come
            // from the shared history fields, and isLoadingHistory drives the refresh indicator.
            composable(ShamTunnelRoutes.ROUTE_TRANSACTIONS) {
                TransactionsScreen(
                    isOnline = uiState.isOnline,
                    isRefreshing = uiState.isLoadingHistory,
                    packs = uiState.packsHistory,
                    topups = uiState.topupsHistory,
                    onLoadHistory = LoadHistory(viewModel),
                    onNavigateBack = popBack
                )
            }
            // About has no state. It only pops back.
            composable(ShamTunnelRoutes.ROUTE_ABOUT) {
                AboutScreen(onNavigateBack = popBack)
            }
            // The banned route has no bottom bar and no button. Leaving it depends only on the
            // status check started below.
            composable(ShamTunnelRoutes.ROUTE_BANNED) {
                // The first check runs at once, then every 30 s; an unban sends the app to login.
                LaunchedEffect(Unit) { pollBanStatus { viewModel.checkDeviceBanStatus() } }
                // No action is passed, so the default empty slot is used and only the icon, title
                // and message show.
                BlockedScreen(ShamTunnelAppSlots.bannedIcon, R.string.banned_screen_title, R.string.banned_screen_message)
            }
            // Upgrade-required screen. The route has no bottom bar, and its only control is the
            // update button.
            composable(ShamTunnelRoutes.ROUTE_UPGRADE_REQUIRED) {
                // The trailing lambda becomes BlockedScreen's action slot, drawn under the
                // message.
                BlockedScreen(ShamTunnelAppSlots.upgradeRequiredIcon, R.string.upgrade_required_screen_title, R.string.upgrade_required_screen_message) {
                    // uiState.updateUrl is read when tapped. A null URL makes the tap do nothing
                    // because openUrl ignores null.
                    Button(onClick = { openUrl(uiState.updateUrl) }, modifier = Modifier.fillMaxWidth(), content = ShamTunnelAppSlots.upgradeRequiredButton)
                }
            }
            // Home receives the whole uiState. Subscribe is pushed as a detail screen, while
            // subscription and deposit open as tabs, so their saved stacks are restored.
            composable(ShamTunnelRoutes.ROUTE_HOME) {
                HomeScreen(
                    uiState = uiState,
                    onToggleConnection = { viewModel.toggleConnection() },
                    onSelectExitMode = OnSelectExitMode(viewModel),
                    onChangeIpClick = { viewModel.onChangeIpClicked() },
                    onOpenGovernorateSheet = viewModel::openGovernorateBottomSheet,
                    onCloseGovernorateSheet = viewModel::closeGovernorateBottomSheet,
                    onSelectExitRegion = viewModel::onSelectExitRegion,
                    onLoadRegions = viewModel::loadRegions,
                    onFetchExitNetworkInfo = viewModel::fetchExitNetworkInfo,
                    onRequestBuySubscription = viewModel::requestBuySubscription,
                    onDismissBuyConfirmDialog = viewModel::dismissBuyConfirmDialog,
                    onConfirmBuySubscription = viewModel::confirmBuySubscription,
                    onConfirmReconnectNow = ConfirmReconnectNow(viewModel),
                    onDismissReconnectDialog = DismissReconnectDialog(viewModel),
                    onPremiumSubscribeClick = ShowPremiumOnlyDialog(viewModel),
                    onDismissPremiumDialog = DismissPremiumOnlyDialog(viewModel),
                    onShamCashMissing = ShowShamCashMissingDialogAction(viewModel),
                    onSubscribeClick = { navController.navigate(ShamTunnelRoutes.ROUTE_SUBSCRIBE) { launchSingleTop = true } },
                    onOpenSubscription = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_SUBSCRIPTION) },
                    onTopUpClick = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_DEPOSIT) },
                    onLogoutClick = viewModel::logout
                )
            }
            // Account tab. Its detail screens are pushed above it, so Back returns to account.
            composable(ShamTunnelRoutes.ROUTE_ACCOUNT) {
                // Single-top push. Tapping the same entry twice does not stack duplicates.
                val push: (String) -> Unit = { navController.navigate(it) { launchSingleTop = true } }
                // The subscription link goes through navigateToMainTab, not push, so account is
                // popped with its state saved rather than left below.
                AccountScreen(
                    uiState = uiState,
                    onRefreshProfile = RefreshMe(viewModel),
                    onLoadHistory = LoadHistory(viewModel),
                    onOpenSettings = { push(ShamTunnelRoutes.ROUTE_SETTINGS) },
                    onOpenConnectionLog = { push(ShamTunnelRoutes.ROUTE_CONNECTION_LOG) },
                    onOpenTransactions = { push(ShamTunnelRoutes.ROUTE_TRANSACTIONS) },
                    onOpenPacksAndUsage = { push(ShamTunnelRoutes.ROUTE_PACKS_AND_USAGE) },
                    onOpenProxyApi = { push(ShamTunnelRoutes.ROUTE_PROXY_API) },
                    onOpenSubscription = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_SUBSCRIPTION) },
                    onOpenAbout = { push(ShamTunnelRoutes.ROUTE_ABOUT) },
                    onLogout = viewModel::logout,
                    onDeleteAccount = viewModel::deleteAccount
                )
            }
            // Packs and usage screen. It loads through LoadHistoryForPacksAndUsage, which calls
            // loadHistory on the view model, and it can be reached from both the account and
            // subscription tabs.
            composable(ShamTunnelRoutes.ROUTE_PACKS_AND_USAGE) {
                PacksAndUsageScreen(
                    uiState = uiState,
                    onLoadHistory = LoadHistoryForPacksAndUsage(viewModel),
                    onOpenSubscription = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_SUBSCRIPTION) },
                    onNavigateBack = popBack
                )
            }
            // Settings screen. isPremium is true only when a profile exists and its premium flag
            // is true, so a null profile counts as not premium.
            composable(ShamTunnelRoutes.ROUTE_SETTINGS) {
                SettingsScreen(
                    tunnelSettings = uiState.tunnelSettings,
                    isPremium = uiState.userProfile?.premium == true,
                    installedApps = uiState.installedLaunchableApps,
                    isLoadingInstalledApps = uiState.isLoadingInstalledApps,
                    showInstalledAppsPicker = uiState.showInstalledAppsPicker,
                    showReconnectConfirmDialog = uiState.showReconnectConfirmDialog,
                    onTunnelModeSelected = OnTunnelModeSelected(viewModel),
                    onBlockOtherAppsChanged = OnBlockOtherAppsChanged(viewModel),
                    onAutoReconnectChanged = OnAutoReconnectChanged(viewModel),
                    onStartOnBootChanged = OnStartOnBootChanged(viewModel),
                    onPersistentNotificationChanged = OnPersistentNotificationChanged(viewModel),
                    onOpenInstalledAppsPicker = OpenInstalledAppsPicker(viewModel),
                    onCloseInstalledAppsPicker = CloseInstalledAppsPicker(viewModel),
                    onToggleSelectedPackage = ToggleSelectedPackage(viewModel),
                    onClearSelectedPackages = ClearSelectedPackages(viewModel),
                    onConfirmReconnectNow = ConfirmReconnectNow(viewModel),
                    onDismissReconnectDialog = DismissReconnectDialog(viewModel),
                    onVpnSettingsUnavailable = OnVpnSettingsUnavailable(viewModel),
                    onActivateSubscription = ShowPremiumOnlyDialog(viewModel),
                    onRefresh = RefreshMe(viewModel),
                    onNavigateBack = popBack
                )
            }
            // Connection log screen. Refresh and clear both go through action objects built on the
            // view model.
            composable(ShamTunnelRoutes.ROUTE_CONNECTION_LOG) {
                ConnectionLogScreen(
                    logs = uiState.connectionLogs,
                    onRefresh = RefreshConnectionLogs(viewModel),
                    onClear = ClearConnectionLogs(viewModel),
                    onNavigateBack = popBack
                )
            }
            // Subscription tab. Buying from balance runs through select, request, confirm or
            // dismiss, with the dialog and spinner flags taken from uiState.
            composable(ShamTunnelRoutes.ROUTE_SUBSCRIPTION) {
                SubscriptionScreen(
                    isOnline = uiState.isOnline,
                    userProfile = uiState.userProfile,
                    selectedBuyGb = uiState.selectedBuyGb,
                    showBuyConfirmDialog = uiState.showBuyConfirmDialog,
                    isBuyingSubscription = uiState.isBuyingSubscription,
                    buyInsufficientBalanceMissingUsd = uiState.buyInsufficientBalanceMissingUsd,
                    onSelectBuyGb = viewModel::onSelectBuyGb,
                    onBuyClick = viewModel::requestBuySubscription,
                    onDismissBuyDialog = viewModel::dismissBuyConfirmDialog,
                    onConfirmBuy = viewModel::confirmBuySubscription,
                    onOpenSubscribePage = { navController.navigate(ShamTunnelRoutes.ROUTE_SUBSCRIBE) { launchSingleTop = true } },
                    onOpenDeposit = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_DEPOSIT) },
                    onDepositMissing = {
                        // The deposit opens in dollars with the amount the last purchase lacked.
                        viewModel.onTopUpCurrencyChange("USD")
                        uiState.buyInsufficientBalanceMissingUsd?.toDoubleOrNull()?.let { viewModel.onTopUpAmountChange(AuthRepository.formatUsdAmount(it)) }
                        navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_DEPOSIT)
                    },
                    onOpenPacksAndUsage = { navController.navigate(ShamTunnelRoutes.ROUTE_PACKS_AND_USAGE) { launchSingleTop = true } },
                    onOpenProxyApi = { navController.navigate(ShamTunnelRoutes.ROUTE_PROXY_API) { launchSingleTop = true } }
                )
            }
            // Subscribe screen, pushed single-top from home or the subscription tab. It combines
            // paying from balance with the invoice flow used by deposit.
            composable(ShamTunnelRoutes.ROUTE_SUBSCRIBE) {
                SubscribeScreen(
                    isOnline = uiState.isOnline,
                    userProfile = uiState.userProfile,
                    topUpInfo = uiState.topUpInfo,
                    invoice = uiState.currentInvoice,
                    nowMillis = uiState.nowMillis,
                    selectedCurrency = uiState.topUpCurrency,
                    isCreatingInvoice = uiState.isCreatingInvoice,
                    operationNumber = uiState.operationNumber,
                    isWalletCopied = uiState.isWalletCopied,
                    isVerifying = uiState.isVerifyingPayment,
                    verifyErrorRes = uiState.verificationErrorResId,
                    isSubscriptionActivatedSuccess = uiState.isSubscriptionActivatedSuccess,
                    showBuyConfirmDialog = uiState.showBuyConfirmDialog,
                    isBuyingSubscription = uiState.isBuyingSubscription,
                    onEnterScreen = viewModel::loadTopUpInfo,
                    onPollStatus = PollSubscriptionStatusAction(viewModel),
                    onPayFromBalanceClick = viewModel::requestBuySubscription,
                    onDismissBuyDialog = viewModel::dismissBuyConfirmDialog,
                    onConfirmBuy = viewModel::confirmBuySubscription,
                    onCurrencyChange = viewModel::onTopUpCurrencyChange,
                    onAmountChange = OnTopUpAmountChangeAction(viewModel),
                    onCreateInvoiceClick = CreateTopUpInvoiceAction(viewModel),
                    onOperationNumberChange = OnOperationNumberChangeAction(viewModel),
                    onWalletCopied = OnWalletCopiedAction(viewModel),
                    onOpenShamCashClick = openShamCash,
                    onVerifyClick = VerifyOperationAction(viewModel),
                    onResetInvoiceClick = ResetCurrentInvoiceAction(viewModel),
                    onOpenDeposit = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_DEPOSIT) },
                    onNavigateHome = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_HOME) },
                    onNavigateBack = popBack
                )
            }
            // Proxy API screen. Each key and data operation is a separate action object on the
            // view model, and errors and the one-time key are shown from uiState until dismissed
            // or cleared.
            composable(ShamTunnelRoutes.ROUTE_PROXY_API) {
                ProxyApiScreen(
                    isOnline = uiState.isOnline,
                    userProfile = uiState.userProfile,
                    proxyMe = uiState.proxyMe,
                    isLoading = uiState.isLoadingProxyMe,
                    isMutating = uiState.isMutatingProxy,
                    selectedBuyGb = uiState.proxySelectedBuyGb,
                    buyMissingUsd = uiState.proxyBuyInsufficientMissingUsd,
                    errorMessage = uiState.proxyErrorMessage,
                    oneTimeCreatedKey = uiState.proxyOneTimeCreatedKey,
                    topHostsKeyId = uiState.proxyTopHostsKeyId,
                    topHostsKeyName = uiState.proxyTopHostsKeyName,
                    topHosts = uiState.proxyTopHosts,
                    isLoadingTopHosts = uiState.isLoadingProxyHosts,
                    onLoadProxyMe = LoadProxyMe(viewModel),
                    onSelectBuyGb = OnSelectProxyBuyGb(viewModel),
                    onBuyData = BuyProxyData(viewModel),
                    onSplitData = SplitProxyData(viewModel),
                    onCombineData = CombineProxyData(viewModel),
                    onCreateKey = CreateProxyKey(viewModel),
                    onUpdateKey = UpdateProxyKey(viewModel),
                    onRotateKey = RotateProxyKey(viewModel),
                    onRevokeKey = RevokeProxyKey(viewModel),
                    onLoadTopHosts = LoadKeyTopHosts(viewModel),
                    onDismissTopHosts = DismissTopHostsDialog(viewModel),
                    onDismissOneTimeSecret = DismissOneTimeSecretDialog(viewModel),
                    onClearError = ClearProxyError(viewModel),
                    onOpenDocs = { navController.navigate(ShamTunnelRoutes.ROUTE_PROXY_API_DOCS) { launchSingleTop = true } },
                    onOpenDeposit = { navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_DEPOSIT) },
                    // Left first, so the subscription tab doesn't bring this premium-only screen back with its stack.
                    onOpenSubscription = { popBack(); navController.navigateToMainTab(ShamTunnelRoutes.ROUTE_SUBSCRIPTION) },
                    onNavigateBack = popBack
                )
            }
            // The docs screen only reads proxyMe and pops back.
            composable(ShamTunnelRoutes.ROUTE_PROXY_API_DOCS) {
                ProxyApiDocsScreen(proxyMe = uiState.proxyMe, onNavigateBack = popBack)
            }
        }
        // After the NavHost, so its graph is set before the first event navigates.
        LaunchedEffect(Unit) {
            // collect suspends for as long as ShamTunnelApp stays composed. The Unit key starts it
            // once, and leaving composition cancels it.
            viewModel.events.collect(
                ShamTunnelEventCollector(
                    navController, vpnConsentLauncher, viewModel, context, notificationPermissionLauncher, snackbarHostState
                )
            )
        }
        // Keyed on the route, so the check runs again on every route change, including a change to
        // null.
        LaunchedEffect(route) {
            // If the context is not an Activity, there is no window to change and the current
            // flags stay as they are.
            val window = (context as? Activity)?.window ?: return@LaunchedEffect
            // The platform's FLAG_SECURE blocks screenshots and screen recording of this window
            // for as long as a matching route is shown.
            if (route != null && MainActivity.shouldApplyFlagSecure(route)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                // Cleared on every other route and while route is null, so leaving a secure screen
                // allows capture again.
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    // Both dialogs sit outside the Scaffold, so they draw over any route. Their flags are
    // independent, so both can show at once.
    if (uiState.showFirstRunWelcomeDialog) {
        // The same dismiss action serves an outside tap or Back and the Later button.
        val dismiss = DismissFirstRunWelcomeDialogAction(viewModel)
        // An empty composable fills confirmButton, so the dialog's only button is Later.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { ShamTunnelAppSlots.welcomeDialogTitle(currentComposer, 0) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The body text is read from resources on each composition, so a locale change
                    // updates it.
                    Text(stringResource(R.string.welcome_dialog_body))
                    // The code names no address for the channel or the website.
                    Button(onClick = {}, modifier = Modifier.fillMaxWidth(), content = ShamTunnelAppSlots.welcomeWhatsAppButton)
                    OutlinedButton(onClick = {}, modifier = Modifier.fillMaxWidth(), content = ShamTunnelAppSlots.welcomeWebsiteButton)
                }
            },
            confirmButton = { ShamTunnelAppSlots.emptySlot(currentComposer, 0) },
            dismissButton = {
                TextButton(onClick = dismiss, content = ShamTunnelAppSlots.welcomeLaterButton)
            }
        )
    }
    // Raised by ShowShamCashMissingDialogAction, which openShamCash invokes when no launch intent
    // is found and which home also receives directly.
    if (uiState.showShamCashNotInstalledDialog) {
        val dismiss = DismissShamCashMissingDialogAction(viewModel)
        // Install opens the store first and then dismisses, so the dialog closes even though the
        // store opens in another activity.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { ShamTunnelAppSlots.shamCashMissingTitle(currentComposer, 0) },
            text = { ShamTunnelAppSlots.shamCashMissingBody(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = { VpnTunnelManager.openTargetAppInStore(context); dismiss() }, content = ShamTunnelAppSlots.shamCashInstallButton)
            },
            dismissButton = {
                TextButton(onClick = dismiss, content = ShamTunnelAppSlots.shamCashDismissButton)
            }
        )
    }
}

/** The banned and upgrade-required screens: icon, title, message and an optional action. */
@Composable
private fun BlockedScreen(
    icon: Function2<Composer, Int, Unit>,
    titleRes: Int,
    messageRes: Int,
    action: @Composable () -> Unit = {}
) {
    // Fills the screen and adds the status bar padding that the Scaffold's zero insets leave out.
    // spacedBy with CenterVertically centres the whole group vertically.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        // The icon wrapper is invoked directly with the current composer and 0 as its change
        // flags, like the tab icons.
        icon(currentComposer, 0)
        // Title and message use fixed theme colours instead of the surface content colour.
        Text(
            stringResource(titleRes),
            color = textPrimaryLight,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )
        Text(
            stringResource(messageRes),
            color = textSecondaryMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        // Drawn last, under the message. The default draws nothing.
        action()
    }
}
