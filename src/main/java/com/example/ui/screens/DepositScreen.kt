/*
 * Renders the deposit screen as a stateless composable. Every value it shows arrives as a
 * parameter and every user action leaves through a callback, so the caller owns all state and
 * recomposes the screen with new values. On first composition it asks the caller to reset a plan
 * or review invoice, and each time connectivity turns on it calls onEnterScreen. From its inputs
 * it derives an exchange rate, which currency is selected, a live conversion from AuthRepository
 * and whether an existing invoice can still be opened. A fixed header sits above a scrolling
 * column of cards, and DepositLiveCalcRow draws each line of the calculation card.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.AuthRepository
import com.example.data.HistoryTopUpItem
import com.example.data.SubscriptionInvoice
import com.example.data.TopUpInfo
import com.example.data.UserProfile
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.warningAmber
import kotlin.ranges.coerceAtLeast

/**
 * Builds the whole deposit screen from caller-owned state. The amount text is shared: amountInput
 * and onAmountChange feed both the main amount field and the manual form's amount field. nowMillis
 * is only compared against the invoice expiry, so the open-invoice card hides after expiry only
 * when the caller recomposes with a newer time. Flags such as isCreatingInvoice and
 * isManualSubmitting only disable fields and swap button labels here; the callbacks do the actual
 * work.
 */
@Composable
fun DepositScreen(
    isOnline: Boolean,
    topUpInfo: TopUpInfo?,
    userProfile: UserProfile?,
    invoice: SubscriptionInvoice?,
    nowMillis: Long,
    isDataLoaded: Boolean,
    amountInput: String,
    selectedCurrency: String,
    amountErrorRes: Int?,
    usdAmountValue: Double?,
    isCreatingInvoice: Boolean,
    @Suppress("UNUSED_PARAMETER") isPolling: Boolean,
    showPendingInvoice: Boolean,
    statusRes: Int?,
    operationNumber: String,
    isRefreshing: Boolean,
    onEnterScreen: () -> Unit,
    onPollStatus: () -> Unit,
    onCurrencyChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onOperationNumberChange: (String) -> Unit,
    onWalletCopied: () -> Unit,
    onOpenShamCashClick: () -> Unit,
    onCreateInvoiceClick: () -> Unit,
    onResetInvoiceClick: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onVerifyClick: () -> Unit,
    onNavigateBack: () -> Unit,
    onOpenInvoiceClick: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") historyItems: List<HistoryTopUpItem> = emptyList(),
    showManualForm: Boolean = false,
    isManualSubmitting: Boolean = false,
    showAmountFields: Boolean = false,
    manualErrorRes: Int? = null,
    @Suppress("UNUSED_PARAMETER") onRetryClick: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onCancelClick: () -> Unit = {},
    onManualSubmitClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Keyed on Unit, so this runs once per entry into composition and reads invoice as it was on
    // that first frame. An invoice that turns into a plan or review invoice later does not trigger
    // a reset from here. Example: invoice with purpose "PLAN" and status "pending" matches,
    // because both comparisons ignore case.
    LaunchedEffect(Unit) {
        if (invoice != null && (
                invoice.purpose.equals("plan", ignoreCase = true) ||
                    invoice.status.equals("review", ignoreCase = true)
                )
        ) {
            onResetInvoiceClick()
        }
    }
    // Keyed on isOnline, so the effect restarts on every change of that flag. Opening the screen
    // while online calls onEnterScreen once, and going offline then back online calls it again. A
    // change to false runs the block but does nothing.
    LaunchedEffect(key1 = isOnline) {
        if (isOnline) {
            onEnterScreen()
        }
    }

    // Falls back from topUpInfo to userProfile to a fixed default, then clamps to at least 1 so
    // the calculation never receives zero or a negative rate. Only null falls through, not zero.
    // Example: topUpInfo.rate = 0 stays 0 and is clamped to 1, even when userProfile has a rate.
    // Example: topUpInfo null and profile rate null gives the default.
    val rate = (topUpInfo?.rate ?: userProfile?.rate ?: 147).coerceAtLeast(1)
    // Only "SYP" in any letter case selects the SYP side; any other string, including an empty
    // one, is treated as USD. Example: "syp" gives false, while "EUR" gives true and highlights
    // the USD button.
    val isUsd = !selectedCurrency.equals("SYP", ignoreCase = true)
    // Recomputed on every recomposition without remember, from the raw text and the clamped rate
    // above. Its formatted fields feed the live calculation card directly.
    val calculation = AuthRepository.computeDepositLiveCalculation(amountInput, selectedCurrency, rate)

    // A null result here makes the expiry test below pass, so an invoice without a usable expiry
    // stays openable until its status changes. The comparison is strict: with expiresAt at 1000 ms
    // and nowMillis at 1000 the invoice is already inactive, while at 999 it is still active.
    val invoiceExpiresAtMillis = AuthRepository.parseIsoTimestampMillis(invoice?.expiresAt)
    // An invoice can still be opened only while it is a top-up that is neither under review, expired nor cancelled
    val hasActiveInvoice = invoice != null &&
        invoice.invoiceNumber.isNotBlank() &&
        !invoice.purpose.equals("plan", ignoreCase = true) &&
        !invoice.status.equals("review", ignoreCase = true) &&
        !invoice.status.equals("expired", ignoreCase = true) &&
        !invoice.status.equals("cancelled", ignoreCase = true) &&
        (invoiceExpiresAtMillis == null || invoiceExpiresAtMillis > nowMillis)

    // Creation needs a connection, no request already in flight and some non-whitespace amount
    // text. A text of only spaces counts as blank and keeps the button disabled.
    val createInvoiceEnabled = isOnline && !isCreatingInvoice && amountInput.isNotBlank()

    // Fills the screen and pads below the status bar. Horizontal centring keeps the 560 dp wide
    // header and body in the middle on wide displays.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .testTag("deposit_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the same 560 dp cap as the scrolling body, so the header lines up with the cards
        // beneath it.
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 48 dp size gives the back arrow a full touch target and matches the spacer on
            // the opposite side.
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("deposit_back_button")
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
            Text(
                text = stringResource(R.string.deposit_screen_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // Mirrors the back button's 48 dp width. Under SpaceBetween this keeps the title
            // centred instead of pushed right.
            Spacer(modifier = Modifier.size(48.dp))
        }

        // weight(1f) gives this column all the height left under the header, so only the body
        // scrolls. clipToBounds stops scrolled cards from drawing over the header. The padding
        // comes after verticalScroll, so it is part of the scrolled content and the 24 dp bottom
        // gap scrolls into view with the last card.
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
            // An indeterminate progress bar, shown and hidden with an animation whenever the
            // caller flips showAmountFields.
            AnimatedVisibility(visible = showAmountFields) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = tealPrimary
                )
            }

            // Driven only by the caller's showPendingInvoice flag and independent of
            // hasActiveInvoice. Both can be visible at once, and both use the same title string.
            AnimatedVisibility(visible = showPendingInvoice) {
                Text(
                    text = stringResource(R.string.deposit_pending_invoice_card_title),
                    color = tealAccentBright,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Appears only when the derived hasActiveInvoice is true. The open button passes no
            // invoice data; onOpenInvoiceClick must find the invoice itself.
            AnimatedVisibility(visible = hasActiveInvoice) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("deposit_pending_invoice_card"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = tealDarkContainer),
                    border = BorderStroke(1.dp, tealPrimary)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the icon and title take the spare width, so the open
                        // button keeps its natural size at the right edge.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ReceiptLong,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = tealAccentBright
                            )
                            Text(
                                text = stringResource(R.string.deposit_pending_invoice_card_title),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(
                            onClick = onOpenInvoiceClick,
                            modifier = Modifier
                                .heightIn(min = 42.dp)
                                .testTag("deposit_open_invoice_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = tealPrimary,
                                contentColor = Color.White
                            )
                        ) {
                            Text(
                                stringResource(R.string.deposit_pending_invoice_open_button),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // -- Payment method card --
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("deposit_payment_method_card"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                border = BorderStroke(1.dp, darkCardBorder)
            ) {
                // Static text with no click handling; the card only names the payment method.
                Text(
                    text = stringResource(R.string.deposit_payment_method_card_text),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
            }

            // -- Amount input card --
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("deposit_amount_input_card"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                border = BorderStroke(1.dp, darkCardBorder)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each currency button takes half the row through weight(1f). The selected
                    // currency is drawn as a filled Button and the other as an OutlinedButton.
                    // Each always sends its fixed code, so tapping the already-selected one still
                    // calls onCurrencyChange.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // isUsd decides both branches. Exactly one button is filled at a time, and
                        // the two test tags stay the same whichever style is drawn.
                        if (isUsd) {
                            Button(
                                onClick = { onCurrencyChange("USD") },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("currency_usd_button"),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tealPrimary,
                                    contentColor = Color.White
                                )
                            ) {
                                Text(stringResource(R.string.topup_currency_usd), fontWeight = FontWeight.Bold)
                            }
                        } else {
                            OutlinedButton(
                                onClick = { onCurrencyChange("USD") },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("currency_usd_button"),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.onSurface
                                ),
                                border = BorderStroke(1.dp, darkCardBorder)
                            ) {
                                Text(stringResource(R.string.topup_currency_usd))
                            }
                        }
                        if (!isUsd) {
                            Button(
                                onClick = { onCurrencyChange("SYP") },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("currency_syp_button"),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tealPrimary,
                                    contentColor = Color.White
                                )
                            ) {
                                Text(stringResource(R.string.topup_currency_syp), fontWeight = FontWeight.Bold)
                            }
                        } else {
                            OutlinedButton(
                                onClick = { onCurrencyChange("SYP") },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("currency_syp_button"),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.onSurface
                                ),
                                border = BorderStroke(1.dp, darkCardBorder)
                            ) {
                                Text(stringResource(R.string.topup_currency_syp))
                            }
                        }
                    }

                    // Disabled while an invoice is being created, so the amount cannot be edited
                    // during that request. USD gets a decimal keyboard, while SYP gets a number
                    // keyboard. The keyboard type only changes what the user is offered;
                    // onAmountChange still receives whatever text arrives.
                    OutlinedTextField(
                        value = amountInput,
                        onValueChange = onAmountChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("topup_amount_input"),
                        enabled = !isCreatingInvoice,
                        readOnly = false,
                        label = { Text(stringResource(if (isUsd) R.string.topup_amount_label_usd else R.string.topup_amount_label_syp)) },
                        placeholder = {
                            Text(
                                stringResource(
                                    if (isUsd) {
                                        // The hint resource changes with the currency, as the
                                        // label does.
                                        R.string.topup_amount_hint_usd
                                    } else {
                                        R.string.topup_amount_hint_syp
                                    }
                                )
                            )
                        },
                        isError = amountErrorRes != null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (isUsd) KeyboardType.Decimal else KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = darkSlateSurfaceVariant,
                            unfocusedContainerColor = darkSlateSurfaceVariant,
                            focusedBorderColor = tealAccentBright,
                            unfocusedBorderColor = darkCardBorder
                        )
                    )
                    // A fixed resource string; nothing on this screen checks the amount against
                    // these limits. Validation results come in through amountErrorRes.
                    Text(
                        text = stringResource(R.string.deposit_limits_min_1_max_200),
                        modifier = Modifier.testTag("deposit_limits_info_text"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    // The error resource is chosen by the caller. When usdAmountValue is present
                    // it is formatted by AuthRepository and passed as a format argument, so the
                    // caller must pair a value with a resource that has a placeholder for it.
                    if (amountErrorRes != null) {
                        Text(
                            text = if (usdAmountValue != null) {
                                stringResource(amountErrorRes, AuthRepository.formatUsdAmount(usdAmountValue))
                            } else {
                                stringResource(amountErrorRes)
                            },
                            modifier = Modifier.testTag("deposit_amount_validation_error"),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                }
            }

            // -- Live calculation card --
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("deposit_live_calculation_card"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                border = BorderStroke(1.dp, darkCardBorder)
            ) {
                // Every row reads a formatted field from calculation. The rate row shows
                // calculation.rate, the value the calculation returned, rather than the local rate
                // directly.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    DepositLiveCalcRow(
                        label = stringResource(R.string.deposit_live_calc_usd_label),
                        value = stringResource(R.string.deposit_live_calc_usd_value_format, calculation.amountUsdFormatted),
                        testTag = "deposit_live_calc_usd_value"
                    )
                    HorizontalDivider(color = darkCardBorder)
                    DepositLiveCalcRow(
                        label = stringResource(R.string.deposit_live_calc_syp_label),
                        value = stringResource(R.string.deposit_live_calc_syp_value_format, calculation.amountSypFormatted),
                        testTag = "deposit_live_calc_syp_value"
                    )
                    HorizontalDivider(color = darkCardBorder)
                    DepositLiveCalcRow(
                        label = stringResource(R.string.deposit_live_calc_rate_label),
                        value = stringResource(R.string.deposit_live_calc_rate_value_format, calculation.rate),
                        testTag = "deposit_live_calc_rate_value"
                    )
                    HorizontalDivider(color = darkCardBorder)
                    // The credited amount reuses the USD value format. It is the only highlighted
                    // row, drawn in the accent colour.
                    DepositLiveCalcRow(
                        label = stringResource(R.string.deposit_live_calc_credited_label),
                        value = stringResource(R.string.deposit_live_calc_usd_value_format, calculation.creditedUsdFormatted),
                        testTag = "deposit_live_calc_credited_value",
                        highlighted = true
                    )
                }
            }

            // -- Create deposit invoice action --
            Button(
                onClick = onCreateInvoiceClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("create_topup_invoice_button"),
                enabled = createInvoiceEnabled,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tealPrimary,
                    contentColor = Color.White
                )
            ) {
                // While creating, a small spinner and a progress label replace the normal label.
                // The button is also disabled through createInvoiceEnabled during that time.
                if (isCreatingInvoice) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.topup_creating_invoice),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                } else {
                    Text(
                        stringResource(R.string.topup_create_invoice_button),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }

            // Shown only when the caller sets showManualForm. The form collects an operation
            // number and reuses the shared amount text.
            AnimatedVisibility(visible = showManualForm) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("manual_deposit_form_card"),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                    border = BorderStroke(1.dp, warningAmber.copy(alpha = 0.5f))
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(R.string.manual_deposit_card_title),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )

                        // Disabled during a manual submit. The number keyboard and the Next action
                        // move the user towards the amount field below. isError is fixed to false;
                        // manual errors appear in the banner further down.
                        OutlinedTextField(
                            value = operationNumber,
                            onValueChange = onOperationNumberChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("manual_deposit_operation_number_input"),
                            enabled = !isManualSubmitting,
                            readOnly = false,
                            label = { Text(stringResource(R.string.deposit_operation_number_label)) },
                            placeholder = { Text(stringResource(R.string.deposit_operation_number_hint)) },
                            isError = false,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = darkSlateSurfaceVariant,
                                unfocusedContainerColor = darkSlateSurfaceVariant,
                                focusedBorderColor = tealAccentBright,
                                unfocusedBorderColor = darkCardBorder
                            )
                        )

                        // Bound to the same amountInput and onAmountChange as the main amount
                        // field, so typing in either field changes both. Unlike the main field, it
                        // always offers a decimal keyboard whatever the selected currency.
                        OutlinedTextField(
                            value = amountInput,
                            onValueChange = onAmountChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("manual_deposit_amount_input"),
                            enabled = !isManualSubmitting,
                            readOnly = false,
                            label = { Text(stringResource(R.string.deposit_manual_transferred_amount_label)) },
                            isError = false,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = darkSlateSurfaceVariant,
                                unfocusedContainerColor = darkSlateSurfaceVariant,
                                focusedBorderColor = tealAccentBright,
                                unfocusedBorderColor = darkCardBorder
                            )
                        )

                        // The banner fades in and out as manualErrorRes becomes set or cleared.
                        AnimatedVisibility(visible = manualErrorRes != null) {
                            // The banner stays composed while it animates out, by then the error may already be gone
                            if (manualErrorRes != null) {
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("manual_deposit_error_banner"),
                                    shape = RoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.25f),
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f))
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.ErrorOutline,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = MaterialTheme.colorScheme.error
                                        )
                                        Text(
                                            text = stringResource(manualErrorRes),
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                                        )
                                    }
                                }
                            }
                        }

                        // Submitting needs a connection, no submit in flight and non-blank text in
                        // both the operation number and the shared amount. Example: operation
                        // number "123" with amount "  " stays disabled.
                        Button(
                            onClick = onManualSubmitClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("manual_deposit_submit_button"),
                            enabled = isOnline && !isManualSubmitting && operationNumber.isNotBlank() && amountInput.isNotBlank(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = tealPrimary,
                                contentColor = Color.White
                            )
                        ) {
                            // While submitting, a spinner and progress label replace the shield
                            // icon and submit label.
                            if (isManualSubmitting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(
                                    stringResource(R.string.manual_deposit_submitting_button),
                                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.VerifiedUser,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    stringResource(R.string.manual_deposit_submit_button),
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one line of the live calculation card, with the label on the left and the value pushed to
 * the right by SpaceBetween. highlighted only switches the value to the accent colour.
 */
@Composable
private fun DepositLiveCalcRow(
    label: String,
    value: String,
    testTag: String,
    highlighted: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // The test tag sits on the value Text alone, so tests read the computed value without the
        // label.
        Text(
            text = value,
            modifier = Modifier.testTag(testTag),
            color = if (highlighted) tealAccentBright else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}
