/*
 * Renders a subscription purchase screen that holds almost no state of its own: every value comes
 * in as a parameter and every action goes out through a callback, so the caller decides each
 * outcome. On each composition it works out a clamped price and rate, a shortfall, an activation
 * flag and the invoice's expiry state from those inputs. It then shows either a success card or
 * the two payment options. Within the direct option it shows a currency picker, an expired notice
 * or the live invoice. Two effects drive loading: one calls onEnterScreen when the device is
 * online, and the other polls the invoice status on each resume. The balance-purchase dialog sits
 * outside the scrolling column and records the plan's end date before the purchase callback runs;
 * the activation check later compares the profile against that baseline.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.R
import com.example.data.AuthRepository
import com.example.data.SubscriptionInvoice
import com.example.data.TopUpInfo
import com.example.data.UserProfile
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.warningAmber
import com.example.ui.screens.SubscribeScreenSlots as Slots

/**
 * The subscribe page: the monthly plan and its price in USD and in SYP at the rate, then two ways
 * to pay it: from the balance (through the confirm dialog) or directly with an invoice paid from
 * ShamCash and checked by its operation number. Every value comes from the caller and every action
 * goes out through a callback.
 */
@Composable
fun SubscribeScreen(
    isOnline: Boolean,
    userProfile: UserProfile?,
    topUpInfo: TopUpInfo?,
    invoice: SubscriptionInvoice?,
    nowMillis: Long,
    selectedCurrency: String,
    isCreatingInvoice: Boolean,
    operationNumber: String,
    isWalletCopied: Boolean,
    isVerifying: Boolean,
    verifyErrorRes: Int?,
    isSubscriptionActivatedSuccess: Boolean,
    showBuyConfirmDialog: Boolean,
    isBuyingSubscription: Boolean,
    onEnterScreen: () -> Unit,
    onPollStatus: () -> Unit,
    onPayFromBalanceClick: () -> Unit,
    onDismissBuyDialog: () -> Unit,
    onConfirmBuy: () -> Unit,
    onCurrencyChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onCreateInvoiceClick: () -> Unit,
    onOperationNumberChange: (String) -> Unit,
    onWalletCopied: () -> Unit,
    onOpenShamCashClick: () -> Unit,
    onVerifyClick: () -> Unit,
    onResetInvoiceClick: () -> Unit,
    onOpenDeposit: () -> Unit,
    onNavigateHome: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read here during composition because the copy button's click lambda is not composable and
    // cannot read a CompositionLocal itself.
    val clipboardManager = LocalClipboardManager.current
    // This owner is a key of the polling effect, so a new owner restarts the effect; it also gives
    // repeatOnLifecycle the lifecycle to follow.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Wallet, rate and profile are loaded on entry and again each time the device comes back
    // online.
    LaunchedEffect(key1 = isOnline) {
        // Keyed only on isOnline, so this runs on first composition and again on each change of
        // connectivity. A switch to offline relaunches the effect, but the check skips the call,
        // and recompositions while online call nothing again.
        if (isOnline) onEnterScreen()
    }
    // As on the invoice screen: one status check per resume while an invoice not under review is
    // shown online.
    LaunchedEffect(lifecycleOwner, invoice?.invoiceNumber, invoice?.status, isOnline) {
        // Polling needs a nonblank invoice number and a status other than review. The review
        // comparison ignores case, so "Review" and "REVIEW" also stop polling. The same test
        // drives the shownInvoice filter below, so polling runs exactly for an invoice that is
        // displayed.
        if (isOnline && !invoice?.invoiceNumber.isNullOrBlank() &&
            !invoice?.status.equals("review", ignoreCase = true)
        ) {
            // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and
            // cancels it when the lifecycle drops below. onPollStatus is not a suspending call, so
            // each resume gives one call. A change to any effect key, such as the status moving
            // from one value to another, cancels the effect and starts it again, which polls once
            // more while resumed.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                onPollStatus()
            }
        }
    }

    // With no profile yet, a profile with blank email and state is built so the code below needs
    // no null checks. Its other fields take UserProfile's defaults, so the price card shows those
    // figures until a real profile arrives.
    val profile = userProfile ?: UserProfile(email = "", state = "")
    // A zero or negative price is shown and invoiced as 1. For example, priceUsd 0 becomes 1, and
    // the USD invoice amount sent is "1".
    val priceUsd = profile.priceUsd.coerceAtLeast(1)
    // The top-up rate wins over the profile's rate whenever top-up info is loaded, because the
    // clamp comes after the choice. For example, topUpInfo.rate 0 is shown as 1 instead of falling
    // back to profile.rate.
    val rate = (topUpInfo?.rate ?: profile.rate).coerceAtLeast(1)
    // Worked out from the profile as it is now, so a deposit made meanwhile counts.
    val missingUsd = AuthRepository.calculateMissingUsdFormatted(1, priceUsd, profile.balanceCents).ifEmpty { null }
    // Any other currency string counts as USD, both for which picker button is marked and for the
    // amount sent when an invoice is created.
    val isSyp = selectedCurrency.equals("SYP", ignoreCase = true)

    // A purchase from the balance confirmed here keeps the plan's end date it started from; a
    // profile with another end date once it is done means the plan was activated or renewed.
    var boughtFromBalance by rememberSaveable { mutableStateOf(false) }
    // Both flags use rememberSaveable, so a rotation or a restored process in the middle of a
    // purchase keeps the baseline. Both are written only in the dialog's confirm handler.
    var accessUntilBeforeBuy by rememberSaveable { mutableStateOf<String?>(null) }
    // The invoice route needs the success flag and an invoice whose purpose is "plan" in any
    // letter case; with a null invoice the purpose comparison is false. The balance route waits
    // until no purchase is in flight and then compares end dates. For example, with a captured
    // baseline of null, a refreshed profile carrying an end date counts as activated. A failed
    // purchase that leaves the date unchanged keeps both options on screen.
    val isActivated = (isSubscriptionActivatedSuccess && invoice?.purpose.equals("plan", ignoreCase = true)) ||
        (boughtFromBalance && !isBuyingSubscription && profile.accessUntil != accessUntilBeforeBuy)

    // The same expiry rules as the invoice screen: the status, or a parsed expiry that has run
    // out; an unreadable expiry never runs out on time alone.
    val shownInvoice = invoice?.takeIf {
        // An invoice under review fails this filter and is handled like no invoice at all, so the
        // currency picker and create button show instead of its details.
        it.invoiceNumber.isNotBlank() && !it.status.equals("review", ignoreCase = true)
    }
    // Compared against nowMillis from the caller, so the countdown moves only when the caller
    // recomposes the screen with a newer time.
    val expiresAtMillis = AuthRepository.parseIsoTimestampMillis(shownInvoice?.expiresAt)
    // Clamped at zero. With an expiry of 10:00:00 and now at 10:00:05, the difference is -5000 ms
    // and is stored as 0. That marks the invoice expired below and never produces a negative
    // countdown.
    val remainingMillis = expiresAtMillis?.let { (it - nowMillis).coerceAtLeast(0L) }
    // An expired or cancelled status, in any letter case, ends the invoice even while time is
    // left. A null shownInvoice is never expired, so that case falls to the currency picker
    // instead.
    val isInvoiceExpired = shownInvoice != null && (
        shownInvoice.status.equals("expired", ignoreCase = true) ||
            shownInvoice.status.equals("cancelled", ignoreCase = true) ||
            (remainingMillis != null && remainingMillis <= 0L)
        )
    // Uses the invoice's own identifier when it is nonblank, then the top-up wallet, then a blank
    // string. A blank string shows the loading placeholder and disables the copy button.
    val walletAddress = shownInvoice?.identifier?.takeIf { it.isNotBlank() } ?: topUpInfo?.walletAddress ?: ""

    // The outer column fills the screen and keeps its content clear of the status and navigation
    // bars. Its children are centred, so the header and body, both capped in width, sit in the
    // middle of wide screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("subscribe_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // widthIn comes before fillMaxWidth, so the header fills narrow screens but stops at 560
        // dp, the same cap as the body.
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Forty-eight dp keeps the back button at the usual minimum touch size even though its
            // icon is smaller.
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("subscribe_back_button")
            ) {
                Slots.backIcon(currentComposer, 0)
            }
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = stringResource(R.string.subscribe_screen_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }

        // weight(1f) gives the body all the height left under the header. The modifier order
        // matters: clipToBounds before verticalScroll stops scrolled content from drawing over the
        // header. Padding after verticalScroll pads the scrolled content rather than the viewport,
        // so the last card keeps its 24 dp bottom gap when scrolled to the end.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // -- The plan and its price --
            SubscriptionCard(testTag = "subscribe_plan_card", borderColor = tealPrimary.copy(alpha = 0.6f)) {
                // The card heading and the plan badge are pushed to opposite ends of one row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.subscribe_page_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Surface(shape = RoundedCornerShape(10.dp), color = tealDarkContainer) {
                        Text(
                            text = stringResource(R.string.subscribe_plan_badge),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = tealAccentBright,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
                // Shows the clamped priceUsd, so a zero price reads 1 here, in the rate line and
                // in the dialog alike.
                LabelValueRow(
                    label = stringResource(R.string.subscribe_page_plan_price_label),
                    value = stringResource(R.string.subscribe_page_plan_price_value, priceUsd.toString()),
                    valueColor = tealAccentBright
                )
                // The SYP figure is profile.priceSyp as given, not priceUsd times rate. It is not
                // clamped either, so this line and the rate line can disagree when the profile's
                // values do.
                Text(
                    text = stringResource(R.string.subscribe_price_syp_format, profile.priceSyp.toString()),
                    modifier = Modifier.testTag("subscribe_price_syp_text"),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                // Puts the clamped USD price next to the chosen rate, which may come from the
                // top-up info rather than the profile.
                Text(
                    text = stringResource(R.string.subscribe_usd_and_rate_format, priceUsd.toString(), rate.toString()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                HorizontalDivider(color = darkCardBorder)
                // The balance shown comes from balanceUsd, while the shortfall above is computed
                // from balanceCents; the two are separate profile fields.
                LabelValueRow(
                    label = stringResource(R.string.subscribe_page_current_balance_label),
                    value = stringResource(R.string.subscribe_price_usd_format, profile.balanceUsd)
                )
            }

            // Once activated, only the success card follows the price card; nothing below it in
            // this column is composed.
            if (isActivated) {
                // -- Activated: the way back home --
                SubscriptionCard(testTag = "subscribe_success_card", borderColor = statusConnectedTeal) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .align(Alignment.CenterHorizontally),
                        tint = statusConnectedTeal
                    )
                    Text(
                        text = stringResource(R.string.subscribe_direct_activated_success),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center
                    )
                    // Only reports the click through onNavigateHome; the caller performs the
                    // navigation.
                    Button(
                        onClick = onNavigateHome,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .testTag("subscribe_return_home_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                    ) {
                        Slots.returnHomeButton(this)
                    }
                }
                // Leaves the inner scrolling column's content lambda, so neither option card is
                // composed. The confirm dialog sits outside this lambda and still appears if
                // showBuyConfirmDialog is true.
                return@Column
            }

            // This warning and the shortfall lines in the balance option share the same null check
            // on missingUsd, so they always appear and vanish together.
            if (missingUsd != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.WarningAmber,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = warningAmber
                    )
                    Text(
                        text = stringResource(R.string.subscribe_missing_balance_warning),
                        color = warningAmber,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // -- Option 1: pay from the balance --
            SubscriptionCard(testTag = "subscribe_balance_option_card") {
                Text(
                    text = stringResource(R.string.subscribe_option_balance_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = stringResource(R.string.subscribe_option_balance_subtitle),
                    color = tealAccentBright,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = stringResource(R.string.subscribe_option_balance_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                if (missingUsd != null) {
                    // The figure is the helper's already formatted string placed into the resource
                    // text; it is not recomputed here.
                    Text(
                        text = stringResource(R.string.subscribe_option_balance_missing_format, missingUsd),
                        modifier = Modifier.testTag("subscribe_balance_missing_text"),
                        color = warningAmber,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // Only reports the tap through onOpenDeposit. The shortfall is worked out from
                    // the profile as it is now, so a deposit made meanwhile clears these lines
                    // once the profile refreshes.
                    TextButton(
                        onClick = onOpenDeposit,
                        modifier = Modifier.testTag("subscribe_balance_deposit_link")
                    ) {
                        Slots.depositLinkButton(this)
                    }
                }
                // A shortfall does not disable this button; only being offline or a purchase in
                // flight does. It only reports the click. The confirm dialog appears when the
                // caller sets showBuyConfirmDialog.
                Button(
                    onClick = onPayFromBalanceClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .testTag("subscribe_pay_from_balance_button"),
                    enabled = isOnline && !isBuyingSubscription,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                ) {
                    // The spinner and progress text replace the label for as long as
                    // isBuyingSubscription is true, matching the disabled state above.
                    if (isBuyingSubscription) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(stringResource(R.string.subscription_buying_progress), fontWeight = FontWeight.Bold)
                    } else {
                        Text(stringResource(R.string.subscribe_option_balance_button), fontWeight = FontWeight.Bold)
                    }
                }
            }

            // -- Option 2: pay directly with an invoice --
            SubscriptionCard(testTag = "subscribe_direct_option_card") {
                Text(
                    text = stringResource(R.string.subscribe_option_direct_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = stringResource(R.string.subscribe_option_direct_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // There are three states. With no shown invoice come the picker and create button;
                // with an expired one, a notice and a reset. Otherwise the live invoice is shown.
                // In the last two branches shownInvoice is smart-cast to non-null because this
                // check failed.
                if (shownInvoice == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each pair holds the code sent to onCurrencyChange and its label. The
                        // test tag carries the code, for example subscribe_direct_currency_SYP.
                        listOf(
                            "USD" to R.string.subscribe_direct_currency_usd_option,
                            "SYP" to R.string.subscribe_direct_currency_syp_option
                        ).forEach { (currency, label) ->
                            val selected = isSyp == (currency == "SYP")
                            // The test isSyp == (currency == "SYP") marks exactly one button. With
                            // selectedCurrency "usd", isSyp is false, so USD (false == false) is
                            // selected and SYP (true == false) is not.
                            OutlinedButton(
                                onClick = { onCurrencyChange(currency) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("subscribe_direct_currency_$currency"),
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, if (selected) tealAccentBright else darkCardBorder),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (selected) tealDarkContainer else Color.Transparent,
                                    contentColor = if (selected) tealAccentBright else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            ) {
                                Text(stringResource(label))
                            }
                        }
                    }
                    // The invoice is for the plan's price in the chosen currency.
                    Button(
                        onClick = {
                            onAmountChange(if (isSyp) profile.priceSyp.toString() else priceUsd.toString())
                            onCreateInvoiceClick()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .testTag("subscribe_direct_create_invoice_button"),
                        enabled = isOnline && !isCreatingInvoice,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                    ) {
                        // While an invoice is being created, the spinner replaces the label and
                        // the button is disabled, which keeps a second tap from sending another
                        // create request.
                        if (isCreatingInvoice) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(stringResource(R.string.subscribe_loading_invoice), fontWeight = FontWeight.Bold)
                        } else {
                            Text(stringResource(R.string.subscribe_direct_create_invoice_button), fontWeight = FontWeight.Bold)
                        }
                    }
                } else if (isInvoiceExpired) {
                    // Shown only for an invoice that passed the filter above but ran out by status
                    // or by time.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                        Text(
                            text = stringResource(R.string.subscribe_invoice_expired_message),
                            modifier = Modifier.testTag("subscribe_invoice_expired_text"),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    // Uses the same reset callback as the new-invoice link in the live state; only
                    // the caller decides what a reset clears.
                    Button(
                        onClick = onResetInvoiceClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                    ) {
                        Text(stringResource(R.string.subscribe_create_new_invoice_button), fontWeight = FontWeight.Bold)
                    }
                } else {
                    HorizontalDivider(color = darkCardBorder)
                    // A shownInvoice here is known to have a nonblank number, so this line never
                    // shows an empty invoice number.
                    Text(
                        text = stringResource(R.string.subscribe_invoice_number_format, shownInvoice.invoiceNumber),
                        modifier = Modifier.testTag("subscribe_invoice_number_text"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                    // The amount follows the invoice's own currency, not the picker's selection.
                    // SYP invoices show their amount, and all others show the credited USD figure.
                    Text(
                        text = if (shownInvoice.currency.equals("SYP", ignoreCase = true)) {
                            stringResource(R.string.subscribe_amount_syp_format, shownInvoice.amount)
                        } else {
                            stringResource(R.string.subscribe_price_usd_format, shownInvoice.creditedUsdFormatted)
                        },
                        color = tealAccentBright,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                    )
                    // Without a readable expiry there is no countdown to show.
                    if (remainingMillis != null) {
                        // Reached only with a readable expiry. The time check above has already
                        // passed, so remainingMillis is above zero here.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Timer,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = tealAccentBright
                            )
                            Text(
                                text = stringResource(R.string.subscribe_expires_countdown_label),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Turns amber below 300000 ms, which is five minutes. For example,
                            // 299999 ms shows amber, while exactly 300000 ms stays teal.
                            Text(
                                text = formatInvoiceCountdownMinutesSeconds(remainingMillis),
                                modifier = Modifier.testTag("subscribe_countdown_text"),
                                color = if (remainingMillis < 300_000L) warningAmber else tealAccentBright,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                    }
                    Text(
                        text = stringResource(R.string.subscribe_wallet_label),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                    // The wallet box always shows, even before an address is known, so the copy
                    // button sits in the same place in every state.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = darkSlateSurfaceVariant,
                        border = BorderStroke(1.dp, darkCardBorder)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weight 1 lets a long address wrap within the space left beside the
                            // copy button instead of pushing it off the row.
                            Text(
                                text = walletAddress.ifBlank { stringResource(R.string.subscribe_wallet_loading_placeholder) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("subscribe_wallet_text"),
                                color = tealAccentBright,
                                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                            )
                            // Copies exactly the walletAddress shown, then reports the copy. The
                            // caller's isWalletCopied flag then switches the colour, icon and
                            // label to the copied state.
                            FilledTonalButton(
                                onClick = {
                                    clipboardManager.setText(AnnotatedString(walletAddress))
                                    onWalletCopied()
                                },
                                enabled = walletAddress.isNotBlank(),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = tealDarkContainer,
                                    contentColor = if (isWalletCopied) statusConnectedTeal else tealAccentBright
                                )
                            ) {
                                // The check icon and the copied label are both driven by the same
                                // isWalletCopied flag, so they always change together.
                                Icon(
                                    imageVector = if (isWalletCopied) Icons.Filled.CheckCircle else Icons.Filled.ContentCopy,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    stringResource(
                                        if (isWalletCopied) R.string.subscribe_copied_badge else R.string.subscribe_copy_button
                                    )
                                )
                            }
                        }
                    }
                    // Only reports the tap through onOpenShamCashClick. The operation number from
                    // that payment is entered in the field below.
                    Button(
                        onClick = onOpenShamCashClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = statusConnectedTeal, contentColor = Color.White)
                    ) {
                        Text(stringResource(R.string.subscribe_open_shamcash_to_pay_button))
                    }
                    // The number keyboard only suggests digits; anything typed or pasted goes
                    // straight to onOperationNumberChange without filtering here. The field is
                    // locked while a check runs, so the number cannot change under it.
                    OutlinedTextField(
                        value = operationNumber,
                        onValueChange = onOperationNumberChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("subscribe_operation_number_input"),
                        enabled = !isVerifying,
                        label = { Text(stringResource(R.string.subscribe_operation_number_label)) },
                        placeholder = { Text(stringResource(R.string.subscribe_operation_number_placeholder)) },
                        supportingText = { Text(stringResource(R.string.subscribe_operation_number_hint)) },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = tealAccentBright,
                            unfocusedBorderColor = darkCardBorder,
                            focusedContainerColor = darkSlateSurfaceVariant,
                            unfocusedContainerColor = darkSlateSurfaceVariant
                        )
                    )
                    // The caller passes a string resource id, which is resolved here; null hides
                    // the line.
                    if (verifyErrorRes != null) {
                        Text(
                            text = stringResource(verifyErrorRes),
                            modifier = Modifier.testTag("subscribe_verify_error_text"),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                    // A blank number still reaches the view model, which answers it with its own
                    // error.
                    Button(
                        onClick = onVerifyClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .testTag("subscribe_verify_button"),
                        enabled = isOnline && !isVerifying,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                    ) {
                        // While a check runs, the spinner replaces the label and the button is
                        // disabled, so only one verification is in flight from this screen.
                        if (isVerifying) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(stringResource(R.string.subscribe_verifying_button), fontWeight = FontWeight.Bold)
                        } else {
                            Text(stringResource(R.string.subscribe_verify_now_button), fontWeight = FontWeight.Bold)
                        }
                    }
                    // Offers the same reset while the invoice is still valid, so a live invoice
                    // can be dropped without waiting for it to expire.
                    TextButton(onClick = onResetInvoiceClick, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                        Text(stringResource(R.string.subscribe_new_invoice_button), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }

    // Composed outside the scrolling column, so it depends only on showBuyConfirmDialog and still
    // shows after activation if the caller leaves the flag set.
    if (showBuyConfirmDialog) {
        // A tap outside the dialog or a back press calls onDismissBuyDialog, the same as the
        // cancel button. The confirm button sets boughtFromBalance and copies the current
        // accessUntil before calling onConfirmBuy, so the baseline is the end date as it was
        // before the purchase started. It is disabled offline or while buying, which keeps a
        // double tap from starting a second purchase.
        AlertDialog(
            onDismissRequest = onDismissBuyDialog,
            modifier = Modifier.testTag("subscribe_buy_confirm_dialog"),
            containerColor = darkSlateSurface,
            icon = { Slots.buyConfirmIcon(currentComposer, 0) },
            title = { Slots.buyConfirmTitle(currentComposer, 0) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(R.string.subscription_k15_confirm_dialog_message),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    // Repeats the clamped price from the plan card, so the dialog and the card
                    // always show the same figure.
                    LabelValueRow(
                        label = stringResource(R.string.subscribe_page_plan_price_label),
                        value = stringResource(R.string.subscribe_page_plan_price_value, priceUsd.toString()),
                        valueColor = tealAccentBright
                    )
                    // Labelled as the balance before the purchase, but it reads the current
                    // profile. If the profile refreshes while the dialog is still open, this value
                    // changes with it.
                    LabelValueRow(
                        label = stringResource(R.string.subscription_buy_confirm_balance_before),
                        value = stringResource(R.string.subscribe_price_usd_format, profile.balanceUsd)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        boughtFromBalance = true
                        accessUntilBeforeBuy = profile.accessUntil
                        onConfirmBuy()
                    },
                    modifier = Modifier.testTag("subscribe_buy_confirm_button"),
                    enabled = isOnline && !isBuyingSubscription,
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                ) {
                    Slots.buyConfirmButton(this)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissBuyDialog) {
                    Slots.buyConfirmCancelButton(this)
                }
            }
        )
    }
}
