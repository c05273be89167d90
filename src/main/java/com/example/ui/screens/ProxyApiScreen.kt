/*
 * Draws the developer proxy screen and its documentation screen as stateless Compose UI. Every
 * piece of proxy data arrives as a parameter and every change leaves through a callback, so the
 * only state held here is which dialog is open, the ids of the keys those dialogs act on, and what
 * is typed into them. The main screen stacks five cards over a ProxyMeResponse. It opens
 * confirmation, split, key and secret dialogs, and each confirm button closes its own dialog
 * before calling out. Private helpers supply the shared card, row and note styling, the
 * copy-to-clipboard action, the split bounds, and the proxy URL and code samples that both screens
 * show with copy buttons. Fixed icons and labels come in as slot lambdas from ProxyApiScreenSlots,
 * imported as Slots.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.AuthRepository
import com.example.data.ProxyCreatedKeyResult
import com.example.data.ProxyEndpointInfo
import com.example.data.ProxyHostUsageItem
import com.example.data.ProxyKeyItem
import com.example.data.ProxyLimitsInfo
import com.example.data.ProxyMeResponse
import com.example.data.ProxySplitBounds
import com.example.data.UserProfile
import com.example.ui.theme.cardBorder
import com.example.ui.theme.cardSurface
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt
import com.example.ui.screens.ProxyApiScreenSlots as Slots

/**
 * Bytes in one gibibyte (1024 × 1024 × 1024). The split maths uses it to convert between byte
 * counts and GB in both directions, so choosing 1.0 GB moves exactly this many bytes in the
 * preview.
 */
private const val GIB = 1_073_741_824.0

/** The host every code sample calls through the proxy. */
private const val SAMPLE_TARGET_URL = "https://api.ipify.org"

/**
 * The developer proxy: data balance with split/combine, buying data, the endpoint, API keys with their
 * dialogs, and daily usage. Proxy data loads on entry and each time the device comes back online. An
 * account without premium meets the premium dialog, which leads to the subscription tab or back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProxyApiScreen(
    isOnline: Boolean,
    userProfile: UserProfile?,
    proxyMe: ProxyMeResponse?,
    isLoading: Boolean,
    isMutating: Boolean,
    selectedBuyGb: Int,
    buyMissingUsd: String?,
    errorMessage: String?,
    oneTimeCreatedKey: ProxyCreatedKeyResult?,
    topHostsKeyId: String?,
    topHostsKeyName: String,
    topHosts: List<ProxyHostUsageItem>,
    isLoadingTopHosts: Boolean,
    onLoadProxyMe: () -> Unit,
    onSelectBuyGb: (Int) -> Unit,
    onBuyData: (Int) -> Unit,
    onSplitData: (Double) -> Unit,
    onCombineData: () -> Unit,
    onCreateKey: (String) -> Unit,
    onUpdateKey: (String, String, String, Int, List<String>) -> Unit,
    onRotateKey: (String, String) -> Unit,
    onRevokeKey: (String) -> Unit,
    onLoadTopHosts: (String, String) -> Unit,
    onDismissTopHosts: () -> Unit,
    onDismissOneTimeSecret: () -> Unit,
    onClearError: () -> Unit,
    onOpenDocs: () -> Unit,
    onOpenDeposit: () -> Unit,
    onOpenSubscription: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The effect is keyed on isOnline, so recompositions with an unchanged value do not reload. A
    // switch to offline restarts the effect, but the check below then calls nothing.
    LaunchedEffect(key1 = isOnline) {
        if (isOnline) onLoadProxyMe()
    }

    // Dialogs opened from this screen; keys are remembered by id so a dialog follows the key's latest data.
    var showBuyConfirm by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps an open dialog open across configuration changes. Each flag is
    // cleared only by its own dialog's confirm, cancel or dismiss path.
    var showSplit by rememberSaveable { mutableStateOf(false) }
    var showCombine by rememberSaveable { mutableStateOf(false) }
    var showCreateKey by rememberSaveable { mutableStateOf(false) }
    // A non-null id draws the edit dialog only while the current key list still holds a key with
    // that id. If no key matches, nothing is drawn and the id is left as it is.
    var editKeyId by rememberSaveable { mutableStateOf<String?>(null) }
    var rotateKeyId by rememberSaveable { mutableStateOf<String?>(null) }
    var revokeKeyId by rememberSaveable { mutableStateOf<String?>(null) }
    // A missing response and a response with no keys both give an empty list, so the key card and
    // the three key dialogs need no null checks.
    val keys = proxyMe?.keys.orEmpty()
    // Controls that change data read this flag: the buy button, the split switch, the new-key
    // button and the edit, rotate and revoke actions. While offline or while isMutating is true,
    // tapping them does nothing. The confirm buttons inside the dialogs do not read it; they are
    // reached only through controls that do.
    val canMutate = isOnline && !isMutating
    // One copy action, shared by the secret dialog's id, secret and curl sample.
    val copy = rememberCopyAction()

    // In the outer column, the top bar and banners stay fixed while the inner column takes the
    // remaining height and scrolls. CenterHorizontally centres the width-capped content on wide
    // screens. The top bar gets zero window insets because statusBarsPadding here already keeps
    // everything clear of the status bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .testTag("proxy_api_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Start-aligned and compact: beside the docs action a centred title has too little room on a 320 dp screen.
        TopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.proxy_api_screen_title),
                    color = textPrimaryLight,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
            },
            navigationIcon = {
                IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("proxy_api_back_button"), content = Slots.backIcon)
            },
            actions = {
                OutlinedButton(
                    onClick = onOpenDocs,
                    modifier = Modifier.padding(end = 4.dp).testTag("proxy_api_docs_top_button"),
                    border = BorderStroke(1.dp, cardBorder),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    content = Slots.docsTopButton
                )
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = darkObsidianBackground)
        )

        // The offline banner sits above the scroll area, so it stays in view at any scroll
        // position.
        if (!isOnline) {
            OfflineNoticeBanner(
                message = stringResource(R.string.offline_banner_text),
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 16.dp)
            )
        }
        // The message stays until it is closed here or the next proxy action replaces it.
        if (errorMessage != null) {
            // Closing only calls onClearError. The banner goes away once the caller passes
            // errorMessage back as null.
            ProxyErrorBanner(message = errorMessage, onClose = onClearError)
        }

        // Modifier order matters here. widthIn caps the width at 560 dp before fillMaxWidth fills
        // up to that cap. The padding comes after verticalScroll, so it belongs to the scrolled
        // content rather than forming a fixed frame around it.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The bar appears during any load, even while older proxyMe data is still drawn below
            // it, so a reload does not blank the cards.
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = tealPrimary)
            }
            // Until a response exists, the only things drawn in this column are the progress bar
            // (while loading) and the acceptable-use note at the end.
            if (proxyMe != null) {
                // A disabled service only adds this banner. The cards below and their controls are
                // still drawn, and they stay gated by canMutate alone.
                if (!proxyMe.enabled) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().testTag("proxy_api_service_disabled_banner"),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.25f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f)),
                        content = Slots.serviceDisabledRow
                    )
                }

                // -- Card 1: data balance, and the split between proxy and VPN --
                ProxyCard(R.string.proxy_api_card1_title, "proxy_api_balance_card") {
                    // Split mode lists the two pools separately, proxy first and then VPN.
                    // Combined mode shows one large remaining figure. In both modes the proxy
                    // figure carries the same test tag, so a test can read it either way.
                    if (proxyMe.isSplitMode) {
                        ProxyValueRow(stringResource(R.string.proxy_api_mode_split_proxy_label), AuthRepository.formatBytesArabic(proxyMe.remainingBytes), "proxy_api_remaining_text")
                        ProxyValueRow(stringResource(R.string.proxy_api_mode_split_vpn_label), AuthRepository.formatBytesArabic(proxyMe.vpnRemainingBytes), "proxy_api_vpn_remaining_text")
                        // The warning strip appears only in split mode, under the two pool
                        // figures.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f),
                            content = Slots.splitWarningRow
                        )
                    } else {
                        Text(
                            text = AuthRepository.formatBytesArabic(proxyMe.remainingBytes),
                            modifier = Modifier.testTag("proxy_api_remaining_text"),
                            color = tealAccentBright,
                            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        Text(
                            text = stringResource(R.string.proxy_api_mode_combined_desc),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    HorizontalDivider(color = cardBorder)
                    // In the switch row, the label takes the free width so the switch stays pinned
                    // at the end. The switch shows the mode from the latest response, not the
                    // user's last tap.
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.proxy_api_split_switch_title),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The switch only opens the matching dialog; the mode changes once the backend agrees.
                        Switch(
                            checked = proxyMe.isSplitMode,
                            onCheckedChange = { split -> if (split) showSplit = true else showCombine = true },
                            modifier = Modifier.testTag("proxy_api_split_switch"),
                            enabled = canMutate,
                            colors = SwitchDefaults.colors(checkedTrackColor = tealPrimary)
                        )
                    }
                }

                // -- Card 2: buying data from the balance --
                ProxyCard(R.string.proxy_api_card2_title, "proxy_api_buy_card") {
                    // These are the quantity stepper controls. The buttons send the raw neighbour
                    // value, which can be 0 or one above any maximum, and nothing in this file
                    // limits it. Because the field's value always comes from selectedBuyGb, input
                    // that yields no number sends nothing and the old number stays shown. Examples
                    // are an emptied field or a number past Int range. Input such as '12a' is
                    // filtered to '12' and sent as 12.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = { onSelectBuyGb(selectedBuyGb - 1) },
                            modifier = Modifier.testTag("proxy_api_buy_decrease_button"),
                            content = Slots.buyDecreaseIcon
                        )
                        // Typed digits go through the view model, which clamps them to 1..max.
                        OutlinedTextField(
                            value = selectedBuyGb.toString(),
                            onValueChange = { text -> text.filter(Char::isDigit).toIntOrNull()?.let(onSelectBuyGb) },
                            modifier = Modifier.weight(1f).testTag("proxy_api_buy_quantity_input"),
                            label = { Text(stringResource(R.string.proxy_api_quantity_field_label)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp)
                        )
                        IconButton(
                            onClick = { onSelectBuyGb(selectedBuyGb + 1) },
                            modifier = Modifier.testTag("proxy_api_buy_increase_button"),
                            content = Slots.buyIncreaseIcon
                        )
                    }
                    // The formula line shows quantity, unit price and their product, each turned
                    // to text before formatting. For example, 3 GB at a price of 2 gives '3', '2'
                    // and '6'. The confirmation dialog repeats the same resource with the same
                    // arguments.
                    Text(
                        text = stringResource(
                            R.string.proxy_api_buy_formula_format,
                            selectedBuyGb.toString(),
                            proxyMe.priceUsd.toString(),
                            (selectedBuyGb * proxyMe.priceUsd).toString()
                        ),
                        modifier = Modifier.testTag("proxy_api_buy_formula_text"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                    )
                    // The balance is shown only for the user to compare with the total above. The
                    // screen does no comparison of its own.
                    Text(
                        text = stringResource(R.string.proxy_api_buy_balance_format, proxyMe.balanceUsd),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = stringResource(R.string.proxy_api_buy_validity_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A non-null buyMissingUsd shows the amber shortfall line and the deposit
                    // shortcut. The buy button below stays enabled either way, since it depends
                    // only on canMutate.
                    if (buyMissingUsd != null) {
                        Text(
                            text = stringResource(R.string.subscription_missing_usd_warning, buyMissingUsd),
                            modifier = Modifier.testTag("proxy_api_buy_missing_text"),
                            color = warningAmber,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                        OutlinedButton(
                            onClick = onOpenDeposit,
                            modifier = Modifier.fillMaxWidth().testTag("proxy_api_deposit_button"),
                            border = BorderStroke(1.dp, warningAmber),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = warningAmber),
                            content = Slots.depositButton
                        )
                    }
                    // The button only opens the confirmation. The purchase is sent from the dialog
                    // with whatever selectedBuyGb holds at that moment.
                    Button(
                        onClick = { showBuyConfirm = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("proxy_api_buy_button"),
                        enabled = canMutate,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White),
                        content = Slots.buyButtonLabel
                    )
                }

                // -- Card 3: how to connect --
                ProxyCard(R.string.proxy_api_card3_title, "proxy_api_endpoint_card") {
                    // Host and TLS port come straight from the response's endpoint. The same two
                    // values build every URL and sample through proxyUrl, curlSample and the other
                    // sample builders.
                    ProxyValueRow(stringResource(R.string.proxy_api_endpoint_host_label), proxyMe.endpoint.host, "proxy_api_endpoint_host_text")
                    ProxyValueRow(stringResource(R.string.proxy_api_endpoint_tls_port_label), proxyMe.endpoint.tlsPort.toString(), "proxy_api_endpoint_port_text")
                    ProxyNote(R.string.proxy_api_tls_encrypted_note)
                    ProxyNote(R.string.proxy_api_auth_credentials_note)
                    // This button and the top bar's docs button both call onOpenDocs.
                    OutlinedButton(
                        onClick = onOpenDocs,
                        modifier = Modifier.fillMaxWidth().testTag("proxy_api_docs_button"),
                        border = BorderStroke(1.dp, tealPrimary),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = tealAccentBright),
                        content = Slots.docsButton
                    )
                }

                // -- Card 4: API keys --
                ProxyCard(R.string.proxy_api_card4_title, "proxy_api_keys_card") {
                    // With no keys, the empty text shows, the loop below draws nothing, and the
                    // new-key button still follows.
                    if (keys.isEmpty()) {
                        Text(
                            text = stringResource(R.string.proxy_api_no_keys_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Each key's region is shown by the nameAr of the region entry whose key
                    // matches. A key whose region is missing from proxyMe.regions shows its raw
                    // region value instead. Edit, rotate and revoke only record the key id here.
                    // Top hosts calls out at once with id and name, and the caller answers through
                    // topHostsKeyId.
                    keys.forEach { key ->
                        ProxyKeyCard(
                            key = key,
                            regionName = proxyMe.regions.firstOrNull { it.key == key.region }?.nameAr ?: key.region,
                            enabled = canMutate,
                            onEdit = { editKeyId = key.id },
                            onRotate = { rotateKeyId = key.id },
                            onTopHosts = { onLoadTopHosts(key.id, key.name) },
                            onRevoke = { revokeKeyId = key.id }
                        )
                    }
                    // This only opens the create dialog. The new key's id and secret come back
                    // later through oneTimeCreatedKey.
                    Button(
                        onClick = { showCreateKey = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("proxy_api_new_key_button"),
                        enabled = canMutate,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White),
                        content = Slots.newKeyButton
                    )
                }

                // -- Card 5: usage per day --
                ProxyCard(R.string.proxy_api_card5_title, "proxy_api_usage_card") {
                    // usedBytes is the response's total. The daily rows below are not summed here,
                    // so the two figures are shown exactly as the response gives them.
                    Text(
                        text = stringResource(R.string.proxy_api_usage_total_format, AuthRepository.formatBytesArabic(proxyMe.usedBytes)),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    if (proxyMe.daily.isEmpty()) {
                        Text(
                            text = stringResource(R.string.proxy_api_usage_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Each day is one row, labelled with the day string as received and tagged
                    // with it for tests.
                    proxyMe.daily.forEach { entry ->
                        ProxyValueRow(entry.day, AuthRepository.formatBytesArabic(entry.bytes), "proxy_api_daily_${entry.day}")
                    }
                }
            }
            // This sits outside the proxyMe check, so the acceptable-use note shows even before
            // any data has loaded.
            ProxyNote(R.string.proxy_api_acceptable_use_notice)
        }
    }

    // -- Dialogs --

    if (userProfile != null && !userProfile.premium) {
        // The dialog shows whenever the profile is loaded and not premium, over the whole screen.
        // There is no way to close it and stay: back, a tap outside and the cancel button all call
        // onNavigateBack. While userProfile is null, no dialog appears and the screen is usable.
        AlertDialog(
            onDismissRequest = onNavigateBack,
            modifier = Modifier.testTag("proxy_api_premium_dialog"),
            title = { DialogTitle(R.string.premium_dialog_title) },
            text = { DialogMessage(R.string.premium_dialog_message) },
            confirmButton = {
                Button(
                    onClick = onOpenSubscription,
                    modifier = Modifier.testTag("proxy_api_premium_subscribe_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                ) {
                    Text(stringResource(R.string.premium_dialog_subscribe_button))
                }
            },
            dismissButton = { TextButton(onClick = onNavigateBack, content = Slots.premiumCancelButton) }
        )
    }

    // Confirm closes the dialog first, then sends the current selectedBuyGb to onBuyData. Cancel
    // and dismiss only close it.
    if (showBuyConfirm) {
        AlertDialog(
            onDismissRequest = { showBuyConfirm = false },
            modifier = Modifier.testTag("proxy_api_buy_confirm_dialog"),
            title = Slots.buyConfirmTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DialogMessage(R.string.proxy_api_buy_confirm_message)
                    // proxyMe is nullable at this level, so a missing response shows 0 for both
                    // price and total. For example, 5 GB then reads '5', '0', '0'.
                    Text(
                        text = stringResource(
                            R.string.proxy_api_buy_formula_format,
                            selectedBuyGb.toString(),
                            (proxyMe?.priceUsd ?: 0).toString(),
                            (selectedBuyGb * (proxyMe?.priceUsd ?: 0)).toString()
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { showBuyConfirm = false; onBuyData(selectedBuyGb) },
                    modifier = Modifier.testTag("proxy_api_buy_confirm_button"),
                    content = Slots.buyConfirmButton
                )
            },
            dismissButton = { TextButton(onClick = { showBuyConfirm = false }, content = Slots.buyConfirmCancelButton) }
        )
    }

    // The dialog needs both the flag and a response, because its bounds come from
    // vpnRemainingBytes. proxySplitBounds runs again on every recomposition, so the limits follow
    // the latest response while the dialog is open.
    if (showSplit && proxyMe != null) {
        SplitDialog(
            bounds = proxySplitBounds(proxyMe),
            vpnRemainingBytes = proxyMe.vpnRemainingBytes,
            onConfirm = { gb -> showSplit = false; onSplitData(gb) },
            onDismiss = { showSplit = false }
        )
    }

    // Combining takes no input. Confirm closes the dialog before calling onCombineData.
    if (showCombine) {
        AlertDialog(
            onDismissRequest = { showCombine = false },
            modifier = Modifier.testTag("proxy_api_combine_dialog"),
            title = Slots.combineDialogTitle,
            text = Slots.combineDialogMessage,
            confirmButton = {
                TextButton(
                    onClick = { showCombine = false; onCombineData() },
                    modifier = Modifier.testTag("proxy_api_combine_confirm_button"),
                    content = Slots.combineDialogConfirmButton
                )
            },
            dismissButton = { TextButton(onClick = { showCombine = false }, content = Slots.combineDialogCancelButton) }
        )
    }

    if (showCreateKey) {
        // The name state lives inside the if, so it leaves composition with the dialog, and each
        // new opening starts from an empty field.
        var name by rememberSaveable { mutableStateOf("") }
        // Confirm is enabled only for a name containing a non-whitespace character, but the name
        // is sent untrimmed. For example, '  api  ' goes out with its spaces.
        AlertDialog(
            onDismissRequest = { showCreateKey = false },
            modifier = Modifier.testTag("proxy_api_create_key_dialog"),
            title = Slots.createKeyTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().testTag("proxy_api_key_name_input"),
                    label = Slots.keyNameLabel,
                    placeholder = Slots.keyNameHint,
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { showCreateKey = false; onCreateKey(name) },
                    modifier = Modifier.testTag("proxy_api_create_key_confirm_button"),
                    enabled = name.isNotBlank(),
                    content = Slots.createKeyConfirmButton
                )
            },
            dismissButton = { TextButton(onClick = { showCreateKey = false }, content = Slots.createKeyCancelButton) }
        )
    }

    // The key is looked up on each recomposition, so the edit dialog always gets the key's current
    // values. onSave clears editKeyId before calling onUpdateKey, so the dialog closes whatever
    // the update then does.
    keys.firstOrNull { it.id == editKeyId }?.let { key ->
        EditKeyDialog(
            key = key,
            proxyMe = proxyMe,
            onSave = { name, region, maxConc, whitelist ->
                editKeyId = null
                onUpdateKey(key.id, name, region, maxConc, whitelist)
            },
            onDismiss = { editKeyId = null }
        )
    }

    // Confirm clears rotateKeyId first, then passes the key's id and name to onRotateKey.
    keys.firstOrNull { it.id == rotateKeyId }?.let { key ->
        AlertDialog(
            onDismissRequest = { rotateKeyId = null },
            modifier = Modifier.testTag("proxy_api_rotate_key_dialog"),
            title = Slots.rotateKeyTitle,
            text = { DialogMessage(R.string.proxy_api_rotate_key_dialog_message) },
            confirmButton = {
                TextButton(
                    onClick = { rotateKeyId = null; onRotateKey(key.id, key.name) },
                    modifier = Modifier.testTag("proxy_api_rotate_key_confirm_button"),
                    content = Slots.rotateKeyConfirmButton
                )
            },
            dismissButton = { TextButton(onClick = { rotateKeyId = null }, content = Slots.rotateKeyCancelButton) }
        )
    }

    // Revoke sends only the id. Its confirm text uses the theme's error colour, unlike the other
    // confirm buttons.
    keys.firstOrNull { it.id == revokeKeyId }?.let { key ->
        AlertDialog(
            onDismissRequest = { revokeKeyId = null },
            modifier = Modifier.testTag("proxy_api_revoke_key_dialog"),
            title = Slots.revokeKeyTitle,
            text = { DialogMessage(R.string.proxy_api_revoke_key_dialog_message) },
            confirmButton = {
                TextButton(
                    onClick = { revokeKeyId = null; onRevokeKey(key.id) },
                    modifier = Modifier.testTag("proxy_api_revoke_key_confirm_button"),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    content = Slots.revokeKeyConfirmButton
                )
            },
            dismissButton = { TextButton(onClick = { revokeKeyId = null }, content = Slots.revokeKeyCancelButton) }
        )
    }

    // The caller owns this dialog's state. It shows while topHostsKeyId is non-null and closes
    // only through onDismissTopHosts, which serves both as the dismiss request and as the close
    // button.
    if (topHostsKeyId != null) {
        AlertDialog(
            onDismissRequest = onDismissTopHosts,
            modifier = Modifier.testTag("proxy_api_top_hosts_dialog"),
            title = {
                Text(
                    text = stringResource(R.string.proxy_api_top_hosts_dialog_title, topHostsKeyName),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Loading takes priority, so whatever topHosts still holds is hidden until
                    // loading ends. After loading, an empty list shows the empty message.
                    when {
                        isLoadingTopHosts -> CircularProgressIndicator(color = tealPrimary)
                        topHosts.isEmpty() -> DialogMessage(R.string.proxy_api_top_hosts_empty)
                        else -> topHosts.forEach { item ->
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // The host name takes the free width. Bytes and request count
                                // stack at the end of the row, aligned to its edge.
                                Text(
                                    text = item.host,
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(AuthRepository.formatBytesArabic(item.bytes), style = MaterialTheme.typography.bodySmall)
                                    Text(
                                        stringResource(R.string.proxy_api_top_hosts_requests_format, item.requests.toString()),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onDismissTopHosts, modifier = Modifier.testTag("proxy_api_top_hosts_close_button")) {
                    Text(stringResource(R.string.dialog_shamcash_dismiss_button))
                }
            }
        )
    }

    // The secret comes once, with a new or rotated key; closing the dialog forgets it.
    if (oneTimeCreatedKey != null) {
        // Without a response, the curl sample is built from a default-constructed
        // ProxyEndpointInfo.
        val endpoint = proxyMe?.endpoint ?: ProxyEndpointInfo()
        // An empty onDismissRequest means back and taps outside leave the dialog open. Only the
        // done button, through onDismissOneTimeSecret, closes it.
        AlertDialog(
            onDismissRequest = {},
            modifier = Modifier.testTag("proxy_api_secret_dialog"),
            title = Slots.secretOnceTitle,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.25f),
                        content = Slots.secretOnceWarningRow
                    )
                    // Key id and secret are shown in full and each can be copied on its own. The
                    // curl sample below embeds both, so a single copy gives a complete command.
                    CopyableValue(stringResource(R.string.proxy_api_secret_key_id_label), oneTimeCreatedKey.id, "proxy_api_secret_key_id_text", copy)
                    CopyableValue(stringResource(R.string.proxy_api_secret_value_label), oneTimeCreatedKey.secret, "proxy_api_secret_value_text", copy)
                    CodeSample(
                        stringResource(R.string.proxy_api_secret_curl_label),
                        curlSample(endpoint, oneTimeCreatedKey.id, oneTimeCreatedKey.secret),
                        "proxy_api_secret_curl",
                        copy
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = onDismissOneTimeSecret,
                    modifier = Modifier.testTag("proxy_api_secret_done_button"),
                    content = Slots.secretDoneButton
                )
            }
        )
    }
}

/**
 * The proxy's documentation: username options, error codes, allowed ports, a REST usage line and code
 * samples filled in with the account's endpoint, each with a copy button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProxyApiDocsScreen(
    proxyMe: ProxyMeResponse?,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Without a response, the samples use a default-constructed ProxyEndpointInfo and the port
    // list comes from a default-constructed ProxyLimitsInfo.
    val endpoint = proxyMe?.endpoint ?: ProxyEndpointInfo()
    val ports = (proxyMe?.limits ?: ProxyLimitsInfo()).ports
    val copy = rememberCopyAction()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .testTag("proxy_api_docs_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The docs title is centred here, while the main screen uses a start-aligned bar. As on
        // the main screen, insets come from the parent's statusBarsPadding rather than from the
        // bar.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.proxy_api_docs_screen_title),
                    color = textPrimaryLight,
                    fontWeight = FontWeight.Bold
                )
            },
            navigationIcon = {
                IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("proxy_api_docs_back_button"), content = Slots.docsBackIcon)
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The username-options and errors cards get their whole body from Slots. DocsCard adds
            // only the framed card around it.
            DocsCard(Modifier.testTag("proxy_api_docs_username_options_card"), Slots.docsCard)
            DocsCard(Modifier.testTag("proxy_api_docs_errors_card"), Slots.errorsCard)
            ProxyCard(R.string.proxy_api_docs_allowed_ports_title, "proxy_api_docs_ports_card") {
                // Ports are listed separated by commas and forced left to right, so the numbers
                // keep their order in a right-to-left layout.
                Text(
                    text = ports.joinToString(", "),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr)
                )
            }
            ProxyCard(R.string.proxy_api_docs_rest_usage_title, "proxy_api_docs_rest_card") {
                CopyableValue(stringResource(R.string.proxy_api_endpoint_host_label), proxyUrl(endpoint, "KEY_ID", "SECRET"), "proxy_api_docs_rest_url", copy)
                ProxyNote(R.string.proxy_api_auth_credentials_note)
            }
            ProxyCard(R.string.proxy_api_docs_code_examples_title, "proxy_api_docs_examples_card") {
                // Every sample here uses the KEY_ID and SECRET placeholders. Only the secret
                // dialog on the main screen fills in real credentials.
                CodeSample(stringResource(R.string.proxy_api_docs_curl_title), curlSample(endpoint, "KEY_ID", "SECRET"), "proxy_api_docs_curl", copy)
                CodeSample(stringResource(R.string.proxy_api_docs_python_title), pythonSample(endpoint), "proxy_api_docs_python", copy)
                CodeSample(stringResource(R.string.proxy_api_docs_node_title), nodeSample(endpoint), "proxy_api_docs_node", copy)
                CodeSample(stringResource(R.string.proxy_api_docs_playwright_title), playwrightSample(endpoint), "proxy_api_docs_playwright", copy)
            }
        }
    }
}

/** One option of the username table: its name, then what it does. */
@Composable
fun DocsTableRow(label: String, description: String) {
    // Label and description split the width 35 to 65. They are top-aligned so a long description
    // wraps below a short label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.35f),
            color = tealAccentBright,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = description,
            modifier = Modifier.weight(0.65f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// ---------------- Parts ----------------

/** Puts a text on the clipboard and says so. */
@Composable
private fun rememberCopyAction(): (String) -> Unit {
    // Composition locals are read here, during composition, because the returned lambda runs from
    // click handlers, where CompositionLocal.current cannot be read.
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // The lambda is not wrapped in remember, so each recomposition returns a new lambda over the
    // same clipboard manager and context.
    return { text ->
        clipboardManager.setText(AnnotatedString(text))
        // The toast takes the string resource id directly and uses the short duration.
        Toast.makeText(context, R.string.proxy_api_copied_toast, Toast.LENGTH_SHORT).show()
    }
}

/** What the split dialog may move to the proxy: 0.1 GB steps, up to what the VPN has left. */
private fun proxySplitBounds(proxyMe: ProxyMeResponse): ProxySplitBounds {
    // Converts the VPN bytes to GB and floors to a tenth, so the maximum never exceeds what the
    // VPN holds. For example, 1.37 GiB gives 13.7, floored to 13, which becomes 1.3. A balance of
    // 0.05 GiB gives 0.0.
    val maxGb = floor(proxyMe.vpnRemainingBytes / GIB * 10) / 10
    // canSplit is false when less than a tenth of a GB is left. The dialog still opens then, but
    // its confirm button is disabled.
    return ProxySplitBounds(minGb = 0.1, maxGb = maxGb, canSplit = maxGb >= 0.1)
}

/**
 * Locale.US fixes a dot as the decimal separator and Latin digits, whatever the device locale. For
 * example, 0.3 is shown as '0.3'.
 */
private fun formatGb(gb: Double): String = String.format(Locale.US, "%.1f", gb)

/**
 * Credentials go in the user-info part of the URL. This form feeds the REST line and the Python
 * and Node samples.
 */
private fun proxyUrl(endpoint: ProxyEndpointInfo, user: String, password: String) =
    "https://$user:$password@${endpoint.host}:${endpoint.tlsPort}"

/**
 * curl's -x names the proxy without credentials, and -U passes them as proxy user and password.
 * The request itself goes to SAMPLE_TARGET_URL.
 */
private fun curlSample(endpoint: ProxyEndpointInfo, user: String, password: String) =
    "curl -x https://${endpoint.host}:${endpoint.tlsPort} -U $user:$password $SAMPLE_TARGET_URL"

/**
 * trimIndent strips the common leading indent along with the blank first and last lines, but keeps
 * the inner blank line. The same proxy is set for both http and https requests.
 */
private fun pythonSample(endpoint: ProxyEndpointInfo) = """
    import requests

    proxy = "${proxyUrl(endpoint, "KEY_ID", "SECRET")}"
    r = requests.get("$SAMPLE_TARGET_URL", proxies={"http": proxy, "https": proxy})
    print(r.text)
""".trimIndent()

/**
 * An HttpsProxyAgent built from the credentialed URL is handed to https.get, and the response is
 * piped to standard output.
 */
private fun nodeSample(endpoint: ProxyEndpointInfo) = """
    const https = require("https");
    const { HttpsProxyAgent } = require("https-proxy-agent");

    const agent = new HttpsProxyAgent("${proxyUrl(endpoint, "KEY_ID", "SECRET")}");
    https.get("$SAMPLE_TARGET_URL", { agent }, (res) => res.pipe(process.stdout));
""".trimIndent()

/**
 * Playwright takes the server without credentials, with username and password as separate fields.
 * The sample is only the launch call.
 */
private fun playwrightSample(endpoint: ProxyEndpointInfo) = """
    const browser = await chromium.launch({
      proxy: { server: "https://${endpoint.host}:${endpoint.tlsPort}", username: "KEY_ID", password: "SECRET" },
    });
""".trimIndent()

/**
 * This is the shared card frame: a rounded, bordered surface with a bold title from the resource
 * id. The caller's content follows in a ColumnScope with 10 dp between children, so callers can
 * use ColumnScope modifiers.
 */
@Composable
private fun ProxyCard(titleRes: Int, testTag: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = stringResource(titleRes),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            content()
        }
    }
}

/** A card around one of the docs' own column lambdas, which bring their title and padding. */
@Composable
private fun DocsCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The modifier passed in comes first, so the caller's test tag sits on the card itself.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        border = BorderStroke(1.dp, cardBorder),
        content = content
    )
}

/**
 * Places the label at the start and the bold value at the end of one row. The test tag goes on the
 * value, so tests read the figure rather than the label.
 */
@Composable
private fun ProxyValueRow(label: String, value: String, testTag: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = value,
            modifier = Modifier.testTag(testTag),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * A small muted note from a string resource, used on both screens.
 */
@Composable
private fun ProxyNote(textRes: Int) {
    Text(text = stringResource(textRes), color = textSecondaryMuted, style = MaterialTheme.typography.bodySmall)
}

/**
 * The bold title text shared by the dialogs that take a resource id for their title.
 */
@Composable
private fun DialogTitle(textRes: Int) {
    Text(
        text = stringResource(textRes),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The body text shared by dialogs, in the surface-variant colour.
 */
@Composable
private fun DialogMessage(textRes: Int) {
    Text(text = stringResource(textRes), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/**
 * An error strip with icon, message and close button. Only the start gets padding, because the
 * close IconButton brings its own touch area at the end.
 */
@Composable
private fun ProxyErrorBanner(message: String, onClose: () -> Unit) {
    Surface(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("proxy_api_error_banner"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.25f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f))
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description; the message beside it carries the meaning.
            Icon(Icons.Default.ErrorOutline, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
            Text(
                text = message,
                modifier = Modifier.weight(1f).testTag("proxy_api_error_text"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
            )
            IconButton(onClick = onClose, modifier = Modifier.testTag("proxy_api_error_close_button")) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.dialog_shamcash_dismiss_button),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * Shows one key: its name with status and whitelist badge, then its id, region and concurrency,
 * its last use, and finally the actions. Edit, rotate and revoke follow enabled. Top hosts ignores
 * enabled, so it stays usable offline or while a mutation runs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProxyKeyCard(
    key: ProxyKeyItem,
    regionName: String,
    enabled: Boolean,
    onEdit: () -> Unit,
    onRotate: () -> Unit,
    onTopHosts: () -> Unit,
    onRevoke: () -> Unit
) {
    // The test tag is built from the key's name rather than its id.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("proxy_api_key_card_${key.name}"),
        shape = RoundedCornerShape(14.dp),
        color = darkSlateSurfaceVariant,
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets a long name take only the room left after status
                // and badge, wrapping instead of pushing them out, while a short name keeps its
                // natural width.
                Text(
                    text = key.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                // active picks both the label and its colour: the bright accent when active, the
                // error colour otherwise.
                Text(
                    text = stringResource(if (key.active) R.string.proxy_api_key_status_active else R.string.proxy_api_key_status_suspended),
                    color = if (key.active) tealAccentBright else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
                // The badge only marks that a whitelist exists. Its entries are not listed on the
                // card.
                if (key.whitelist.isNotEmpty()) {
                    Surface(shape = RoundedCornerShape(8.dp), color = tealDarkContainer, content = Slots.ipWhitelistBadge)
                }
            }
            // The id is monospace and forced left to right, so it reads in its own order inside a
            // right-to-left layout.
            Text(
                text = key.id,
                color = textSecondaryMuted,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr)
            )
            Text(
                text = stringResource(R.string.proxy_api_key_region_maxconc_format, regionName, key.maxConc.toString()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // A null result from AuthRepository.formatAccessUntilDate for lastUsedAt switches to
            // the never-used text. Otherwise, the formatted value fills the last-used format.
            Text(
                text = AuthRepository.formatAccessUntilDate(key.lastUsedAt)
                    ?.let { stringResource(R.string.proxy_api_key_last_used_format, it) }
                    ?: stringResource(R.string.proxy_api_key_never_used),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The actions wrap onto a second line on narrow screens.
            FlowRow {
                TextButton(onClick = onEdit, enabled = enabled, modifier = Modifier.testTag("proxy_api_key_edit_button"), content = Slots.editKeyAction)
                TextButton(onClick = onRotate, enabled = enabled, modifier = Modifier.testTag("proxy_api_key_rotate_button"), content = Slots.rotateKeyAction)
                TextButton(onClick = onTopHosts, modifier = Modifier.testTag("proxy_api_key_top_hosts_button"), content = Slots.topHostsAction)
                TextButton(
                    onClick = onRevoke,
                    enabled = enabled,
                    modifier = Modifier.testTag("proxy_api_key_revoke_button"),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    content = Slots.revokeKeyAction
                )
            }
        }
    }
}

/**
 * Lets the user pick how many GB move to the proxy pool, stepping by bounds.stepGb between minGb
 * and maxGb, and previews what the VPN would keep. Confirm hands the chosen amount to onConfirm,
 * and the caller closes the dialog.
 */
@Composable
private fun SplitDialog(bounds: ProxySplitBounds, vpnRemainingBytes: Long, onConfirm: (Double) -> Unit, onDismiss: () -> Unit) {
    // The amount starts at minGb on every opening, because the state leaves composition together
    // with the dialog. rememberSaveable keeps it only across configuration changes while the
    // dialog is open.
    var gb by rememberSaveable { mutableDoubleStateOf(bounds.minGb) }
    // Steps are rounded to a tenth, so repeated additions don't drift.
    fun step(by: Double) {
        // The upper bound is raised to at least minGb because coerceIn throws when its minimum
        // exceeds its maximum, which would happen when maxGb is 0.0. As a worked case, 0.2 + 0.1
        // is 0.30000000000000004; times 10 that is 3.0000000000000004, which rounds to 3 and
        // divides back to 0.3.
        gb = ((gb + by).coerceIn(bounds.minGb, bounds.maxGb.coerceAtLeast(bounds.minGb)) * 10).roundToInt() / 10.0
    }
    // Confirm is enabled only when canSplit is true. It passes gb, which is either minGb or a
    // value step has rounded to a tenth.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("proxy_api_split_dialog"),
        title = Slots.splitDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DialogMessage(R.string.proxy_api_split_dialog_prompt)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { step(-bounds.stepGb) }, modifier = Modifier.testTag("proxy_api_split_decrease_button"), content = Slots.splitDecreaseIcon)
                    Text(
                        text = stringResource(R.string.proxy_api_split_dialog_proxy_gb_format, formatGb(gb)),
                        modifier = Modifier.weight(1f).testTag("proxy_api_split_gb_text"),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(onClick = { step(bounds.stepGb) }, modifier = Modifier.testTag("proxy_api_split_increase_button"), content = Slots.splitIncreaseIcon)
                }
                // The preview subtracts the chosen GB, in bytes, from the VPN figure and clamps at
                // zero. For example, 2 GiB left with 0.5 chosen shows 1.5 GiB. When canSplit is
                // false, gb stays at minGb, above the VPN figure, and the clamp shows 0.
                Text(
                    text = stringResource(
                        R.string.proxy_api_split_dialog_vpn_remaining_format,
                        AuthRepository.formatBytesArabic((vpnRemainingBytes - gb * GIB).toLong().coerceAtLeast(0L))
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(gb) },
                modifier = Modifier.testTag("proxy_api_split_confirm_button"),
                enabled = bounds.canSplit,
                content = Slots.splitDialogConfirmButton
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Slots.splitDialogCancelButton) }
    )
}

/**
 * Edits a key's name, region, concurrency limit and whitelist as local text state seeded from the
 * key. Save converts the texts and hands them to onSave, which in the caller also closes the
 * dialog. Cancel and dismiss drop the edits.
 */
@Composable
private fun EditKeyDialog(
    key: ProxyKeyItem,
    proxyMe: ProxyMeResponse?,
    onSave: (String, String, Int, List<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // Each field is keyed by key.id, so switching to a different key reseeds every field. A reload
    // that keeps the same id leaves the typed text untouched.
    var name by rememberSaveable(key.id) { mutableStateOf(key.name) }
    var region by rememberSaveable(key.id) { mutableStateOf(key.region) }
    var maxConc by rememberSaveable(key.id) { mutableStateOf(key.maxConc.toString()) }
    // The whitelist is edited as one text, with entries joined by a comma and a space. Save splits
    // it back into a list.
    var whitelist by rememberSaveable(key.id) { mutableStateOf(key.whitelist.joinToString(", ")) }
    // Save calls toInt safely, because its enabled check already proved the text parses. The
    // whitelist is split on commas and newlines, trimmed, and blank entries dropped, so 'a, ,b\n'
    // becomes ['a', 'b']. The name is sent as typed, with no check.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("proxy_api_edit_key_dialog"),
        title = Slots.editKeyTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().testTag("proxy_api_edit_key_name_input"),
                    label = Slots.editKeyNameLabel,
                    singleLine = true
                )
                Text(
                    text = stringResource(R.string.proxy_api_edit_key_region_label),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Chips come from proxyMe.regions. With no response or no regions the row is
                    // empty and region keeps the key's value. Only the chip whose key equals
                    // region is selected, so a region not in the list leaves every chip
                    // unselected.
                    proxyMe?.regions.orEmpty().forEach { option ->
                        FilterChip(
                            selected = option.key == region,
                            onClick = { region = option.key },
                            label = { Text(option.nameAr) },
                            modifier = Modifier.testTag("proxy_api_edit_key_region_${option.key}")
                        )
                    }
                }
                // Only digits are kept, so the text can be empty but never negative. Save stays
                // disabled until the text parses as an Int, which also rules out numbers past Int
                // range such as '99999999999'.
                OutlinedTextField(
                    value = maxConc,
                    onValueChange = { text -> maxConc = text.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth().testTag("proxy_api_edit_key_max_conc_input"),
                    label = Slots.maxConcurrencyLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // The field is not singleLine, so entries can also be typed one per line.
                OutlinedTextField(
                    value = whitelist,
                    onValueChange = { whitelist = it },
                    modifier = Modifier.fillMaxWidth().testTag("proxy_api_edit_key_whitelist_input"),
                    label = Slots.whitelistLabel
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(name, region, maxConc.toInt(), whitelist.split(',', '\n').map(String::trim).filter(String::isNotEmpty))
                },
                modifier = Modifier.testTag("proxy_api_edit_key_save_button"),
                enabled = maxConc.toIntOrNull() != null,
                content = Slots.editSaveButton
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Slots.editCancelButton) }
    )
}

/** A labelled value (key id, secret, proxy URL) with a small copy button. */
@Composable
private fun CopyableValue(label: String, value: String, testTag: String, onCopy: (String) -> Unit) {
    // The copy button sits beside the label rather than the value, so the value has the full width
    // below to wrap in.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            TextButton(onClick = { onCopy(value) }, modifier = Modifier.testTag("${testTag}_copy_button"), content = Slots.copyButtonSmall)
        }
        // Monospace and left to right, so ids, secrets and URLs keep their character order in a
        // right-to-left layout.
        Text(
            text = value,
            modifier = Modifier.testTag(testTag),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr)
        )
    }
}

/** A titled code block with a copy button; code reads left to right whatever the layout direction. */
@Composable
private fun CodeSample(title: String, code: String, testTag: String, onCopy: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            // Copies the whole code string, not only the part scrolled into view.
            TextButton(onClick = { onCopy(code) }, modifier = Modifier.testTag("${testTag}_copy_button"), content = Slots.copyButtonSmallIcon)
        }
        Surface(shape = RoundedCornerShape(10.dp), color = darkObsidianBackground, border = BorderStroke(1.dp, cardBorder)) {
            // softWrap is off and the text scrolls sideways, so each code line stays on one visual
            // line, as it will be pasted. The padding comes after horizontalScroll, keeping the
            // inset inside the scrolled area.
            Text(
                text = code,
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(10.dp).testTag(testTag),
                color = tealAccentBright,
                softWrap = false,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr)
            )
        }
    }
}
