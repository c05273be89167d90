/*
 * Builds the packs-and-usage screen from one ShamTunnelUiState. On entry it asks the caller to
 * load history. It then shows a top bar with a spinner while that load runs, a daily usage card
 * and a lazy list of packs. Profiles not marked premium, or no profile at all, get a locked card
 * whose button calls onOpenSubscription instead of the chart. The bars and the today, 30-day and
 * peak figures all come from the dailyUsage list, read oldest first. PackHistoryCard measures
 * expiry against the state's clock through packDaysLeft, and formatting of bytes, dates and status
 * is delegated to AuthRepository.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import com.example.R
import com.example.data.AuthRepository
import com.example.data.DailyUsageEntry
import com.example.data.HistoryPackItem
import com.example.ui.ShamTunnelUiState
import com.example.ui.theme.bankingError
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.cardBorder
import com.example.ui.theme.cardSurface
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber

/**
 * Lists the purchased packs and the daily usage. History loads on entry. The daily chart is for
 * premium profiles; others see it locked, with a button to the subscription tab. The whole state is
 * taken because each pack card reads its clock ([ShamTunnelUiState.nowMillis]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PacksAndUsageScreen(
    uiState: ShamTunnelUiState,
    onLoadHistory: () -> Unit,
    onOpenSubscription: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // System back runs the same callback as the top bar's back button, in place of the default
    // back handling.
    BackHandler(onBack = onNavigateBack)

    // The Unit key starts the load once when the screen enters composition, not on every
    // recomposition; it runs again only if the screen leaves and comes back.
    LaunchedEffect(Unit) {
        onLoadHistory()
    }

    // The list is read once, so the emptiness check and the list items below see the same list in
    // this composition.
    val packs = uiState.packsHistory
    // Built once per composition from the list and the whole state; each row below calls it with
    // its LazyItemScope and index, not with the pack itself.
    val packCard = PacksAndUsageItemCard(packs, uiState)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Zero insets, because the enclosing Column already applies status bar padding; leaving
        // the default insets would pad the bar a second time.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.packs_usage_screen_title),
                    color = textPrimaryLight,
                    fontWeight = FontWeight.Bold,
                    fontFamily = cairoFontFamily
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.testTag("packs_usage_back_button"),
                    content = PacksAndUsageScreenSlots.backIcon
                )
            },
            actions = {
                if (uiState.isLoadingHistory) {
                    // Shown only while isLoadingHistory is true; the action slot is empty
                    // otherwise.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(20.dp),
                        color = tealAccentBright,
                        strokeWidth = 2.dp
                    )
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
        )

        // weight(1f) gives the list all the height left under the bar. widthIn caps it at 560dp on
        // wide screens, and fillMaxWidth fills up to that cap, centred by the Column. clipToBounds
        // stops scrolled items from drawing outside the list's area.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The daily card is always the first item, whether or not any packs exist; the fixed
            // string keys keep each item's identity across recompositions.
            item(key = "daily_usage") {
                DailyUsageCard(uiState, onOpenSubscription)
            }
            item(key = "packs_header", content = PacksAndUsageScreenSlots.packsSectionHeader)
            // As in the transactions list, the empty card waits for a running load to finish.
            if (packs.isEmpty()) {
                // While the list is empty and a load is running, neither the empty card nor any
                // pack shows, only the header with the bar's spinner.
                if (!uiState.isLoadingHistory) {
                    item(key = "packs_empty", content = PacksAndUsageScreenSlots.emptyPacksCard)
                }
            } else {
                // Keys come from pack.id, so ids must be unique within the list: LazyColumn
                // rejects duplicate keys with an exception. The index, not the item, is handed on
                // to the card builder.
                itemsIndexed(packs, key = { _, pack -> pack.id }) { index, _ -> packCard(this, index) }
            }
        }
    }
}

/**
 * The daily usage: a bar per day with today's, the 30-day and the peak day's figures, or the locked
 * card for a non-premium profile.
 */
@Composable
private fun DailyUsageCard(uiState: ShamTunnelUiState, onOpenSubscription: () -> Unit) {
    // Read here but used only in the premium branch.
    val daily = uiState.dailyUsage
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("daily_usage_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = stringResource(R.string.packs_usage_daily_chart_title),
                color = textPrimaryLight,
                fontFamily = cairoFontFamily,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            // Comparing with true sends a null profile and a null premium flag to the locked card
            // too. For example, the card stays locked until a profile with premium = true arrives.
            if (uiState.userProfile?.premium != true) {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    tint = warningAmber,
                    modifier = Modifier
                        .size(28.dp)
                        .align(Alignment.CenterHorizontally)
                )
                Text(
                    text = stringResource(R.string.packs_usage_chart_locked_title),
                    modifier = Modifier.fillMaxWidth(),
                    color = textPrimaryLight,
                    fontFamily = cairoFontFamily,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = stringResource(R.string.packs_usage_chart_locked_body),
                    modifier = Modifier.fillMaxWidth(),
                    color = textSecondaryMuted,
                    fontFamily = cairoFontFamily,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
                // The button's icon and label come from the shared slot object; only the click,
                // sizing and tag are set here.
                Button(
                    onClick = onOpenSubscription,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("packs_usage_chart_locked_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = warningAmber),
                    content = PacksAndUsageScreenSlots.chartLockedButton
                )
            } else {
                // Premium profiles get the chart and figures, emitted straight into this Column
                // with its 10dp spacing.
                DailyUsageFigures(daily)
            }
        }
    }
}

/**
 * Has no layout of its own: each child lands in the calling Column, one under the other.
 */
@Composable
private fun DailyUsageFigures(daily: List<DailyUsageEntry>) {
    Text(
        text = stringResource(R.string.packs_usage_daily_chart_subtitle),
        color = textSecondaryMuted,
        fontFamily = cairoFontFamily,
        style = MaterialTheme.typography.bodySmall
    )
    // The early return is required: maxBy and last() below both throw on an empty list.
    if (daily.isEmpty()) {
        Text(
            text = stringResource(R.string.packs_usage_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .testTag("daily_usage_empty"),
            color = textSecondaryMuted,
            fontFamily = cairoFontFamily,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }
    // Bars scale to the busiest day; the list runs oldest to newest.
    val peak = daily.maxBy { it.bytes }
    // Copied to a local so the Canvas draw block reads a plain value.
    val barColor = tealAccentBright
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp)
            .testTag("daily_usage_chart")
    ) {
        // Each day gets an equal slot. Its bar is 70% of the slot wide, with 15% free on each
        // side. For example, 300px for 10 days gives 30px slots, and bar i starts at i*30+4.5 with
        // width 21.
        val slot = size.width / daily.size
        // coerceAtLeast(1) avoids dividing by zero when every day has 0 bytes; all bars then get
        // height 0.
        val max = peak.bytes.coerceAtLeast(1L).toFloat()
        daily.forEachIndexed { i, entry ->
            val barHeight = size.height * (entry.bytes / max)
            drawRoundRect(
                color = barColor,
                topLeft = Offset(i * slot + slot * 0.15f, size.height - barHeight),
                size = Size(slot * 0.7f, barHeight),
                cornerRadius = CornerRadius(4f, 4f)
            )
        }
    }
    HorizontalDivider(color = darkCardBorder)
    // The last entry is taken as today, whatever day it carries.
    UsageFigureRow(stringResource(R.string.packs_usage_today_total_label), AuthRepository.formatBytesArabic(daily.last().bytes), "daily_usage_today")
    // takeLast(30) sums at most the 30 newest entries, and a shorter list sums all of them. The
    // chart above draws every entry, so a longer list shows more bars than this total covers.
    UsageFigureRow(
        stringResource(R.string.packs_usage_30d_total_label),
        AuthRepository.formatBytesArabic(daily.takeLast(30).sumOf { it.bytes }),
        "daily_usage_30d"
    )
    // On a tie, maxBy keeps the first maximum, so the oldest of the equal days is named here.
    UsageFigureRow(
        stringResource(R.string.packs_usage_daily_peak_day, peak.day),
        AuthRepository.formatBytesArabic(peak.bytes),
        "daily_usage_peak"
    )
}

/**
 * Puts the label at the start and the value at the end. Only the value carries the test tag, so
 * tests read the figure itself.
 */
@Composable
private fun UsageFigureRow(label: String, value: String, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = textSecondaryMuted, fontFamily = cairoFontFamily, style = MaterialTheme.typography.bodySmall)
        Text(
            text = value,
            modifier = Modifier.testTag(tag),
            color = textPrimaryLight,
            fontFamily = cairoFontFamily,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * Days from [nowMillis]'s date to the expiry's date in the device zone: 0 when it ends today, null
 * when the pack has no readable expiry, -1 once it has passed.
 */
internal fun packDaysLeft(expiresAt: String?, nowMillis: Long): Long? {
    // A missing or unparsable expiry yields null, which hides the days-left chip in
    // PackHistoryCard.
    val expiresMillis = AuthRepository.parseIsoTimestampMillis(expiresAt) ?: return null
    // An expiry exactly at nowMillis already counts as passed.
    if (expiresMillis <= nowMillis) return -1L
    // Both instants become calendar dates in the device zone before counting, so the result counts
    // date changes, not 24-hour spans. For example, now at 23:00 and expiry at 01:00 the next day
    // gives 1, while an expiry later the same day gives 0.
    val zone = ZoneId.systemDefault()
    return ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(expiresMillis).atZone(zone).toLocalDate()
    )
}

/**
 * One pack of the history: kind and price, status, days left against [nowMillis], the size with its
 * used and remaining parts, and the purchase and expiry dates.
 */
@Composable
fun PackHistoryCard(item: HistoryPackItem, nowMillis: Long) {
    // Trimming and lowercasing let " Active" match. Any other status, including unknown ones, gets
    // the error colour. The label below maps the raw status on its own, so colour and text can
    // disagree for unusual values.
    val statusColor = when (item.status.trim().lowercase()) {
        "active" -> statusConnectedTeal
        "exhausted" -> warningAmber
        else -> bankingError
    }
    // Computed from the nowMillis passed in, so the count changes only when the caller supplies a
    // new clock value.
    val daysLeft = packDaysLeft(item.expiresAt, nowMillis)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("pack_card_${item.id}"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the title column take the width left of the status chip, so a
                // long title wraps instead of pushing the chip off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (item.isTrial) {
                            stringResource(R.string.pack_kind_trial)
                        } else {
                            // A paid pack's title is built from its total size.
                            stringResource(R.string.pack_kind_paid_format, AuthRepository.formatBytesArabic(item.totalBytes))
                        },
                        modifier = Modifier.testTag("pack_kind_${item.id}"),
                        color = textPrimaryLight,
                        fontFamily = cairoFontFamily,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    Text(
                        text = if (item.isTrial || item.priceUsd <= 0.0) {
                            stringResource(R.string.pack_price_free)
                        } else {
                            stringResource(R.string.pack_price_usd_format, item.priceUsdFormatted)
                        },
                        modifier = Modifier.testTag("pack_price_${item.id}"),
                        color = tealAccentBright,
                        fontFamily = cairoFontFamily,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
                Surface(
                    shape = RoundedCornerShape(50),
                    color = statusColor.copy(alpha = 0.16f),
                    border = BorderStroke(1.dp, statusColor.copy(alpha = 0.55f))
                ) {
                    Text(
                        text = stringResource(AuthRepository.mapPackStatusToStringRes(item.status)),
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                            .testTag("pack_status_${item.id}"),
                        color = statusColor,
                        fontFamily = cairoFontFamily,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }

            // No chip at all when the expiry is missing or unreadable.
            if (daysLeft != null) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = tealDarkContainer
                ) {
                    // The -1 from packDaysLeft hits the first case, 0 means it ends today, and
                    // larger counts are narrowed to Int for the format argument.
                    Text(
                        text = when {
                            daysLeft < 0 -> stringResource(R.string.pack_days_left_expired)
                            daysLeft == 0L -> stringResource(R.string.pack_days_left_today)
                            else -> stringResource(R.string.pack_days_left_format, daysLeft.toInt())
                        },
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                            .testTag("pack_days_left_${item.id}"),
                        color = if (daysLeft < 0) bankingError else tealAccentBright,
                        fontFamily = cairoFontFamily,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }

            // The bar shares the status colour, so an exhausted pack fills in amber and an unknown
            // status in the error colour.
            LinearProgressIndicator(
                progress = { item.usageFraction },
                modifier = Modifier.fillMaxWidth(),
                color = statusColor,
                trackColor = darkCardBorder
            )
            // Sizes, used and remaining figures come straight from the item; nothing here checks
            // that they add up.
            UsageFigureRow(stringResource(R.string.pack_size_label), AuthRepository.formatBytesArabic(item.totalBytes), "pack_size_${item.id}")
            UsageFigureRow(stringResource(R.string.pack_used_label), AuthRepository.formatBytesArabic(item.usedBytes), "pack_used_${item.id}")
            UsageFigureRow(stringResource(R.string.pack_remaining_label), AuthRepository.formatBytesArabic(item.remainingBytes), "pack_remaining_${item.id}")
            HorizontalDivider(color = cardBorder)
            // formatAccessUntilDate returning null, for a missing or unreadable date, shows a dash
            // instead.
            UsageFigureRow(
                stringResource(R.string.pack_purchased_at_label),
                AuthRepository.formatAccessUntilDate(item.purchasedAt) ?: "—",
                "pack_purchased_${item.id}"
            )
            // The expiry goes through the same formatter as the purchase date above, so both rows
            // fall back to the same dash.
            UsageFigureRow(
                stringResource(R.string.pack_expires_at_label),
                AuthRepository.formatAccessUntilDate(item.expiresAt) ?: "—",
                "pack_expires_${item.id}"
            )
        }
    }
}

