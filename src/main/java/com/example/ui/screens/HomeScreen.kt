/*
 * Draws the home tab of the tunnel app: a connection toggle with live traffic, warning cards about
 * expiry, a subscription summary, the exit location card, the exit mode and governorate controls,
 * and a region sheet with three dialogs. HomeScreen gets most of its labels and visibility and
 * enabled flags from one HomeUiStateMapper.mapToUiModel call and reads the rest directly from
 * ShamTunnelUiState. Taps only call callbacks, so nothing on screen changes until the caller's
 * state changes. The private functions below either turn state into display text
 * (exitLocationCardModel, selectedRegionName, remainingTimeText) or are stateless building blocks
 * such as cards, rows, badges, tiles and the drawn flag.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.AuthRepository
import com.example.data.ExitLocationCardUiModel
import com.example.data.ExitMode
import com.example.data.SyrianFlagSpec
import com.example.ui.HomeUiStateMapper
import com.example.ui.ShamTunnelUiState
import com.example.vpn.VpnTunnelManager
import com.example.ui.theme.bankingError
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber

/**
 * The first tab. Everything it shows comes from [uiState]: the status, cards and buttons through
 * [HomeUiStateMapper.mapToUiModel], the exit card through [ExitLocationCardUiModel], and the
 * reconnect, premium and buy dialogs and the governorate sheet through their state flags. The
 * screen holds no state of its own, and every action goes to a callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    uiState: ShamTunnelUiState,
    onToggleConnection: () -> Unit,
    onSelectExitMode: (ExitMode) -> Unit,
    onChangeIpClick: () -> Unit,
    onOpenGovernorateSheet: () -> Unit,
    onCloseGovernorateSheet: () -> Unit,
    onSelectExitRegion: (String) -> Unit,
    onLoadRegions: () -> Unit,
    onFetchExitNetworkInfo: () -> Unit,
    onRequestBuySubscription: () -> Unit,
    onDismissBuyConfirmDialog: () -> Unit,
    onConfirmBuySubscription: () -> Unit,
    onConfirmReconnectNow: () -> Unit,
    onDismissReconnectDialog: () -> Unit,
    onPremiumSubscribeClick: () -> Unit,
    onDismissPremiumDialog: () -> Unit,
    onShamCashMissing: () -> Unit,
    onSubscribeClick: () -> Unit,
    onOpenSubscription: () -> Unit,
    onTopUpClick: () -> Unit,
    onLogoutClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The mapper runs on every recomposition with five fields of the state. Every home.* label,
    // visibility flag and enabled flag read below comes from this call, so changing when a card or
    // button appears means changing the mapper, not this layout.
    val home = HomeUiStateMapper.mapToUiModel(
        userProfile = uiState.userProfile,
        tunnelStatus = uiState.tunnelStatus,
        isFetchingVpnConfig = uiState.isFetchingVpnConfig,
        isOnline = uiState.isOnline,
        isNotificationPermissionDenied = uiState.isNotificationPermissionDenied
    )
    // The context is read here during composition because the wallet button's click lambda runs
    // outside composition and cannot read LocalContext itself.
    val context = LocalContext.current

    // Runs on entry and each time the device comes back online, so the governorate names follow
    // the server's list. Going offline does nothing here.
    LaunchedEffect(uiState.isOnline) {
        // Offline leaves the current region list as it is; only a true value starts a load.
        if (uiState.isOnline) onLoadRegions()
    }
    // Entering the screen with a live tunnel refreshes the exit card at once; the view model
    // clears it itself on disconnect.
    LaunchedEffect(uiState.isConnected) {
        // A false value does nothing here, so the exit info stays in the state until something
        // else replaces it.
        if (uiState.isConnected) onFetchExitNetworkInfo()
    }

    // The spinner ring shows only for these two in-progress statuses. The check compares string
    // resource ids, so a new in-progress status text would also have to be added here.
    val isBusyConnecting = home.connectionStatusTextResId == R.string.home_status_connecting ||
        home.connectionStatusTextResId == R.string.home_status_reconnecting
    // The colour follows the status text: teal for connected, red for failed, muted for
    // disconnected, and amber for every other status, connecting and reconnecting included. The
    // same colour tints the toggle border, the icon, the spinner and the status line.
    val statusColor = when (home.connectionStatusTextResId) {
        R.string.home_status_connected -> statusConnectedTeal
        R.string.home_status_failed -> bankingError
        R.string.home_status_disconnected -> textSecondaryMuted
        else -> warningAmber
    }
    // Both renew flags are set together for an expired account that is not connecting. With
    // enough balance the tap leads to the subscribe page, otherwise to a top-up.
    val onConnectClick = when {
        // For example, connectButtonOpensTopUp true with canBuy false sends the tap to
        // onTopUpClick. The same flags with canBuy true fall through to the subscribe branch if
        // connectButtonOpensSubscribe is set, and otherwise to the toggle.
        home.connectButtonOpensTopUp && !home.canBuy -> onTopUpClick
        home.connectButtonOpensSubscribe -> onSubscribeClick
        else -> onToggleConnection
    }
    // The wallet app is opened only when it is installed and has a launcher entry; otherwise the
    // missing-app dialog is raised through the view model.
    val onOpenShamCashClick: () -> Unit = {
        val launchIntent = VpnTunnelManager.getTargetAppLaunchIntent(context)
        if (launchIntent != null && VpnTunnelManager.isTargetAppInstalled(context)) {
            context.startActivity(launchIntent)
        } else {
            onShamCashMissing()
        }
    }

    // Only the status bar inset is applied to the whole screen; this column adds no bottom inset
    // of its own.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .testTag("home_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header: the signed-in account and its logout action.
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing profile or email gives an empty string, so the label still renders with
            // nothing filled in. weight(1f) lets the logout button keep its width while the email
            // takes the rest, cut to one line.
            Text(
                text = stringResource(R.string.home_signed_in_email_label, uiState.userProfile?.email.orEmpty()),
                modifier = Modifier
                    .weight(1f)
                    .testTag("home_signed_in_email"),
                color = textSecondaryMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1
            )
            // The button is disabled while a logout is running, so repeated taps do not call the
            // callback again.
            TextButton(
                onClick = onLogoutClick,
                enabled = !uiState.isLoggingOut,
                modifier = Modifier.testTag("home_logout_button")
            ) {
                Text(stringResource(R.string.home_logout_button), color = tealAccentBright, fontWeight = FontWeight.SemiBold)
            }
        }

        // The banner animates in and out whenever the mapper's offline flag changes, instead of
        // the content below jumping.
        AnimatedVisibility(visible = home.showOfflineBanner) {
            OfflineNoticeBanner(
                message = stringResource(R.string.offline_banner_text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        // weight(1f) bounds the scrolling column to the height below the header.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AnimatedVisibility(visible = home.showNotificationDeniedHint) {
                NotificationDeniedHint()
            }

            // -- Connection card: toggle, status and live traffic --
            HomeCard(testTag = "home_connection_card") {
                // Status, subtitle, attempt count, config note, traffic block and wallet button
                // stack inside the card in this order, 10dp apart.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The toggle is a clickable circular Surface. When the mapper's enabled flag
                    // is false the tap does nothing and the icon below is drawn at half alpha. The
                    // fill reflects isConnected directly from the state, while the border takes
                    // the status colour.
                    Surface(
                        onClick = onConnectClick,
                        enabled = home.isConnectButtonEnabled,
                        modifier = Modifier
                            .size(132.dp)
                            .testTag("home_connect_toggle"),
                        shape = CircleShape,
                        color = if (uiState.isConnected) tealDarkContainer else darkSlateSurfaceVariant,
                        border = BorderStroke(3.dp, statusColor)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The 120dp indeterminate ring fits inside the 132dp circle. It comes
                            // first in the Box, so the power icon is drawn on top of it.
                            if (isBusyConnecting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(120.dp),
                                    color = statusColor,
                                    strokeWidth = 3.dp
                                )
                            }
                            // The icon carries the toggle's content description, so screen readers
                            // announce the control through it.
                            Icon(
                                imageVector = Icons.Default.PowerSettingsNew,
                                contentDescription = stringResource(R.string.cd_connect_toggle),
                                modifier = Modifier
                                    .size(56.dp)
                                    .alpha(if (home.isConnectButtonEnabled) 1f else 0.5f),
                                tint = statusColor
                            )
                        }
                    }
                    // Both the status line and the subtitle use resource ids picked by the mapper,
                    // so any id the mapper returns must exist as a string resource.
                    Text(
                        text = stringResource(home.connectionStatusTextResId),
                        modifier = Modifier.testTag("home_connection_status"),
                        color = statusColor,
                        fontFamily = cairoFontFamily,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = stringResource(home.connectionSubtitleTextResId),
                        modifier = Modifier.testTag("home_connection_subtitle"),
                        color = textSecondaryMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The attempt count is only meaningful while the view model is retrying.
                    if (home.connectionStatusTextResId == R.string.home_status_reconnecting && uiState.reconnectAttempt > 0) {
                        Text(
                            text = stringResource(R.string.home_status_reconnecting_attempt, uiState.reconnectAttempt),
                            modifier = Modifier.testTag("home_reconnect_attempt"),
                            color = warningAmber,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A config kept after the tunnel went down lets the next connect skip the fetch.
                    if (uiState.hasVpnConfigInMemory && !uiState.isConnected) {
                        Text(
                            text = stringResource(R.string.home_vpn_config_received_status),
                            modifier = Modifier.testTag("home_vpn_config_received"),
                            color = tealAccentBright,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // The traffic block is composed only while connected, and it animates out on
                    // disconnect. The snapshot is read inside it, so each new snapshot in the
                    // state redraws the tiles.
                    AnimatedVisibility(visible = uiState.isConnected) {
                        val traffic = uiState.trafficSnapshot
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            HorizontalDivider(color = darkCardBorder)
                            // weight(1f) on each tile splits the row into two equal halves
                            // whatever the length of the text.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The top row shows per-second rates through formatSpeedArabic.
                                // The row below shows session byte totals through
                                // formatBytesArabic.
                                HomeStatTile(
                                    label = stringResource(R.string.home_live_download_speed_label),
                                    value = VpnTunnelManager.formatSpeedArabic(traffic.downloadBytesPerSec),
                                    testTag = "home_live_download_speed",
                                    modifier = Modifier.weight(1f)
                                )
                                HomeStatTile(
                                    label = stringResource(R.string.home_live_upload_speed_label),
                                    value = VpnTunnelManager.formatSpeedArabic(traffic.uploadBytesPerSec),
                                    testTag = "home_live_upload_speed",
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                HomeStatTile(
                                    label = stringResource(R.string.home_session_downloaded_label),
                                    value = AuthRepository.formatBytesArabic(traffic.rxBytes),
                                    testTag = "home_session_downloaded",
                                    modifier = Modifier.weight(1f)
                                )
                                HomeStatTile(
                                    label = stringResource(R.string.home_session_uploaded_label),
                                    value = AuthRepository.formatBytesArabic(traffic.txBytes),
                                    testTag = "home_session_uploaded",
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // A one-line summary of the same snapshot sits under the four tiles.
                            Text(
                                text = VpnTunnelManager.formatLiveTrafficLineArabic(traffic),
                                modifier = Modifier.testTag("home_live_traffic_line"),
                                color = textSecondaryMuted,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    // The button appears only when the mapper asks for it. Its tap goes through
                    // onOpenShamCashClick above, which checks the wallet app before launching it.
                    if (home.showOpenShamCashButton) {
                        OutlinedButton(
                            onClick = onOpenShamCashClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 46.dp)
                                .testTag("home_open_shamcash_button"),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, tealPrimary)
                        ) {
                            // The icon has no content description because the button text already
                            // names the action.
                            Icon(Icons.Default.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(18.dp), tint = tealAccentBright)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(stringResource(R.string.home_open_shamcash_button), color = tealAccentBright, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // -- Expiry cards. An exhausted allowance also counts as expired, so its own card
            // replaces the expired one. --
            if (home.showDataExhaustedCard) {
                // This card's button calls onOpenSubscription. The expired card's button calls
                // onSubscribeClick instead, and only that one can be disabled.
                HomeWarningCard(
                    title = stringResource(R.string.home_data_exhausted_card_title),
                    body = stringResource(R.string.home_data_exhausted_card_body),
                    buttonText = stringResource(R.string.home_buy_more_data_button),
                    onButtonClick = onOpenSubscription,
                    testTag = "home_data_exhausted_card"
                )
            } else if (home.showExpiredCard) {
                // The detail line formats the plan price in both currencies from the mapper. The
                // button shares isSubscribeButtonEnabled with the outlined subscribe button
                // further down.
                HomeWarningCard(
                    title = stringResource(R.string.home_expired_card_title),
                    body = stringResource(R.string.home_expired_card_body),
                    detail = stringResource(R.string.home_expired_card_price_format, home.priceUsd, home.priceSyp),
                    buttonText = stringResource(R.string.home_expired_card_button),
                    onButtonClick = onSubscribeClick,
                    buttonEnabled = home.isSubscribeButtonEnabled,
                    testTag = "home_expired_card"
                )
            }
            // The grace card has its own if, outside the chain above, so it can appear together
            // with either of the other cards.
            if (home.showGraceWarningCard) {
                // If accessUntil cannot be formatted, the body gets the unavailable text in place
                // of a date.
                HomeWarningCard(
                    title = stringResource(R.string.home_grace_card_title),
                    body = stringResource(
                        R.string.home_grace_card_body_format,
                        AuthRepository.formatAccessUntilDate(uiState.userProfile?.accessUntil)
                            ?: stringResource(R.string.home_expiry_date_unavailable)
                    ),
                    buttonText = stringResource(R.string.home_grace_card_button),
                    onButtonClick = onOpenSubscription,
                    testTag = "home_grace_card"
                )
            }

            // -- Subscription card --
            HomeCard(testTag = "home_subscription_card") {
                // The card lists the state badge, plan with price, data left, time left, expiry
                // date and balance, followed by up to three purchase buttons.
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.home_subscription_card_title),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        // The badge turns red whenever the expired card flag is set, and uses the
                        // accent colour otherwise.
                        HomeBadge(
                            text = stringResource(home.subscriptionStateResId),
                            color = if (home.showExpiredCard) bankingError else tealAccentBright,
                            testTag = "home_subscription_state"
                        )
                    }
                    // The price badge sits between the label and the value because HomeInfoRow
                    // places its trailing slot after the weighted label.
                    HomeInfoRow(
                        label = stringResource(R.string.home_current_plan_label),
                        value = stringResource(home.planLabelResId),
                        testTag = "home_current_plan",
                        trailing = {
                            HomeBadge(text = stringResource(R.string.home_plan_price_badge, home.priceUsd), color = textSecondaryMuted, testTag = "home_plan_price_badge")
                        }
                    )
                    HorizontalDivider(color = darkCardBorder)
                    // The remaining data text arrives already formatted from the mapper.
                    HomeInfoRow(
                        label = stringResource(R.string.home_remaining_data_label),
                        value = home.remainingDataFormatted,
                        testTag = "home_remaining_data"
                    )
                    // remainingTimeText is recomputed whenever nowMillis changes in the state, and
                    // that is what makes this value tick.
                    HomeInfoRow(
                        label = stringResource(R.string.home_remaining_time_label),
                        value = remainingTimeText(uiState.userProfile?.accessUntil, uiState.nowMillis),
                        testTag = "home_remaining_time"
                    )
                    HomeInfoRow(
                        label = stringResource(R.string.home_expiry_date_label),
                        value = AuthRepository.formatAccessUntilDate(uiState.userProfile?.accessUntil)
                            ?: stringResource(R.string.home_expiry_date_unavailable),
                        testTag = "home_expiry_date"
                    )
                    HorizontalDivider(color = darkCardBorder)
                    // highlighted draws the value in the accent colour and marks the balance as
                    // the main figure of the card.
                    HomeInfoRow(
                        label = stringResource(R.string.home_balance_card_label),
                        value = stringResource(R.string.home_balance_usd_format, home.balanceUsd),
                        testTag = "home_balance",
                        highlighted = true
                    )
                    // Set after the server refused a purchase for lack of balance; cleared by the
                    // next attempt.
                    uiState.buyInsufficientBalanceMissingUsd?.let { missingUsd ->
                        Text(
                            text = stringResource(R.string.subscription_missing_usd_warning, missingUsd),
                            modifier = Modifier.testTag("home_buy_missing_amount"),
                            color = warningAmber,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                    if (home.showSubscribeWithBalanceButton) {
                        // The button is disabled during a purchase as well as when the mapper
                        // disallows buying, so a second tap cannot start another request. The tap
                        // only calls onRequestBuySubscription. The purchase itself is confirmed
                        // through onConfirmBuySubscription in the dialog at the end of this
                        // screen, shown while showBuyConfirmDialog is set.
                        Button(
                            onClick = onRequestBuySubscription,
                            enabled = home.isSubscribeWithBalanceEnabled && !uiState.isBuyingSubscription,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("home_subscribe_with_balance_button"),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                        ) {
                            // The spinner and busy label replace the text while the purchase runs.
                            if (uiState.isBuyingSubscription) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(stringResource(R.string.home_buying_subscription), fontWeight = FontWeight.Bold)
                            } else {
                                Text(stringResource(R.string.home_subscribe_with_balance_button), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // This button is checked separately from the one above, so both can appear
                    // together when the mapper sets both flags.
                    if (home.showTopUpButton) {
                        Button(
                            onClick = onTopUpClick,
                            enabled = home.isTopUpButtonEnabled,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("home_topup_balance_button"),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                        ) {
                            Text(stringResource(R.string.home_topup_balance_button), fontWeight = FontWeight.Bold)
                        }
                    }
                    // Unlike the two buttons above, this one is always present; only its enabled
                    // state varies.
                    OutlinedButton(
                        onClick = onSubscribeClick,
                        enabled = home.isSubscribeButtonEnabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 46.dp)
                            .testTag("home_subscribe_now_button"),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        Text(stringResource(R.string.home_subscribe_now_button), color = tealAccentBright, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // The exit card model is rebuilt from the state on each recomposition. pendingNewIp
            // comes from the saved tunnel settings, not from the exit info.
            ExitLocationCard(
                model = exitLocationCardModel(uiState),
                pendingNewIp = uiState.tunnelSettings.pendingNewIp,
                onChangeIpClick = onChangeIpClick
            )

            // -- Exit mode switch --
            HomeCard(testTag = "home_exit_mode_card") {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(R.string.home_connection_type_section_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each option calls back with its own mode. The selected look is read from
                        // the settings, so the highlight moves only after the caller stores the
                        // new mode.
                        ExitModeOption(
                            label = stringResource(R.string.home_exit_mode_smart_label),
                            selected = uiState.tunnelSettings.exitMode == ExitMode.SMART,
                            onClick = { onSelectExitMode(ExitMode.SMART) },
                            testTag = "home_exit_mode_smart",
                            modifier = Modifier.weight(1f)
                        )
                        ExitModeOption(
                            label = stringResource(R.string.home_exit_mode_normal_label),
                            selected = uiState.tunnelSettings.exitMode == ExitMode.NORMAL,
                            onClick = { onSelectExitMode(ExitMode.NORMAL) },
                            testTag = "home_exit_mode_normal",
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Only NORMAL gets the normal explanation; SMART and any other mode get the
                    // smart one.
                    Text(
                        text = stringResource(
                            if (uiState.tunnelSettings.exitMode == ExitMode.NORMAL) {
                                R.string.home_exit_mode_normal_explanation
                            } else {
                                R.string.home_exit_mode_smart_explanation
                            }
                        ),
                        modifier = Modifier.testTag("home_exit_mode_explanation"),
                        color = textSecondaryMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    HorizontalDivider(color = darkCardBorder)
                    // -- Governorate selector; the sheet lists the regions --
                    Text(
                        text = stringResource(R.string.home_governorate_selector_label),
                        color = textSecondaryMuted,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Tapping calls onOpenGovernorateSheet. The sheet appears only once the state
                    // sets showGovernorateBottomSheet.
                    Surface(
                        onClick = onOpenGovernorateSheet,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("home_governorate_selector"),
                        shape = RoundedCornerShape(12.dp),
                        color = darkSlateSurfaceVariant,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The row text is the selected region's name placed into a format
                            // string.
                            Text(
                                text = stringResource(R.string.home_governorate_full_row_format, selectedRegionName(uiState)),
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // The auto-mirrored arrow flips with layout direction. It has no
                            // description because the whole row is the control.
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = textSecondaryMuted)
                        }
                    }
                }
            }
        }
    }

    // The sheet and the three dialogs are composed after the main column, outside it, so they take
    // no part in its layout. Each one shows only while its flag in the state is true, and every
    // dismissal goes back through a callback.
    if (uiState.showGovernorateBottomSheet) {
        ModalBottomSheet(
            onDismissRequest = onCloseGovernorateSheet,
            containerColor = darkSlateSurface
        ) {
            // The sheet scrolls its own content and pads for the navigation bar, because the
            // screen column above does not take the bottom inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    .testTag("home_regions_sheet"),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = stringResource(R.string.home_regions_sheet_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = stringResource(R.string.home_regions_sheet_subtitle),
                    color = textSecondaryMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.size(4.dp))
                // All regions are composed at once in a scrolling column, not lazily. Keys are
                // matched ignoring case, the same way selectedRegionName matches them.
                uiState.availableRegions.forEach { region ->
                    val selected = region.key.equals(uiState.tunnelSettings.regionKey, ignoreCase = true)
                    // The background comes before clickable and padding in the chain, so the
                    // highlight and the touch area both cover the padded row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (selected) tealDarkContainer else Color.Transparent, RoundedCornerShape(12.dp))
                            .clickable { onSelectExitRegion(region.key) }
                            .padding(horizontal = 14.dp, vertical = 12.dp)
                            .testTag("home_region_${region.key}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = region.nameAr,
                            modifier = Modifier.weight(1f),
                            color = if (selected) tealAccentBright else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The check mark adds a second sign of selection beside the colour change.
                        if (selected) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = tealAccentBright, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
        }
    }

    // Both the dismiss button and a tap outside the dialog call onDismissReconnectDialog; only the
    // confirm button calls onConfirmReconnectNow.
    if (uiState.showReconnectConfirmDialog) {
        AlertDialog(
            onDismissRequest = onDismissReconnectDialog,
            title = { Text(stringResource(R.string.dialog_reconnect_title), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(R.string.dialog_reconnect_body)) },
            confirmButton = {
                TextButton(onClick = onConfirmReconnectNow, modifier = Modifier.testTag("home_reconnect_confirm_button")) {
                    Text(stringResource(R.string.dialog_reconnect_confirm_button), color = tealAccentBright, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissReconnectDialog, modifier = Modifier.testTag("home_reconnect_dismiss_button")) {
                    Text(stringResource(R.string.dialog_reconnect_dismiss_button), color = textSecondaryMuted)
                }
            },
            containerColor = darkSlateSurface
        )
    }

    // Here the dismiss button and a tap outside call the same dismiss callback, while confirm
    // calls two callbacks in order.
    if (uiState.showPremiumRequiredDialog) {
        AlertDialog(
            onDismissRequest = onDismissPremiumDialog,
            title = { Text(stringResource(R.string.dialog_premium_required_title), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(R.string.dialog_premium_required_body)) },
            confirmButton = {
                // The subscribe action only navigates, so the dialog is closed here as well.
                TextButton(
                    onClick = {
                        onPremiumSubscribeClick()
                        onDismissPremiumDialog()
                    },
                    modifier = Modifier.testTag("home_premium_subscribe_button")
                ) {
                    Text(stringResource(R.string.dialog_premium_subscribe_button), color = tealAccentBright, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissPremiumDialog, modifier = Modifier.testTag("home_premium_dismiss_button")) {
                    Text(stringResource(R.string.dialog_premium_dismiss_button), color = textSecondaryMuted)
                }
            },
            containerColor = darkSlateSurface
        )
    }

    // The body is formatted with the plan price and the current balance. Confirm is disabled while
    // a purchase runs so the buy cannot be sent twice. Confirming does not close the dialog here;
    // it stays until the state clears its flag.
    if (uiState.showBuyConfirmDialog) {
        AlertDialog(
            onDismissRequest = onDismissBuyConfirmDialog,
            title = { Text(stringResource(R.string.home_buy_confirm_dialog_title), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(R.string.home_buy_confirm_dialog_body, home.priceUsd, home.balanceUsd)) },
            confirmButton = {
                TextButton(
                    onClick = onConfirmBuySubscription,
                    enabled = !uiState.isBuyingSubscription,
                    modifier = Modifier.testTag("home_buy_confirm_button")
                ) {
                    Text(stringResource(R.string.home_buy_confirm_button), color = tealAccentBright, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissBuyConfirmDialog, modifier = Modifier.testTag("home_buy_cancel_button")) {
                    Text(stringResource(R.string.home_buy_cancel_button), color = textSecondaryMuted)
                }
            },
            containerColor = darkSlateSurface
        )
    }
}

/**
 * Builds the exit card from the server's exit info. Without info (disconnected, or not fetched
 * yet) the card is muted and shows dashes, with the exit mode taken from the local settings.
 */
@Composable
private fun exitLocationCardModel(uiState: ShamTunnelUiState): ExitLocationCardUiModel {
    // The dash is looked up once and reused for every missing field.
    val dash = stringResource(R.string.home_exit_dash)
    // With no exit info the function returns early with a fully muted, all-dash model whose IP
    // cannot be selected.
    val info = uiState.exitLocationInfo ?: return ExitLocationCardUiModel(
        isMuted = true,
        countryDisplay = dash,
        governorateDisplay = dash,
        ipDisplay = dash,
        connectionTypeDisplay = dash,
        isIpSelectable = false,
        exitMode = uiState.tunnelSettings.exitMode
    )
    // fromValue turns the server's raw mode into an ExitMode. The label below shows normal only
    // for NORMAL and smart for every other result.
    val mode = ExitMode.fromValue(info.exitMode)
    // The measured (geo) region is shown only when it differs from the region the server chose.
    val geoMismatch = info.geoRegionAr.takeIf { it.isNotBlank() && it != info.regionAr }
    // isMuted follows the live connection, not whether info exists, so info left over after a
    // disconnect is shown faded. Each blank field falls back to the dash. For example, regionAr
    // "A" with geoRegionAr "B" adds the approximate-region line, while a geo value equal to "A" or
    // blank adds none.
    return ExitLocationCardUiModel(
        isMuted = !uiState.isConnected,
        countryDisplay = info.countryName.ifBlank { dash },
        governorateDisplay = info.regionAr.ifBlank { dash },
        ipDisplay = info.ip.ifBlank { dash },
        connectionTypeDisplay = stringResource(
            if (mode == ExitMode.NORMAL) R.string.home_exit_mode_normal_label else R.string.home_exit_mode_smart_label
        ),
        geoRegionMismatchDisplay = geoMismatch?.let { stringResource(R.string.home_exit_geo_region_approx_format, it) },
        isIpSelectable = info.ip.isNotBlank(),
        exitMode = mode
    )
}

/** The chosen governorate's Arabic name; "random" gets its own default label. */
@Composable
private fun selectedRegionName(uiState: ShamTunnelUiState): String {
    // A key missing from the loaded list shows as the raw key itself. For example, with no regions
    // loaded and key "x", the row shows x.
    val key = uiState.tunnelSettings.regionKey
    if (key.equals("random", ignoreCase = true)) return stringResource(R.string.home_governorate_random_default)
    return uiState.availableRegions.firstOrNull { it.key.equals(key, ignoreCase = true) }?.nameAr ?: key
}

/**
 * Time left until accessUntil, ticking with nowMillis. A day or more shows the day count before
 * the clock; an unreadable or missing date shows the unavailable text.
 */
@Composable
private fun remainingTimeText(accessUntil: String?, nowMillis: Long): String {
    // A null or unparsable accessUntil returns the unavailable text straight away.
    val untilMillis = AuthRepository.parseIsoTimestampMillis(accessUntil)
        ?: return stringResource(R.string.home_remaining_time_unavailable)
    val remaining = untilMillis - nowMillis
    // Zero or negative time left counts as expired.
    if (remaining <= 0L) return stringResource(R.string.home_remaining_time_expired)
    // Integer division gives the whole days, and the remainder gives the clock part. For example,
    // 90,061,000 ms is 1 day, and the remaining 3,661,000 ms goes to formatDurationHms.
    val days = remaining / DAY_MILLIS
    return if (days > 0L) {
        // days.toInt() narrows the Long to an Int for the format argument.
        stringResource(R.string.home_remaining_time_days_hms, days.toInt(), HomeUiStateMapper.formatDurationHms(remaining % DAY_MILLIS))
    } else {
        stringResource(R.string.home_remaining_time_hms, HomeUiStateMapper.formatDurationHms(remaining))
    }
}

/**
 * 24 × 60 × 60 × 1000, the milliseconds in one day.
 */
private const val DAY_MILLIS = 86_400_000L

/**
 * Lays out the exit card from a prepared model. The flag and title come first, then the location
 * rows, faded when muted, and last the change-IP button with its queued badge.
 */
@Composable
private fun ExitLocationCard(
    model: ExitLocationCardUiModel,
    pendingNewIp: Boolean,
    onChangeIpClick: () -> Unit
) {
    HomeCard(testTag = "home_exit_location_card") {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The flag has a fixed 36 by 24dp size, so the Canvas always draws into that 3:2
                // area.
                SyrianFlag(modifier = Modifier.size(width = 36.dp, height = 24.dp))
                Text(
                    text = stringResource(R.string.home_exit_location_card_title),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
            // A muted card (no live exit) keeps its layout but fades its values.
            Column(
                modifier = Modifier.alpha(if (model.isMuted) 0.55f else 1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // These calls pass their arguments by position: label, value, then test tag.
                HomeInfoRow(stringResource(R.string.home_exit_country_label), model.countryDisplay, "home_exit_country")
                HomeInfoRow(stringResource(R.string.home_exit_governorate_label), model.governorateDisplay, "home_exit_governorate")
                model.geoRegionDifferenceDisplay?.let {
                    Text(
                        text = it,
                        modifier = Modifier.testTag("home_exit_geo_region"),
                        color = textSecondaryMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Only a real address can be selected for copying; the dash cannot.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(R.string.home_exit_ip_label), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // The IP text is built once as a lambda, so the same Text can be placed either
                    // inside SelectionContainer or on its own.
                    val ipText: @Composable () -> Unit = {
                        Text(
                            text = model.ipDisplay,
                            modifier = Modifier.testTag("home_exit_ip"),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    if (model.isIpSelectable) SelectionContainer { ipText() } else ipText()
                }
                HomeInfoRow(stringResource(R.string.home_exit_connection_type_label), model.connectionTypeDisplay, "home_exit_connection_type")
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is never disabled here, even when the card is muted. Whether a
                // request runs at once or waits is left to the callback and the state.
                OutlinedButton(
                    onClick = onChangeIpClick,
                    modifier = Modifier.testTag("home_change_ip_button"),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, tealPrimary)
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp), tint = tealAccentBright)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(stringResource(R.string.home_change_ip_button), color = tealAccentBright)
                }
                // A new IP asked for without a live tunnel waits for the next connect.
                if (pendingNewIp) {
                    HomeBadge(text = stringResource(R.string.home_change_ip_queued_badge), color = warningAmber, testTag = "home_change_ip_queued_badge")
                }
            }
        }
    }
}

/**
 * The flag drawn from [SyrianFlagSpec]: three equal stripes and three red five-pointed stars on
 * the middle one.
 */
@Composable
private fun SyrianFlag(modifier: Modifier = Modifier) {
    val description = stringResource(R.string.cd_syrian_flag)
    // The semantics description gives screen readers a name for the drawing, which a Canvas does
    // not have on its own.
    Canvas(modifier = modifier.semantics { contentDescription = description }.testTag("home_syrian_flag")) {
        // Each stripe starts at index × stripeHeight, top to bottom. If the fraction were one
        // third, a 24-unit height would put the stripes at 0, 8 and 16.
        val stripeHeight = size.height * SyrianFlagSpec.stripeHeightFraction()
        listOf(
            SyrianFlagSpec.TOP_STRIPE_GREEN_HEX,
            SyrianFlagSpec.MIDDLE_STRIPE_WHITE_HEX,
            SyrianFlagSpec.BOTTOM_STRIPE_BLACK_HEX
        ).forEachIndexed { index, hex ->
            drawRect(Color(hex), topLeft = Offset(0f, index * stripeHeight), size = Size(size.width, stripeHeight))
        }
        // One star is drawn per x fraction in the spec, all at the same vertical fraction. The
        // outer radius of 0.42 stripe heights keeps each star's full span below one stripe height.
        SyrianFlagSpec.STAR_CENTER_X_FRACTIONS.forEach { xFraction ->
            val vertices = SyrianFlagSpec.computeFivePointedStarVertices(
                centerX = size.width * xFraction,
                centerY = size.height * SyrianFlagSpec.STAR_CENTER_Y_FRACTION,
                outerRadius = stripeHeight * 0.42f
            )
            // The path starts at the first vertex, runs straight lines through the rest in order
            // and closes back to the start, so the vertex order from the spec decides the star's
            // outline.
            val star = Path().apply {
                moveTo(vertices.first().first, vertices.first().second)
                vertices.drop(1).forEach { (x, y) -> lineTo(x, y) }
                close()
            }
            drawPath(star, Color(SyrianFlagSpec.STAR_RED_HEX))
        }
    }
}

@Composable
private fun ExitModeOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier
) {
    // Passing selected makes this Surface a selectable control, so accessibility reports the
    // selected state along with the colours that show it.
    Surface(
        onClick = onClick,
        selected = selected,
        modifier = modifier
            .heightIn(min = 46.dp)
            .testTag(testTag),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) tealDarkContainer else darkSlateSurfaceVariant,
        border = BorderStroke(1.dp, if (selected) tealPrimary else darkCardBorder)
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(10.dp)) {
            Text(
                text = label,
                color = if (selected) tealAccentBright else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * The shared card frame: full width, rounded and bordered, with 16dp padding around the content.
 * The test tag goes on the card itself.
 */
@Composable
private fun HomeCard(testTag: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
        border = BorderStroke(1.dp, darkCardBorder)
    ) {
        Box(modifier = Modifier.padding(16.dp)) { content() }
    }
}

/** A warning card with a title, body, optional detail line and one action. */
@Composable
private fun HomeWarningCard(
    title: String,
    body: String,
    buttonText: String,
    onButtonClick: () -> Unit,
    testTag: String,
    detail: String? = null,
    buttonEnabled: Boolean = true
) {
    // The border is amber at 60% alpha, which sets warning cards apart from the plain HomeCard
    // frame.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
        border = BorderStroke(1.dp, warningAmber.copy(alpha = 0.6f))
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.WarningAmber, contentDescription = null, tint = warningAmber, modifier = Modifier.size(20.dp))
                Text(title, color = textPrimaryLight, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            }
            Text(body, color = textSecondaryMuted, style = MaterialTheme.typography.bodyMedium)
            // The detail line appears only when a detail string is passed; only the expired card
            // passes one.
            detail?.let { Text(it, color = warningAmber, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)) }
            // The button's tag is built from the card's tag, for example home_grace_card_button.
            Button(
                onClick = onButtonClick,
                enabled = buttonEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .testTag("${testTag}_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
            ) {
                Text(buttonText, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Shown while connected when notifications were refused, so the live status cannot appear. */
@Composable
private fun NotificationDeniedHint() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("home_notification_denied_hint"),
        shape = RoundedCornerShape(12.dp),
        color = warningAmber.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, warningAmber.copy(alpha = 0.5f))
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.NotificationsOff, contentDescription = null, tint = warningAmber, modifier = Modifier.size(18.dp))
            Text(
                text = stringResource(R.string.hint_notification_permission_denied),
                color = textPrimaryLight,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}

/** Label and value on one line; the test tag sits on the value. */
@Composable
private fun HomeInfoRow(
    label: String,
    value: String,
    testTag: String,
    highlighted: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    // The label takes the free width through weight, so the trailing slot and the value keep their
    // natural size at the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // A null trailing slot adds nothing between the label and the value.
        trailing?.invoke()
        Text(
            text = value,
            modifier = Modifier.testTag(testTag),
            color = if (highlighted) tealAccentBright else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * A small filled tile with a label above a bold value. The test tag goes on the value text, and
 * the size comes from the modifier the caller passes.
 */
@Composable
private fun HomeStatTile(label: String, value: String, testTag: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = darkSlateSurfaceVariant
    ) {
        Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = textSecondaryMuted, style = MaterialTheme.typography.labelSmall)
            Text(
                text = value,
                modifier = Modifier.testTag(testTag),
                color = textPrimaryLight,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}

@Composable
private fun HomeBadge(text: String, color: Color, testTag: String) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, giving a pill. The fill and border
    // are faint versions of the text colour, at 14% and 50% alpha.
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f))
    ) {
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag(testTag),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}
