/*
 * Renders an invoice payment screen that holds no business state. Every value it shows arrives as
 * a parameter, and every user action leaves through a callback, so the caller must feed results
 * such as verification errors, copy feedback and submit progress back in. On each composition it
 * derives an expiry flag, a remaining-time value, the wallet address, the currency and the amount
 * label from the invoice. Those derived values then drive the border colours, the timer text and
 * whether verification is allowed. A lifecycle-bound effect asks the caller for a status poll
 * while the invoice is live. A manual-deposit form shares the operation-number and amount inputs
 * with the rest of the screen, and formatInvoiceCountdownMinutesSeconds turns the remaining
 * milliseconds into the mm:ss timer text.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.warningAmber
import java.util.Locale

/**
 * Composes a fixed top bar over a scrolling stack of cards for one invoice. Apart from scroll and
 * animation state it remembers nothing, so after a callback the screen only changes when the
 * caller passes new parameters. operationNumber and onOperationNumberChange feed both the verify
 * field and the manual field. amountInput feeds both the manual amount field and the amount label
 * shown when there is no invoice. remainingMillis is subtracted from the parsed expiry value, so
 * the caller has to supply it on the same time base and keep updating it for the timer to move.
 */
@Composable
fun InvoiceScreen(
    isOnline: Boolean,
    info: TopUpInfo?,
    invoice: SubscriptionInvoice?,
    remainingMillis: Long,
    amountInput: String,
    selectedCurrency: String,
    operationNumber: String,
    isWalletCopied: Boolean,
    isVerifying: Boolean,
    verifyErrorRes: Int?,
    isManualDepositVisible: Boolean,
    isManualSubmitting: Boolean,
    isSectionVisible: Boolean,
    manualErrorRes: Int?,
    onPollStatus: () -> Unit,
    onAmountChange: (String) -> Unit,
    onOperationNumberChange: (String) -> Unit,
    onWalletCopied: () -> Unit,
    onOpenShamCashClick: () -> Unit,
    onVerifyClick: () -> Unit,
    onOpenManualDepositForm: () -> Unit,
    onCloseManualDepositForm: () -> Unit,
    onSubmitManualDeposit: () -> Unit,
    onResetInvoiceClick: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Physical back navigates back.
    BackHandler(onBack = onNavigateBack)

    // Read from the composition so the copy button can write the wallet address straight to the
    // system clipboard, without going through a callback.
    val clipboardManager = LocalClipboardManager.current
    // Used both as a key of the poll effect and as the lifecycle whose RESUMED state gates each
    // poll call, so a new owner restarts the effect.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Status poll only while online with an active invoice that is not under review;
    // repeatOnLifecycle(RESUMED) pauses it when backgrounded.
    LaunchedEffect(lifecycleOwner, invoice?.invoiceNumber, invoice?.status, isOnline) {
        // Polling needs three things: the device is online, the invoice has a non-blank number,
        // and its status is not "review" in any letter case. A null status goes through the
        // nullable String.equals, which returns false against "review", so a missing status still
        // allows polling. When any effect key changes, the running effect is cancelled and this
        // check runs again. For example, the status turning "review" or the device going offline
        // stops further calls.
        if (isOnline && !invoice?.invoiceNumber.isNullOrBlank() &&
            !invoice?.status.equals("review", ignoreCase = true)
        ) {
            // repeatOnLifecycle starts the block on each entry into RESUMED, including at once if
            // the owner is already resumed, and cancels it when the owner drops below RESUMED.
            // Because onPollStatus is a plain non-suspending lambda, this code calls it once per
            // entry into RESUMED and returns. It does not loop; the effect itself stays suspended
            // until its keys change or it leaves the composition.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                onPollStatus()
            }
        }
    }

    // The parse result is nullable. When it is null, the countdown uses the fixed fallback below,
    // and the invoice can no longer expire by time, only by status.
    val expiresAtMillis = AuthRepository.parseIsoTimestampMillis(invoice?.expiresAt)
    // The single value that both the remaining-time calculation and the timeout clause of
    // isExpired read.
    val countdownTargetMillis = expiresAtMillis
    // Only read in the branch where no expiry was parsed. There it is 1,800,000 ms for an existing
    // invoice, which the formatter shows as "30:00", or 0 with no invoice, shown as "00:00".
    val initialCountdownMillis = countdownTargetMillis ?: if (invoice != null) 1_800_000L else 0L
    // Remaining time is the expiry value minus remainingMillis, floored at zero. Example: expiry
    // 5,000,000 and remainingMillis 4,100,000 give 900,000 ms, shown as "15:00". With
    // remainingMillis 5,200,000 the result is -200,000, which is clamped to 0 and marks the
    // invoice expired below.
    val remainingCountdownMillis = if (countdownTargetMillis != null) {
        (countdownTargetMillis - remainingMillis).coerceAtLeast(0L)
    } else {
        // Without a parsed expiry this value is constant, so the timer stays still whatever
        // remainingMillis does.
        initialCountdownMillis
    }
    // Expired covers five cases: no invoice, a blank or null invoice number, status "expired" or
    // "cancelled" in any letter case, or a parsed expiry whose remaining time has reached zero.
    // This flag swaps the timer for the return button, turns the card border red and disables the
    // verify button, but it does not touch the manual-deposit form.
    val isExpired = invoice == null ||
        invoice.invoiceNumber.isNullOrBlank() ||
        invoice.status.equals("expired", ignoreCase = true) ||
        invoice.status.equals("cancelled", ignoreCase = true) ||
        (countdownTargetMillis != null && remainingCountdownMillis <= 0L)
    // Recomputed on every composition from the clamped remaining time, so the text only changes
    // when remainingMillis or the invoice changes.
    val formattedTime = formatInvoiceCountdownMinutesSeconds(remainingCountdownMillis)

    // The address comes from the invoice identifier when it is non-blank. Otherwise it comes from
    // the top-up info's wallet address, used as it is even if blank, and finally an empty string
    // when info is null. A blank result shows a dash and disables the copy button.
    val walletAddress = invoice?.identifier?.takeIf { it.isNotBlank() } ?: info?.walletAddress ?: ""
    // The invoice's own currency wins when non-blank. For example, an invoice currency of "" with
    // a selection of "SYP" yields "SYP".
    val currency = invoice?.currency?.takeIf { it.isNotBlank() } ?: selectedCurrency
    // Compared ignoring case, so "syp" also selects the SYP amount format.
    val isSyp = currency.equals("SYP", ignoreCase = true)

    // The amount label has three outcomes. An invoice in SYP shows its raw amount in the SYP
    // format. An invoice in any other currency shows the credited-USD text in the USD format. With
    // no invoice, the typed amount is shown in the USD format.
    val amountDisplay = if (invoice != null) {
        if (isSyp) {
            stringResource(R.string.topup_invoice_amount_syp_format, invoice.amount)
        } else {
            // Falls back to the raw invoice amount when the formatted USD text is blank. Either
            // way the USD format string is used.
            val usd = invoice.creditedUsdFormatted.ifBlank { invoice.amount }
            stringResource(R.string.topup_invoice_amount_usd_format, usd)
        }
    } else {
        // With no invoice the label always uses the USD format, whatever currency is selected. It
        // shows "0.00" until something is typed in the manual amount field, which writes to the
        // same amountInput.
        val fallbackInput = amountInput.ifBlank { "0.00" }
        stringResource(R.string.topup_invoice_amount_usd_format, fallbackInput)
    }

    // The background comes before the inset paddings, so the colour fills behind the status and
    // navigation bars while the content stays inside them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("invoice_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top bar with back action and title.
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Calls the same callback as the system back gesture. Neither of these resets the
                // invoice; only the expired-state button does that.
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("invoice_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                // The title is the only other item in the top bar.
                Text(
                    text = stringResource(R.string.invoice_screen_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }

        // weight(1f) gives this column whatever height the top bar leaves, so only the cards
        // scroll and the bar stays fixed. clipToBounds keeps scrolled content from drawing outside
        // that area. The padding comes after verticalScroll, so it sits inside the scrolled
        // content and the 24 dp bottom gap scrolls along with the cards.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Caps the card stack at 560 dp. The parent's centre alignment then centres it on wide
            // screens, and spacedBy puts 14 dp between the children.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This notice depends only on isSectionVisible. The invoice status and the manual
                // form's visibility have no effect on it.
                AnimatedVisibility(visible = isSectionVisible) {
                    Text(
                        text = stringResource(R.string.manual_deposit_review_notice),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // 1. Live countdown / expiry + fresh-request action.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("invoice_countdown_card"),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                    border = BorderStroke(
                        1.dp,
                        if (isExpired) {
                            // When expired, the border is the theme's error colour at 60% alpha;
                            // otherwise it is the teal primary at 50%.
                            MaterialTheme.colorScheme.error.copy(alpha = 0.6f)
                        } else {
                            tealPrimary.copy(alpha = 0.5f)
                        }
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // In the expired state the timer is replaced entirely. With a parsed
                        // expiry, the swap happens as soon as the remaining time reaches zero, so
                        // "00:00" can only appear during the final sub-second before that.
                        if (isExpired) {
                            Icon(
                                imageVector = Icons.Filled.ErrorOutline,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                            // The expired text carries its own test tag, separate from the timer
                            // text, so each state can be found on its own.
                            Text(
                                text = stringResource(R.string.invoice_expired_status_text),
                                modifier = Modifier.testTag("invoice_expired_text"),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                                textAlign = TextAlign.Center
                            )
                            // Runs onResetInvoiceClick and then onNavigateBack, one after the
                            // other in that order. This is the only control on the screen that
                            // calls onResetInvoiceClick.
                            Button(
                                onClick = {
                                    onResetInvoiceClick()
                                    onNavigateBack()
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 50.dp)
                                    .testTag("invoice_return_to_deposit_button"),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = tealPrimary,
                                    contentColor = Color.White
                                )
                            ) {
                                Text(stringResource(R.string.invoice_expired_return_button))
                            }
                        } else {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Timer,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = tealAccentBright
                                )
                                // The label above the live timer. It is only shown while the
                                // invoice is not expired.
                                Text(
                                    text = stringResource(R.string.invoice_countdown_label),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            // Turns amber once the remaining time is under 300,000 ms, which the
                            // formatter shows as "04:59" or less. Without a parsed expiry the
                            // value stays at 1,800,000, so amber never appears. The monospace
                            // family gives every digit the same width, so the text does not shift
                            // as seconds tick.
                            Text(
                                text = formattedTime,
                                modifier = Modifier.testTag("invoice_timer_text"),
                                color = if (remainingCountdownMillis < 300_000L) warningAmber else tealAccentBright,
                                style = MaterialTheme.typography.headlineMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                    }
                }

                // 2. Exact amount + invoice number card.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("invoice_amount_card"),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                    border = BorderStroke(1.dp, darkCardBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A fixed caption above the derived amount label. Neither one depends on
                        // the expiry state.
                        Text(
                            text = stringResource(R.string.topup_exact_transfer_label),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Shows the amountDisplay worked out above from the invoice, the currency
                        // and amountInput.
                        Text(
                            text = amountDisplay,
                            modifier = Modifier.testTag("invoice_amount_text"),
                            color = tealAccentBright,
                            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        // The number row is shown only when the invoice number is non-blank. A
                        // blank number also makes isExpired true above, so this card never shows a
                        // number next to an expired timer card caused by that case.
                        if (!invoice?.invoiceNumber.isNullOrBlank()) {
                            HorizontalDivider(modifier = Modifier.padding(top = 4.dp), color = darkCardBorder)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = stringResource(R.string.subscribe_invoice_number_label),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    text = invoice?.invoiceNumber ?: "",
                                    modifier = Modifier.testTag("invoice_number_text"),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                }

                // 3. Wallet card + copy.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("deposit_wallet_card"),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                    border = BorderStroke(1.dp, darkCardBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(R.string.subscribe_wallet_label),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        // The inner surface frames the address and copy button as one row, on the
                        // variant surface colour.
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
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // weight(1f) gives the address all row width left after the
                                // button, so a long address wraps rather than pushing the copy
                                // button out of the row.
                                Text(
                                    text = walletAddress.ifBlank { "—" },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("wallet_address_text"),
                                    color = tealAccentBright,
                                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // The button is disabled for a blank address, and onClick checks
                                // again. The clipboard is therefore never set to an empty string,
                                // and onWalletCopied is only called after setText.
                                FilledTonalButton(
                                    onClick = {
                                        if (walletAddress.isNotBlank()) {
                                            clipboardManager.setText(AnnotatedString(walletAddress))
                                            onWalletCopied()
                                        }
                                    },
                                    modifier = Modifier
                                        .heightIn(min = 44.dp)
                                        .testTag("copy_wallet_button"),
                                    enabled = walletAddress.isNotBlank(),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.filledTonalButtonColors(
                                        containerColor = if (isWalletCopied) {
                                            // isWalletCopied comes from the caller. This screen
                                            // never clears it, so how long the copied look lasts
                                            // is up to whoever passes it in.
                                            statusConnectedTeal.copy(alpha = 0.2f)
                                        } else {
                                            tealDarkContainer
                                        },
                                        contentColor = if (isWalletCopied) {
                                            statusConnectedTeal
                                        } else {
                                            tealAccentBright
                                        }
                                    ),
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                                ) {
                                    // The icon, its content description and the button text all
                                    // switch together on isWalletCopied, so screen readers also
                                    // hear the copied state.
                                    Icon(
                                        imageVector = if (isWalletCopied) Icons.Filled.CheckCircle else Icons.Filled.ContentCopy,
                                        contentDescription = stringResource(
                                            if (isWalletCopied) {
                                                R.string.subscribe_copied_feedback
                                            } else {
                                                R.string.cd_copy_wallet
                                            }
                                        ),
                                        modifier = Modifier.size(16.dp)
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text(
                                        text = stringResource(
                                            if (isWalletCopied) {
                                                R.string.subscribe_copied_badge
                                            } else {
                                                R.string.subscribe_copy_wallet_button
                                            }
                                        ),
                                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                                    )
                                }
                            }
                        }
                    }
                }

                // Opens ShamCash to pay.
                Button(
                    onClick = onOpenShamCashClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("open_shamcash_to_pay_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = statusConnectedTeal,
                        contentColor = Color.White
                    )
                ) {
                    // The button around this label has no enabled condition, so it stays usable
                    // when offline and after the invoice expires.
                    Text(stringResource(R.string.subscribe_open_shamcash_to_pay_button))
                }

                // 4. Operation number + verify action.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("deposit_operation_section_card"),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
                    border = BorderStroke(1.dp, darkCardBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // This field uses the same operationNumber and callback as the manual
                        // form's field, so text typed in either appears in both. It is disabled
                        // during verification, like the verify button below. The number keyboard
                        // type only chooses the soft keyboard; every change is passed to
                        // onOperationNumberChange without filtering.
                        OutlinedTextField(
                            value = operationNumber,
                            onValueChange = onOperationNumberChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("operation_number_input"),
                            enabled = !isVerifying,
                            label = { Text(stringResource(R.string.deposit_operation_number_label)) },
                            placeholder = { Text(stringResource(R.string.deposit_operation_number_hint)) },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = tealAccentBright,
                                unfocusedBorderColor = darkCardBorder,
                                focusedContainerColor = darkSlateSurfaceVariant,
                                unfocusedContainerColor = darkSlateSurfaceVariant
                            )
                        )

                        // During the exit animation verifyErrorRes is already null. This inner
                        // check keeps stringResource from ever receiving null, and the exiting
                        // content is then empty.
                        AnimatedVisibility(visible = verifyErrorRes != null) {
                            if (verifyErrorRes != null) {
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("deposit_verification_error_banner"),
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
                                            imageVector = Icons.Filled.ErrorOutline,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = MaterialTheme.colorScheme.error
                                        )
                                        // verifyErrorRes is smart-cast to Int by the enclosing
                                        // check, so the caller passes a string resource id and the
                                        // message is looked up here.
                                        Text(
                                            text = stringResource(verifyErrorRes),
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                                        )
                                    }
                                }
                            }
                        }

                        // All four conditions must hold. For example, an online user with number
                        // "123" on a timed-out invoice stays disabled, and so does the same user
                        // after going offline. A blank or whitespace-only number also keeps the
                        // button off.
                        val verifyEnabled = isOnline &&
                            !isVerifying &&
                            operationNumber.isNotBlank() &&
                            !isExpired
                        Button(
                            onClick = onVerifyClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("verify_now_button"),
                            enabled = verifyEnabled,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = tealPrimary,
                                contentColor = Color.White
                            )
                        ) {
                            // While verifying, the content becomes a spinner and progress text.
                            // verifyEnabled is false at the same time, so taps are ignored until
                            // the caller clears isVerifying.
                            if (isVerifying) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(
                                    text = stringResource(R.string.subscribe_verifying_progress),
                                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Filled.VerifiedUser,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.deposit_verify_button),
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                }

                // 5. Manual-deposit section, toggled from this screen.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // One link both opens and closes the form, choosing the callback by
                    // isManualDepositVisible. Its label stays the same in both states.
                    TextButton(
                        onClick = {
                            if (isManualDepositVisible) {
                                onCloseManualDepositForm()
                            } else {
                                onOpenManualDepositForm()
                            }
                        },
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("manual_deposit_open_link_button")
                    ) {
                        Text(stringResource(R.string.manual_deposit_open_link))
                    }

                    // Visibility comes from isManualDepositVisible, which only changes when the
                    // caller reacts to the callbacks above.
                    AnimatedVisibility(visible = isManualDepositVisible) {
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

                                // Bound to the same operationNumber as the verify field. It is
                                // disabled only while the manual submission runs, not during
                                // verification. ImeAction.Next moves focus on toward the amount
                                // field below.
                                OutlinedTextField(
                                    value = operationNumber,
                                    onValueChange = onOperationNumberChange,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("manual_deposit_operation_number_input"),
                                    enabled = !isManualSubmitting,
                                    label = { Text(stringResource(R.string.deposit_operation_number_label)) },
                                    placeholder = { Text(stringResource(R.string.deposit_operation_number_hint)) },
                                    singleLine = true,
                                    shape = RoundedCornerShape(14.dp),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number,
                                        imeAction = ImeAction.Next
                                    ),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = tealAccentBright,
                                        unfocusedBorderColor = darkCardBorder,
                                        focusedContainerColor = darkSlateSurfaceVariant,
                                        unfocusedContainerColor = darkSlateSurfaceVariant
                                    )
                                )

                                // amountInput is the same value the amount card shows when there
                                // is no invoice, so typing here also updates that label. The
                                // decimal keyboard only chooses the soft keyboard; the text
                                // reaches onAmountChange as typed.
                                OutlinedTextField(
                                    value = amountInput,
                                    onValueChange = onAmountChange,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("manual_deposit_amount_input"),
                                    enabled = !isManualSubmitting,
                                    label = { Text(stringResource(R.string.deposit_manual_transferred_amount_label)) },
                                    singleLine = true,
                                    shape = RoundedCornerShape(14.dp),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Decimal,
                                        imeAction = ImeAction.Done
                                    ),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = tealAccentBright,
                                        unfocusedBorderColor = darkCardBorder,
                                        focusedContainerColor = darkSlateSurfaceVariant,
                                        unfocusedContainerColor = darkSlateSurfaceVariant
                                    )
                                )

                                // Uses the same pattern as the verification banner. The inner
                                // check avoids passing a null id to stringResource while the exit
                                // animation runs.
                                AnimatedVisibility(visible = manualErrorRes != null) {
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
                                                    imageVector = Icons.Filled.ErrorOutline,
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

                                // Submission needs the device online, no submission in progress,
                                // and both fields non-blank. Unlike verification it checks neither
                                // isExpired nor isVerifying, so the form can still be sent after
                                // the invoice times out or while a verification is running.
                                val manualSubmitEnabled = isOnline &&
                                    !isManualSubmitting &&
                                    operationNumber.isNotBlank() &&
                                    amountInput.isNotBlank()
                                Button(
                                    onClick = onSubmitManualDeposit,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 52.dp)
                                        .testTag("manual_deposit_submit_button"),
                                    enabled = manualSubmitEnabled,
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = tealPrimary,
                                        contentColor = Color.White
                                    )
                                ) {
                                    // Shows the spinner and submitting text while
                                    // isManualSubmitting is true. The button is already disabled
                                    // then by manualSubmitEnabled.
                                    if (isManualSubmitting) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            color = Color.White,
                                            strokeWidth = 2.dp
                                        )
                                        Spacer(modifier = Modifier.width(10.dp))
                                        Text(
                                            text = stringResource(R.string.manual_deposit_submitting_button),
                                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                                        )
                                    } else {
                                        Icon(
                                            imageVector = Icons.Filled.VerifiedUser,
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp)
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = stringResource(R.string.manual_deposit_submit_button),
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
    }
}

/**
 * Formats a millisecond count as zero-padded minutes and seconds. Minutes are not wrapped into
 * hours: 3,600,000 ms gives "60:00", and 6,000,000 ms gives "100:00", because %02d only sets a
 * minimum width.
 */
fun formatInvoiceCountdownMinutesSeconds(remainingMillis: Long): String {
    // Negative input is clamped, so -5,000 ms becomes "00:00" rather than a negative time.
    val safe = remainingMillis.coerceAtLeast(0L)
    // Integer division drops partial seconds, so 59,999 ms shows "00:59"; the display always
    // rounds down.
    val totalSeconds = safe / 1000L
    val minutes = totalSeconds / 60L
    // Example: 125,999 ms gives 125 s, which is 2 minutes and 5 seconds, shown as "02:05".
    val seconds = totalSeconds % 60L
    // Locale.US fixes the digits as ASCII. A device locale with other digit shapes would otherwise
    // change the timer text and its width.
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}
