/*
 * Renders the account tab from one state snapshot and hands every user action back through
 * callbacks, so the screen itself does no loading, navigation or account changes. AccountScreen
 * reads the profile, the pack history and the busy flags from that state. It lays them out in
 * cards built by AccountCard and AccountValueRow, and wires menu entries built by AccountMenuRow
 * to the callbacks. The only state it owns is two saved dialog flags, which are set by
 * premium-gated taps and the delete button and cleared by the dialogs before they forward to a
 * callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.AuthRepository
import com.example.ui.ShamTunnelUiState
import com.example.ui.theme.bankingError
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber

/**
 * The proxy API entry opens its screen for a premium profile and sends everyone else to the
 * subscription tab; a profile not loaded yet counts as not premium.
 */
internal fun proxyApiClickAction(isPremium: Boolean): ProxyApiClickAction =
    if (isPremium) ProxyApiClickAction.OPEN_PROXY_API_SCREEN else ProxyApiClickAction.NAVIGATE_TO_SUBSCRIPTION_TAB

/**
 * The account tab: profile, plan, balance, expiry and data figures from [uiState], the menu of the
 * account's screens, logout and account deletion. History loads on entry for the purchased-data
 * total; the top bar's refresh reloads the profile. Packs & usage needs premium: a non-premium user
 * gets the subscribe-first dialog, whose button leads to the subscription tab. Deleting asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    uiState: ShamTunnelUiState,
    onRefreshProfile: () -> Unit,
    onLoadHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenConnectionLog: () -> Unit,
    onOpenTransactions: () -> Unit,
    onOpenPacksAndUsage: () -> Unit,
    onOpenProxyApi: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenAbout: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null profile means not loaded yet. Every read below falls back to a placeholder or zero,
    // so the screen still renders before the first profile arrives.
    val profile = uiState.userProfile
    // Only an explicit true counts. Null, either from a missing profile or a missing flag, is
    // treated as non-premium, which routes the gated menu entries to the subscription paths.
    val isPremium = profile?.premium == true
    // rememberSaveable keeps an open dialog open across configuration changes and state
    // restoration. A plain remember would silently close it on rotation.
    var showSubscribeFirstDialog by rememberSaveable { mutableStateOf(false) }
    var showDeleteDialog by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so the effect runs once each time the screen enters composition, for example
    // each time the tab is shown again. It does not rerun on recomposition. It fires regardless of
    // the online flag, leaving the outcome to the callback.
    LaunchedEffect(Unit) {
        onLoadHistory()
    }

    // A bottom tab: only the status bar inset is applied here, the bottom bar takes the rest.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Window insets are zeroed here because the enclosing Column already applied the status
        // bar padding; keeping the default insets would add that gap a second time.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.account_screen_title),
                    color = textPrimaryLight,
                    fontWeight = FontWeight.Bold,
                    fontFamily = cairoFontFamily
                )
            },
            actions = {
                IconButton(
                    onClick = onRefreshProfile,
                    modifier = Modifier.testTag("account_refresh_button"),
                    enabled = uiState.isOnline && !uiState.isRefreshingProfile
                ) {
                    // The spinner only shows while the button is disabled, because enabled also
                    // requires not refreshing. Repeated taps therefore cannot queue several
                    // profile reloads.
                    if (uiState.isRefreshingProfile) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = tealAccentBright,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The icon shows when idle; the button may still be disabled if the device
                        // is offline.
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = stringResource(R.string.cd_refresh_profile),
                            tint = tealAccentBright
                        )
                    }
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
        )

        // weight(1f) gives this column the height left under the top bar. verticalScroll needs
        // that bounded height. widthIn caps the content at 560dp on wide screens, and the parent's
        // CenterHorizontally centres the capped column. clipToBounds stops scrolled content from
        // drawing over the top bar. Because padding comes after verticalScroll, it is inside the
        // scrolled content, so the 24dp bottom gap scrolls with the last item.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Profile ──────────────────────────────────────────────
            AccountCard(tag = "account_profile_card") {
                // Avatar circle on the start side and the name and email stacked beside it.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clip before background, so the fill takes the circle shape rather than a
                    // square.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(tealDarkContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar is a generic icon, not a picture of the user.
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = stringResource(R.string.cd_profile_avatar),
                            tint = tealAccentBright,
                            modifier = Modifier.size(30.dp)
                        )
                    }
                    // The padding is on the start side, so in a right-to-left layout the gap falls
                    // between the avatar and the text either way.
                    Column(
                        modifier = Modifier.padding(start = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // A null, empty or whitespace-only name falls back to the default display
                        // name. For example, a name of "  " shows the default text.
                        Text(
                            text = profile?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.account_default_name),
                            modifier = Modifier.testTag("account_name"),
                            color = textPrimaryLight,
                            fontFamily = cairoFontFamily,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        // A missing email renders as an empty string rather than the text "null".
                        Text(
                            text = profile?.email.orEmpty(),
                            modifier = Modifier.testTag("account_email"),
                            color = textSecondaryMuted,
                            fontFamily = cairoFontFamily,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // ── Plan, balance, expiry ────────────────────────────────
            AccountCard(tag = "account_plan_card") {
                // The plan label depends on both the plan name and the profile state, each mapped
                // to a string resource. Without a profile the row shows a dash.
                AccountValueRow(
                    label = stringResource(R.string.account_current_plan_label),
                    value = profile?.let { stringResource(AuthRepository.mapPlanNameToStringRes(it.planName, it.state)) } ?: "—",
                    tag = "account_plan_value"
                )
                // The balance is passed to the price format as it stands, and "0.00" stands in
                // only when there is no profile or no balance.
                AccountValueRow(
                    label = stringResource(R.string.account_current_balance_label),
                    value = stringResource(R.string.pack_price_usd_format, profile?.balanceUsd ?: "0.00"),
                    tag = "account_balance_value"
                )
                // The monthly price is numeric and is turned into text before formatting. For
                // example, a price of 5 is passed as "5", and a missing one as "0".
                AccountValueRow(
                    label = stringResource(R.string.account_monthly_price_label),
                    value = stringResource(R.string.pack_price_usd_format, (profile?.priceUsd ?: 0).toString()),
                    tag = "account_price_value"
                )
                // The formatter accepts a missing date and may return null. Either case shows the
                // unavailable text instead of an empty value.
                AccountValueRow(
                    label = stringResource(R.string.account_expiry_date_label),
                    value = AuthRepository.formatAccessUntilDate(profile?.accessUntil)
                        ?: stringResource(R.string.account_expiry_unavailable),
                    tag = "account_expiry_value"
                )
            }

            // ── Data ─────────────────────────────────────────────────
            AccountCard(tag = "account_data_card") {
                // All three byte counts default to 0 without a profile. The ring then shows empty
                // and every figure formats zero.
                val total = profile?.dataTotalBytes ?: 0L
                val remaining = profile?.dataRemainingBytes ?: 0L
                val used = profile?.dataUsedBytes ?: 0L
                // Card heading above the ring.
                Text(
                    text = stringResource(R.string.account_data_card_title),
                    color = textPrimaryLight,
                    fontFamily = cairoFontFamily,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                // The ring shows the share still remaining of the total.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Passing progress as a lambda lets the indicator read the value when drawing.
                    // The guard avoids dividing by a zero total, which would give NaN. Worked
                    // example: total 10 GB and remaining 2.5 GB give 0.25, so a quarter of the
                    // ring is filled. If remaining exceeds total, the value is clamped to a full
                    // ring.
                    CircularProgressIndicator(
                        progress = { if (total > 0) (remaining.toFloat() / total).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.size(132.dp),
                        color = tealAccentBright,
                        strokeWidth = 10.dp,
                        trackColor = darkCardBorder
                    )
                    // Box stacks its children, so this column is drawn on top of the ring's centre
                    // rather than below it.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The remaining amount is formatted by the same byte formatter as the rows
                        // below, so ring and rows always agree.
                        Text(
                            text = AuthRepository.formatBytesArabic(remaining),
                            color = textPrimaryLight,
                            fontFamily = cairoFontFamily,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        // Caption under the centred amount, inside the ring.
                        Text(
                            text = stringResource(R.string.account_ring_remaining_caption),
                            color = textSecondaryMuted,
                            fontFamily = cairoFontFamily,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Used and total appear together in one formatted sentence. Both come from the
                // profile's live counters, not from the pack history.
                Text(
                    text = stringResource(
                        R.string.account_data_used_of_total_format,
                        AuthRepository.formatBytesArabic(used),
                        AuthRepository.formatBytesArabic(total)
                    ),
                    modifier = Modifier.fillMaxWidth().testTag("account_data_used_of_total"),
                    color = textSecondaryMuted,
                    fontFamily = cairoFontFamily,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
                // Separates the ring summary from the detailed rows.
                HorizontalDivider(color = darkCardBorder)
                // Repeats the used and remaining counters as plain rows, each with its own test
                // tag.
                AccountValueRow(stringResource(R.string.account_row_used_live), AuthRepository.formatBytesArabic(used), "account_used_value")
                AccountValueRow(stringResource(R.string.account_row_remaining_live), AuthRepository.formatBytesArabic(remaining), "account_remaining_value")
                // Lifetime usage is a separate counter from the current used figure and also
                // defaults to 0 without a profile.
                AccountValueRow(
                    stringResource(R.string.account_row_lifetime_usage),
                    AuthRepository.formatBytesArabic(profile?.dataUsedTotalBytes ?: 0L),
                    "account_lifetime_value"
                )
                // This is the only figure taken from the pack history rather than the profile. It
                // is the sum of every pack's totalBytes. Before the history loaded on entry
                // arrives, the list may be empty and the row shows zero. For example, packs of 5
                // GB and 10 GB show 15 GB.
                AccountValueRow(
                    stringResource(R.string.account_row_total_purchased),
                    AuthRepository.formatBytesArabic(uiState.packsHistory.sumOf { it.totalBytes }),
                    "account_purchased_value"
                )
                // The count is inserted into its own format string; without a profile it reads 0.
                AccountValueRow(
                    stringResource(R.string.account_row_active_packs_count),
                    stringResource(R.string.account_row_active_packs_value, profile?.activePacks ?: 0),
                    "account_active_packs_value"
                )
            }

            // ── Menu ─────────────────────────────────────────────────
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                border = BorderStroke(1.dp, darkCardBorder)
            ) {
                // Each menu row gets a divider between it and the next, inside one shared card, so
                // the rows read as a single list.
                AccountMenuRow(Icons.Default.Settings, R.string.account_settings_button, R.string.account_settings_subtitle, "account_menu_settings", onOpenSettings)
                HorizontalDivider(color = darkCardBorder)
                AccountMenuRow(Icons.AutoMirrored.Filled.ListAlt, R.string.account_connection_log_button, R.string.account_connection_log_subtitle, "account_menu_connection_log", onOpenConnectionLog)
                HorizontalDivider(color = darkCardBorder)
                AccountMenuRow(Icons.AutoMirrored.Filled.ReceiptLong, R.string.account_transactions_button, R.string.account_transactions_subtitle, "account_menu_transactions", onOpenTransactions)
                HorizontalDivider(color = darkCardBorder)
                // The premium check runs at tap time against the value from the latest
                // composition. A missing profile takes the dialog path.
                AccountMenuRow(Icons.Default.BarChart, R.string.account_packs_usage_button, R.string.account_packs_usage_subtitle, "account_menu_packs_usage") {
                    // Unlike the proxy API entry, a non-premium tap here opens a confirmation
                    // dialog first instead of navigating straight away.
                    if (isPremium) onOpenPacksAndUsage() else showSubscribeFirstDialog = true
                }
                HorizontalDivider(color = darkCardBorder)
                // The decision comes from the top-level proxyApiClickAction, so what non-premium
                // users get for this entry is set in one place outside composition.
                AccountMenuRow(Icons.Default.Code, R.string.account_proxy_api_button, R.string.account_proxy_api_subtitle, "account_menu_proxy_api") {
                    // A non-premium user is taken directly to the subscription tab, without the
                    // subscribe-first dialog used by packs and usage.
                    when (proxyApiClickAction(isPremium)) {
                        ProxyApiClickAction.OPEN_PROXY_API_SCREEN -> onOpenProxyApi()
                        ProxyApiClickAction.NAVIGATE_TO_SUBSCRIPTION_TAB -> onOpenSubscription()
                    }
                }
                HorizontalDivider(color = darkCardBorder)
                // The last entry, so no divider follows it.
                AccountMenuRow(Icons.Default.Info, R.string.account_about_button, R.string.account_about_subtitle, "account_menu_about", onOpenAbout)
            }

            // ── Logout and delete ────────────────────────────────────
            OutlinedButton(
                onClick = onLogout,
                enabled = !uiState.isLoggingOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("account_logout_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = bankingError),
                border = BorderStroke(1.dp, bankingError.copy(alpha = 0.55f))
            ) {
                // While logging out, the button is disabled and a spinner takes the icon's place;
                // the label stays, so the button keeps its width.
                if (uiState.isLoggingOut) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = bankingError, strokeWidth = 2.dp)
                } else {
                    // The icon's description names the action for accessibility services, since
                    // the spinner case has none.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                        contentDescription = stringResource(R.string.cd_logout),
                        modifier = Modifier.size(18.dp)
                    )
                }
                // The start padding separates the label from the icon or spinner in either layout
                // direction.
                Text(
                    text = stringResource(R.string.account_logout_button),
                    modifier = Modifier.padding(start = 8.dp),
                    fontFamily = cairoFontFamily,
                    fontWeight = FontWeight.Bold
                )
            }
            // This button only opens the confirmation dialog. Deletion itself happens in the
            // dialog's confirm button. It is disabled during logout together with the logout
            // button, so the dialog cannot be opened while a logout is running.
            TextButton(
                onClick = { showDeleteDialog = true },
                enabled = !uiState.isLoggingOut,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .testTag("account_delete_button"),
                content = AccountScreenSlots.deleteAccountButton()
            )
        }
    }

    // The dialogs are declared after the layout but show in their own window above it, so their
    // position in the tree does not affect where they appear.
    if (showSubscribeFirstDialog) {
        // This dialog has a title and buttons but no body text. Dismissing it by tapping outside
        // or pressing back only clears the flag.
        AlertDialog(
            onDismissRequest = { showSubscribeFirstDialog = false },
            title = AccountScreenSlots.subscribeFirstDialogTitle(),
            confirmButton = {
                Button(
                    onClick = {
                        showSubscribeFirstDialog = false
                        onOpenSubscription()
                    },
                    modifier = Modifier.testTag("account_subscribe_first_confirm"),
                    colors = ButtonDefaults.buttonColors(containerColor = warningAmber),
                    content = AccountScreenSlots.subscribeFirstConfirmButton()
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showSubscribeFirstDialog = false },
                    modifier = Modifier.testTag("account_subscribe_first_cancel"),
                    content = AccountScreenSlots.subscribeFirstCancelButton()
                )
            },
            containerColor = darkSlateSurface
        )
    }

    // Deletion needs an explicit confirmation here, and the screen's own code has no other path to
    // onDeleteAccount.
    if (showDeleteDialog) {
        // The confirm button clears the flag before calling onDeleteAccount. The saved flag is
        // therefore already false whatever the callback then does, so the dialog does not reappear
        // when state is restored.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = AccountScreenSlots.deleteDialogTitle(),
            text = AccountScreenSlots.deleteDialogMessage(),
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDeleteAccount()
                    },
                    modifier = Modifier.testTag("account_delete_confirm"),
                    content = AccountScreenSlots.deleteDialogConfirmButton()
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog = false },
                    modifier = Modifier.testTag("account_delete_cancel"),
                    content = AccountScreenSlots.deleteDialogCancelButton()
                )
            },
            containerColor = darkSlateSurface
        )
    }
}

/**
 * Shared card shell for the profile, plan and data sections. The menu builds its own Card because
 * its rows need to reach the card edges without the 16dp inner padding.
 */
@Composable
private fun AccountCard(tag: String, content: @Composable () -> Unit) {
    // The tag goes on the card itself, so tests can find a whole section by it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
        border = BorderStroke(1.dp, darkCardBorder)
    ) {
        // Children passed in are stacked in this column with 10dp between them. The lambda is not
        // a ColumnScope, so callers cannot use column-only modifiers such as weight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The caller's content is emitted here, inside the padded column.
            content()
        }
    }
}

/**
 * Label and value on one line, used for every figure on the screen.
 */
@Composable
private fun AccountValueRow(label: String, value: String, tag: String) {
    // SpaceBetween pushes the label to the start and the value to the end. In a right-to-left
    // layout the label sits on the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label carries no tag; only the value does.
        Text(
            text = label,
            color = textSecondaryMuted,
            fontFamily = cairoFontFamily,
            style = MaterialTheme.typography.bodyMedium
        )
        // The test tag is on the value text alone, so tests read just the figure without the
        // label.
        Text(
            text = value,
            modifier = Modifier.testTag(tag),
            color = textPrimaryLight,
            fontFamily = cairoFontFamily,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * One menu entry: the whole row, padding included, is the touch target.
 */
@Composable
private fun AccountMenuRow(icon: ImageVector, titleRes: Int, subtitleRes: Int, tag: String, onClick: () -> Unit) {
    // The height floor keeps every row at least 56dp tall even if the subtitle is short. clickable
    // merges its descendants' semantics, so accessibility services read the title and subtitle as
    // the row's label. That is why both icons can have null descriptions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Same circular badge style as the profile avatar, at a smaller size.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(tealDarkContainer),
            contentAlignment = Alignment.Center
        ) {
            // Decorative only; the row's merged text already describes it.
            Icon(imageVector = icon, contentDescription = null, tint = tealAccentBright, modifier = Modifier.size(20.dp))
        }
        // weight(1f) gives the texts all the width the badge and chevron leave. Long titles then
        // wrap instead of pushing the chevron off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
        ) {
            // Titles and subtitles come in as resource ids and are resolved here, so callers pass
            // no text.
            Text(
                text = stringResource(titleRes),
                color = textPrimaryLight,
                fontFamily = cairoFontFamily,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
            )
            // Secondary line in the muted colour under the title.
            Text(
                text = stringResource(subtitleRes),
                color = textSecondaryMuted,
                fontFamily = cairoFontFamily,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Auto-mirrored: the chevron points forward, to the left in the right-to-left layout.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = textSecondaryMuted,
            modifier = Modifier.size(20.dp)
        )
    }
}
