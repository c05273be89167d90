/*
 * Renders the subscription tab entirely from caller-supplied values and holds no state beyond two
 * remembered scroll positions. The title sits above a scrolling column of cards built from
 * SubscriptionCard, LabelValueRow and FeatureLine, and every button passes its tap to one of the
 * callbacks. Two values are derived once per composition, the clamped price and the active flag,
 * and every card and the dialog read those same two values. The buy flow moves through the caller:
 * onBuyClick, then a confirm dialog shown while showBuyConfirmDialog is true, whose chips report
 * through onSelectBuyGb and whose confirm calls onConfirmBuy. A missing-amount card appears
 * whenever buyInsufficientBalanceMissingUsd is non-null.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.AuthRepository
import com.example.data.UserProfile
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber
import java.util.Locale

/** The data amounts offered in the buy dialog; those above the profile's maxBuyGb are left out. */
private val buyGbChoices = listOf(1, 2, 3, 5, 10)

/**
 * The subscription tab: the current plan, the monthly plan and its price, what the free trial and
 * the plan include, the balance, buying data from the balance through a confirm dialog, and the
 * missing amount when the balance falls short. Every value comes from the caller and every action
 * goes out through a callback.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SubscriptionScreen(
    isOnline: Boolean,
    userProfile: UserProfile?,
    selectedBuyGb: Int,
    showBuyConfirmDialog: Boolean,
    isBuyingSubscription: Boolean,
    buyInsufficientBalanceMissingUsd: String?,
    onSelectBuyGb: (Int) -> Unit,
    onBuyClick: () -> Unit,
    onDismissBuyDialog: () -> Unit,
    onConfirmBuy: () -> Unit,
    onOpenSubscribePage: () -> Unit,
    onOpenDeposit: () -> Unit,
    onDepositMissing: () -> Unit,
    onOpenPacksAndUsage: () -> Unit,
    onOpenProxyApi: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The profile's defaults stand in until it is loaded, as the rest of the app does.
    val profile = userProfile ?: UserProfile(email = "", state = "")
    // The price is clamped to at least 1, so a priceUsd of 0 or below shows and charges as 1,
    // while 15 stays 15. The badge, the monthly price, the per-GB price, the button labels and the
    // dialog total all read this one value, so they always show the same number.
    val priceUsd = profile.priceUsd.coerceAtLeast(1)
    // The state is compared ignoring case, so "active" and "ACTIVE" both count. Every other state
    // counts as inactive, which picks the subscribe label over the renew label and shows the extra
    // subscribe button in the free-trial card.
    val isActive = profile.state.equals("active", ignoreCase = true)

    // The background is applied before statusBarsPadding, so the dark colour also fills the area
    // behind the status bar while the content starts below it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .testTag("subscription_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title sits outside the scrolling column, so it stays in place while the cards
        // scroll.
        Text(
            text = stringResource(R.string.subscription_screen_title),
            modifier = Modifier.padding(vertical = 18.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )

        // weight(1f) gives this column all the height left below the title. widthIn(max = 560.dp)
        // before fillMaxWidth fills narrow screens and caps wide ones at 560dp, and the parent's
        // centre alignment centres that width. clipToBounds keeps scrolled cards from drawing over
        // the title. The padding comes after verticalScroll, so it scrolls with the content and
        // the 24dp bottom gap shows at the end of the list.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // -- Current plan and balance --
            SubscriptionCard(testTag = "subscription_plan_card") {
                Text(
                    text = stringResource(R.string.subscription_plan_card_title),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
                // mapPlanNameToStringRes turns the plan name and state into a string resource id,
                // which stringResource then resolves in the device language.
                Text(
                    text = stringResource(AuthRepository.mapPlanNameToStringRes(profile.planName, profile.state)),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                HorizontalDivider(color = darkCardBorder)
                // The balance shown here comes from balanceUsd, formatted through the shared USD
                // price format.
                LabelValueRow(
                    label = stringResource(R.string.subscription_current_balance_label),
                    value = stringResource(R.string.subscribe_price_usd_format, profile.balanceUsd),
                    valueColor = tealAccentBright
                )
                // The min height of 48dp keeps the touch target at least that tall, even when the
                // label is short. This button calls the same onOpenDeposit as the outlined link
                // near the end of the list, and its content comes from the lambda passed as
                // content.
                Button(
                    onClick = onOpenDeposit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("subscription_deposit_balance_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White),
                    content = subscriptionDepositBalanceButtonLambda
                )
            }

            // -- The monthly plan --
            SubscriptionCard(testTag = "subscription_monthly_plan_card", borderColor = tealPrimary.copy(alpha = 0.6f)) {
                // SpaceBetween together with the title's weight(1f) lets the title take the free
                // width and wrap, so the price badge keeps its size at the end of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.subscription_monthly_plan_title),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // The badge shows the clamped price. For example, a priceUsd of 15 is passed
                    // as the string "15" into the badge format.
                    Surface(shape = RoundedCornerShape(10.dp), color = tealDarkContainer) {
                        Text(
                            text = stringResource(R.string.subscription_plan_price_badge, priceUsd.toString()),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = tealAccentBright,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
                Text(
                    text = stringResource(R.string.subscription_plan_summary_line),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The value joins two resources with a single space. A price of 15 gives the
                // formatted monthly price containing "15", then a space, then the per-month text.
                LabelValueRow(
                    label = stringResource(R.string.subscription_monthly_price_label),
                    value = stringResource(R.string.subscription_monthly_price_value, priceUsd.toString()) +
                        " " + stringResource(R.string.subscription_plan_per_month)
                )
                // The validity text is a fixed resource and does not change with the profile.
                LabelValueRow(
                    label = stringResource(R.string.subscription_validity_label),
                    value = stringResource(R.string.subscription_validity_30_days)
                )
                // These lines use FeatureLine's defaults, a check icon in the connected teal.
                FeatureLine(stringResource(R.string.subscription_data_allowance_line))
                FeatureLine(stringResource(R.string.subscription_plan_includes_line))
                // Renewing is offered to an active plan, subscribing to every other state; both
                // open the subscribe page with its payment options.
                Button(
                    onClick = onOpenSubscribePage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .testTag("subscription_subscribe_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                ) {
                    // Both resources are formats filled with the same clamped price. Only the
                    // choice between the renew text and the subscribe text depends on isActive.
                    Text(
                        text = stringResource(
                            if (isActive) {
                                R.string.subscription_k15_renew_now_button_format
                            } else {
                                R.string.subscription_k15_subscribe_now_button_format
                            },
                            priceUsd.toString()
                        ),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // -- What the free trial gives, and what the plan adds --
            SubscriptionCard(testTag = "subscription_free_trial_card") {
                Text(
                    text = stringResource(R.string.subscription_free_trial_header),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = stringResource(R.string.subscription_free_trial_summary),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The trial limits override FeatureLine's defaults with the remove icon in amber,
                // so they read as limits next to the check-marked features.
                FeatureLine(stringResource(R.string.subscription_free_trial_limit_1), Icons.Filled.RemoveCircleOutline, warningAmber)
                FeatureLine(stringResource(R.string.subscription_free_trial_limit_2), Icons.Filled.RemoveCircleOutline, warningAmber)
                // This button appears only when the plan is not active. It opens the same
                // subscribe page as the plan card's main button.
                if (!isActive) {
                    OutlinedButton(
                        onClick = onOpenSubscribePage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(stringResource(R.string.subscription_subscribe_now_button), color = tealAccentBright)
                    }
                }
            }
            // The premium list is static and shows the same way for every plan state.
            SubscriptionCard(testTag = "subscription_premium_features_card") {
                Text(
                    text = stringResource(R.string.subscription_premium_features_header),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                FeatureLine(stringResource(R.string.subscription_feature_auto_reconnect))
                FeatureLine(stringResource(R.string.subscription_feature_start_on_boot))
                FeatureLine(stringResource(R.string.subscription_feature_live_notification))
                FeatureLine(stringResource(R.string.subscription_feature_speed_notification))
                FeatureLine(stringResource(R.string.subscription_feature_tile_and_widgets))
                FeatureLine(stringResource(R.string.subscription_feature_usage_and_chart))
                FeatureLine(stringResource(R.string.subscription_feature_usage_chart))
            }

            // -- Buying data from the balance --
            SubscriptionCard(testTag = "subscription_buy_card") {
                // The per-GB price uses the same clamped priceUsd that the dialog multiplies by
                // the chosen amount.
                LabelValueRow(
                    label = stringResource(R.string.subscription_price_per_gb_label),
                    value = stringResource(R.string.subscription_price_per_gb_value, priceUsd.toString())
                )
                Text(
                    text = stringResource(R.string.subscription_k15_user_balance_format, profile.balanceUsd),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = stringResource(R.string.subscription_multi_pack_note),
                    color = textSecondaryMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // While a purchase runs, this bar and its text show in the card, and the button
                // below shows a spinner. All three follow the single isBuyingSubscription flag.
                if (isBuyingSubscription) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = tealPrimary)
                    Text(
                        text = stringResource(R.string.subscription_buying_progress),
                        color = tealAccentBright,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The button is enabled only when the device is online and no purchase is running.
                // Online but buying gives false, which stops a second purchase from starting while
                // the first is still running.
                Button(
                    onClick = onBuyClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .testTag("subscription_buy_button"),
                    enabled = isOnline && !isBuyingSubscription,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White)
                ) {
                    // A 20dp spinner with a 2dp stroke, followed by a 10dp spacer, replaces the
                    // plain label while buying.
                    if (isBuyingSubscription) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(stringResource(R.string.subscription_buying_pack_button), fontWeight = FontWeight.Bold)
                    } else {
                        Text(stringResource(R.string.subscription_buy_pack_button), fontWeight = FontWeight.Bold)
                    }
                }
            }

            // -- The amount the balance lacked for the last purchase, and the ways to pay it --
            if (buyInsufficientBalanceMissingUsd != null) {
                // This card is shown only while the caller passes a non-null missing amount. The
                // string goes into the warning format as it is, without being reformatted here.
                SubscriptionCard(testTag = "subscription_missing_card", borderColor = warningAmber.copy(alpha = 0.6f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has a null description because the warning text beside it
                        // already carries the message.
                        Icon(
                            imageVector = Icons.Filled.WarningAmber,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = warningAmber
                        )
                        Text(
                            text = stringResource(R.string.subscription_missing_usd_warning, buyInsufficientBalanceMissingUsd),
                            modifier = Modifier.testTag("subscription_missing_text"),
                            color = warningAmber,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    // This button calls onDepositMissing rather than onOpenDeposit, so the caller
                    // can act on the missing amount. It uses amber with black text to match the
                    // warning border.
                    Button(
                        onClick = onDepositMissing,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("subscription_deposit_missing_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = warningAmber, contentColor = Color.Black)
                    ) {
                        Text(stringResource(R.string.subscription_deposit_missing_button), fontWeight = FontWeight.Bold)
                    }
                    // This button is a second way forward from the warning, through the same
                    // subscribe page the plan card opens.
                    OutlinedButton(
                        onClick = onOpenSubscribePage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(stringResource(R.string.subscription_open_subscribe_page_button), color = tealAccentBright)
                    }
                }
            }

            // -- Links out --
            OutlinedButton(
                onClick = onOpenDeposit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                content = subscriptionOpenDepositPageButtonLambda
            )
            // The icon here takes the theme's primary colour, unlike the muted icons in the
            // developer note below.
            OutlinedButton(
                onClick = onOpenPacksAndUsage,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("subscription_open_packs_usage_button"),
                shape = RoundedCornerShape(14.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.DataUsage,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.subscription_open_packs_usage_button), style = MaterialTheme.typography.labelLarge)
            }
            // The TextButton spans the full width, so the whole row responds to a tap and calls
            // onOpenProxyApi.
            TextButton(
                onClick = onOpenProxyApi,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("subscription_proxy_api_note")
            ) {
                Icon(
                    imageVector = Icons.Filled.Code,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = textSecondaryMuted
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) lets the note wrap within the space left between the two icons, which
                // keeps the arrow at the end of the row.
                Text(
                    text = stringResource(R.string.subscription_k15_developer_proxy_api_note),
                    modifier = Modifier.weight(1f),
                    color = textSecondaryMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The auto-mirrored arrow points the other way in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = textSecondaryMuted
                )
            }
        }
    }

    // The dialog is composed after the column and outside it, so it opens in its own window above
    // the screen. onDismissRequest only reports a back press or an outside tap. The dialog stays
    // open until the caller sets showBuyConfirmDialog to false.
    if (showBuyConfirmDialog) {
        // The amount is chosen in the dialog: the view model sets it back to 1 each time the
        // dialog opens, and clamps every choice to the profile's maxBuyGb.
        val totalUsd = selectedBuyGb.toDouble() * priceUsd
        // An empty result from calculateMissingUsdFormatted is read as enough balance; the branch
        // below depends on that. The total is the amount times the clamped price, so 3 GB at 15
        // gives 45.0.
        val missingUsd = AuthRepository.calculateMissingUsdFormatted(selectedBuyGb, priceUsd, profile.balanceCents)
        // The title comes from a lambda passed as title. The text slot is built inline because it
        // reads the current amount and profile.
        AlertDialog(
            onDismissRequest = onDismissBuyDialog,
            modifier = Modifier.testTag("subscription_buy_confirm_dialog"),
            containerColor = darkSlateSurface,
            title = subscriptionBuyConfirmTitleLambda,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = stringResource(R.string.subscription_gb_selector_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                    // FlowRow moves chips to the next line when they do not fit, with 8dp between
                    // chips in a row.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // maxBuyGb is clamped to at least 1, so the 1 GB chip always remains. A
                        // maxBuyGb of 4 keeps 1, 2 and 3, a value of 0 keeps only 1, and 20 keeps
                        // all five. A chip is highlighted only when it equals selectedBuyGb. A tap
                        // only reports the amount, so the highlight moves when the caller passes
                        // the new value back.
                        buyGbChoices.filter { it <= profile.maxBuyGb.coerceAtLeast(1) }.forEach { gb ->
                            FilterChip(
                                selected = gb == selectedBuyGb,
                                onClick = { onSelectBuyGb(gb) },
                                label = { Text(stringResource(R.string.subscription_gb_chip_format, gb.toString())) },
                                modifier = Modifier.testTag("subscription_gb_chip_$gb"),
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = tealDarkContainer,
                                    selectedLabelColor = tealAccentBright
                                )
                            )
                        }
                    }
                    // This text shows selectedBuyGb directly, so it shows the amount even when no
                    // chip matches it.
                    Text(
                        text = stringResource(R.string.subscription_gb_unit_format, selectedBuyGb.toString()),
                        modifier = Modifier.testTag("subscription_selected_gb_text"),
                        color = tealAccentBright,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // The total goes through AuthRepository.formatUsdAmount before it is placed in
                    // the total format.
                    LabelValueRow(
                        label = stringResource(R.string.subscription_total_price_label),
                        value = stringResource(R.string.subscription_total_price_value, AuthRepository.formatUsdAmount(totalUsd)),
                        valueColor = tealAccentBright
                    )
                    LabelValueRow(
                        label = stringResource(R.string.subscription_buy_confirm_balance_before),
                        value = stringResource(R.string.subscribe_price_usd_format, profile.balanceUsd)
                    )
                    // With no missing amount, the balance after the purchase is balanceCents
                    // divided by 100 minus the total. Locale.US always gives a dot and two
                    // decimals, so 5000 cents and a 45.0 total give "5.00" in every device locale.
                    if (missingUsd.isEmpty()) {
                        LabelValueRow(
                            label = stringResource(R.string.subscription_buy_confirm_balance_after),
                            value = stringResource(
                                R.string.subscription_balance_after_value,
                                String.format(Locale.US, "%.2f", profile.balanceCents / 100.0 - totalUsd)
                            )
                        )
                    } else {
                        // When the balance falls short, the missing amount in amber replaces the
                        // balance-after row.
                        Text(
                            text = stringResource(R.string.subscription_k15_missing_amount_format, missingUsd),
                            color = warningAmber,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                    // The smaller body text comes before the main confirm message, and both are
                    // fixed resources.
                    Text(
                        text = stringResource(R.string.subscription_buy_confirm_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = stringResource(R.string.subscription_buy_confirm_message),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = onConfirmBuy,
                    modifier = Modifier.testTag("subscription_buy_confirm_button"),
                    enabled = isOnline && !isBuyingSubscription,
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White),
                    content = subscriptionBuyConfirmYesLambda
                )
            },
            dismissButton = {
                TextButton(onClick = onDismissBuyDialog, content = subscriptionBuyConfirmCancelLambda)
            }
        )
    }
}

/** A card of the subscription screens: surface colour, rounded border, padded column. */
@Composable
internal fun SubscriptionCard(
    testTag: String,
    borderColor: Color = darkCardBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card gives every section the same 18dp corners and slate colour. Its 1dp border defaults
    // to darkCardBorder, and callers pass a 60% teal or amber to set a section apart. The test tag
    // is placed on the card itself.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
        border = BorderStroke(1.dp, borderColor)
    ) {
        // The caller's ColumnScope content goes straight into this column, so its children get
        // 16dp padding and 10dp between them, and they can use Column modifiers.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/** A label at the start and its value at the end of one row. */
@Composable
internal fun LabelValueRow(label: String, value: String, valueColor: Color = MaterialTheme.colorScheme.onSurface) {
    // SpaceBetween pushes the value to the end of the row. Neither text has a weight, so a long
    // pair shares the width as each measures.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label always uses the muted on-surface-variant colour. Only the value's colour can
        // be changed, and it defaults to the theme's onSurface.
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(text = value, color = valueColor, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
    }
}

/** One included feature or limit, with its icon. */
@Composable
private fun FeatureLine(text: String, icon: ImageVector = Icons.Filled.CheckCircle, tint: Color = statusConnectedTeal) {
    // The 8dp gap separates the icon from its text. The defaults, a check in statusConnectedTeal,
    // mark included features, and callers pass other values for limits.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, with a null description, because the text beside it says what it
        // means.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Text(text = text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}
