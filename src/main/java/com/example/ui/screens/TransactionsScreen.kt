/*
 * Renders a history screen that merges pack purchases and wallet top-ups into one scrolling list.
 * TransactionsScreen receives both lists as parameters, has AuthRepository merge them in
 * chronological order, and passes each merged entry to one of two card composables according to
 * its TransactionEntry subtype. Loading is driven from outside: onLoadHistory runs when the screen
 * enters composition and again from the refresh button, which is disabled while offline or already
 * refreshing. Each card gets its status label resource from AuthRepository but picks its status
 * color locally, so the two mappings must be kept in step by hand.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.AuthRepository
import com.example.data.HistoryPackItem
import com.example.data.HistoryTopUpItem
import com.example.data.TransactionEntry
import com.example.ui.theme.bankingError
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionsScreen(
 isOnline: Boolean,
 isRefreshing: Boolean,
 packs: List<HistoryPackItem>,
 topups: List<HistoryTopUpItem>,
 onLoadHistory: () -> Unit,
 onNavigateBack: () -> Unit,
 modifier: Modifier = Modifier
) {
 // With enabled set to false this handler never intercepts the system back gesture, so
 // onNavigateBack is reached only through the top bar button.
 BackHandler(enabled = false) { onNavigateBack() }

 // Keyed on Unit, the effect runs once each time the screen enters composition, not on
 // recomposition, and it fires whether or not the device is online.
 LaunchedEffect(Unit) {
 onLoadHistory()
 }

 // The merged list is rebuilt only when packs or topups compare unequal to the previous keys;
 // otherwise recompositions reuse the cached result.
 val sortedTransactions = remember(packs, topups) {
 AuthRepository.buildChronologicalTransactions(packs, topups)
 }

 // The column already applies status and navigation bar padding, which is why the top bar below is
 // given zero window insets instead of adding its own.
 Column(
 modifier = modifier
 .fillMaxSize()
 .background(darkObsidianBackground)
.statusBarsPadding()
.navigationBarsPadding(),
 horizontalAlignment = Alignment.CenterHorizontally
 ) {
 // Top App Bar
 CenterAlignedTopAppBar(
 title = {
 Text(
 text = stringResource(R.string.transactions_screen_title),
 color = textPrimaryLight,
 fontWeight = FontWeight.Bold,
fontFamily = cairoFontFamily
 )
 },
 navigationIcon = {
 IconButton(
 onClick = onNavigateBack,
modifier = Modifier.testTag("transactions_back_button")
 ) {
 // The auto-mirrored forward arrow flips horizontally with the layout direction.
 Icon(
 imageVector = Icons.AutoMirrored.Filled.ArrowForward,
 contentDescription = stringResource(R.string.cd_navigate_back),
 tint = textPrimaryLight
 )
 }
 },
 actions = {
 IconButton(
 onClick = onLoadHistory,
modifier = Modifier.testTag("transactions_refresh_button"),
enabled = isOnline && !isRefreshing
 ) {
 // The spinner replaces the icon while refreshing, and because the button is disabled during the
 // same state, a second tap cannot start an overlapping load.
 if (isRefreshing) {
 CircularProgressIndicator(
 modifier = Modifier.size(20.dp),
 color = tealAccentBright,
 strokeWidth = 2.dp
 )
 } else {
 Icon(
 imageVector = Icons.Default.Refresh,
 contentDescription = stringResource(R.string.cd_refresh),
 tint = tealAccentBright
 )
 }
 }
 },
 windowInsets = WindowInsets(0, 0, 0, 0),
 colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
 )

 // weight(1f) gives the list all height left under the top bar; widthIn caps it at 560dp on wide
 // screens, and the parent's centered alignment keeps the capped list in the middle.
 LazyColumn(
 modifier = Modifier.weight(1f)
.widthIn(max = 560.dp)
.fillMaxWidth()
.clipToBounds(),
 contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 8.dp),
 verticalArrangement = Arrangement.spacedBy(12.dp)
 ) {
 // The banner is a separate keyed item placed before everything else, so it can appear together
 // with either the empty state or the entries.
 if (!isOnline) {
 item(key = "offline_banner") {
 OfflineNoticeBanner(
 message = stringResource(R.string.offline_banner_text),
 modifier = Modifier.fillMaxWidth()
 )
 }
 }

 // The empty card is suppressed during a refresh. With no transactions and isRefreshing true, the
 // else branch runs with an empty list, so the list shows nothing except the offline banner when
 // offline.
 if (sortedTransactions.isEmpty() && !isRefreshing) {
 item(key = "transactions_empty") {
 Surface(
 modifier = Modifier
 .fillMaxWidth()
.testTag("transactions_empty_state"),
 shape = RoundedCornerShape(24.dp),
 color = darkSlateSurface,
 border = BorderStroke(1.dp, darkCardBorder)
 ) {
 Column(
 modifier = Modifier.padding(20.dp),
 verticalArrangement = Arrangement.spacedBy(8.dp)
 ) {
 Text(
 text = stringResource(R.string.transactions_empty),
 color = textPrimaryLight,
 style = MaterialTheme.typography.titleSmall,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.Bold
 )
 }
 }
 }
 } else {
 // Every item key in one LazyColumn must be unique, including the fixed offline_banner key, and
 // Compose throws on duplicate keys, so entry ids must not repeat across packs and top-ups.
 items(sortedTransactions, key = { it.id }) { transaction ->
 when (transaction) {
 is TransactionEntry.PackPurchaseTransaction -> PackPurchaseTransactionCard(pack = transaction.pack)
 is TransactionEntry.TopUpTransaction -> TopUpTransactionCard(topUp = transaction.topUp)
 }
 }
 }
 }
 }
}

/**
 * Shows one purchased pack as a card: an icon, the formatted size, price and purchase date on the
 * left, and a colored status pill on the right.
 */
@Composable
internal fun PackPurchaseTransactionCard(
 pack: HistoryPackItem
) {
 val totalFormatted = AuthRepository.formatBytesArabic(pack.totalBytes)
 // The date formatter can return null, and in that case an em dash is shown instead of a date.
 val purchasedDate = AuthRepository.formatAccessUntilDate(pack.purchasedAt) ?: "—"
 val statusLabelRes = AuthRepository.mapPackStatusToStringRes(pack.status)
 // Kotlin's lowercase() is locale-independent but does no trimming, so "ACTIVE" maps to teal while
 // " active" falls to the error color; any status other than active or exhausted also gets the
 // error color.
 val statusColor = when (pack.status.lowercase()) {
 "active" -> statusConnectedTeal
 "exhausted" -> warningAmber
 else -> bankingError
 }

 Card(
 modifier = Modifier
 .fillMaxWidth()
.testTag("transaction_pack_${pack.id}"),
 shape = RoundedCornerShape(20.dp),
 colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
 border = BorderStroke(1.dp, darkCardBorder)
 ) {
 Row(
 modifier = Modifier
 .fillMaxWidth()
 .padding(16.dp),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.CenterVertically
 ) {
 // Giving the left group weight(1f) lets long text wrap inside it instead of pushing the status
 // pill off the edge of the card.
 Row(
 modifier = Modifier.weight(1f),
 verticalAlignment = Alignment.CenterVertically
 ) {
 Box(
 modifier = Modifier
 .size(44.dp)
 .clip(CircleShape)
 .background(tealDarkContainer),
 contentAlignment = Alignment.Center
 ) {
 Icon(
 imageVector = Icons.Default.WorkspacePremium,
 contentDescription = null,
 tint = tealAccentBright,
 modifier = Modifier.size(22.dp)
 )
 }
 Spacer(Modifier.width(12.dp))
 Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
 Text(
 text = stringResource(R.string.transaction_type_pack_title, totalFormatted),
 color = textPrimaryLight,
 style = MaterialTheme.typography.titleMedium,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.Bold
 )
 Text(
 text = stringResource(R.string.transaction_pack_price_format, pack.priceUsdFormatted),
 color = tealAccentBright,
 style = MaterialTheme.typography.bodySmall,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.SemiBold
 )
 Text(
 text = purchasedDate,
 color = textSecondaryMuted,
 style = MaterialTheme.typography.labelSmall,
fontFamily = cairoFontFamily
 )
 }
 }

 // RoundedCornerShape(50) means 50 percent corners, giving a fully rounded pill; fill and border
 // are the same status color at 16 and 55 percent alpha.
 Surface(
 shape = RoundedCornerShape(50),
 color = statusColor.copy(alpha = 0.16f),
 border = BorderStroke(1.dp, statusColor.copy(alpha = 0.55f))
 ) {
 Text(
 text = stringResource(statusLabelRes),
 modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
 color = statusColor,
 style = MaterialTheme.typography.labelSmall,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.Bold
 )
 }
 }
 }
}

/**
 * Shows one top-up as a card with a header row of wallet icon, amounts, invoice and date plus a
 * status pill, and an optional note strip underneath.
 */
@Composable
fun TopUpTransactionCard(
 topUp: HistoryTopUpItem
) {
 val createdDate = AuthRepository.formatAccessUntilDate(topUp.createdAt) ?: "—"
 // The label depends on both the status and the manual flag, while the color below depends on the
 // status alone, so a manual top-up changes its text but not its color.
 val statusLabelRes = AuthRepository.mapTopUpStatusToStringRes(
 backendStatus = topUp.status,
 manual = topUp.manual
 )
 // Trimming and lowercasing with Locale.ROOT makes " Paid " match "paid" and gives teal; "review"
 // and "pending" give amber, and any other value gives the error color.
 val normalizedStatus = topUp.status.trim().lowercase(Locale.ROOT)
 val statusColor = when (normalizedStatus) {
 "paid" -> statusConnectedTeal
 "review", "pending" -> warningAmber
 else -> bankingError
 }

 // The test tags on this card and its children are built from invoiceNumber, so they are unique
 // only if invoice numbers are.
 Card(
 modifier = Modifier
 .fillMaxWidth()
.testTag("transaction_topup_${topUp.invoiceNumber}"),
 shape = RoundedCornerShape(20.dp),
 colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
 border = BorderStroke(1.dp, darkCardBorder)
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
 Row(
 modifier = Modifier.weight(1f),
 verticalAlignment = Alignment.CenterVertically
 ) {
 Box(
 modifier = Modifier
 .size(44.dp)
 .clip(CircleShape)
 .background(tealDarkContainer),
 contentAlignment = Alignment.Center
 ) {
 Icon(
 imageVector = Icons.Default.AccountBalanceWallet,
 contentDescription = null,
 tint = statusConnectedTeal,
 modifier = Modifier.size(22.dp)
 )
 }
 Spacer(Modifier.width(12.dp))
 Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
 Text(
 text = stringResource(R.string.transaction_type_topup_title),
 color = textPrimaryLight,
 style = MaterialTheme.typography.titleMedium,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.Bold
 )
 // Format arguments are passed in this order: the paid amount, the currency label from
 // AuthRepository, then the credited USD text.
 Text(
 text = stringResource(
 R.string.transaction_topup_amount_format,
 topUp.amount,
 AuthRepository.formatCurrencyArabic(topUp.currency),
 topUp.creditedUsdFormatted
 ),
 color = statusConnectedTeal,
 style = MaterialTheme.typography.bodySmall,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.SemiBold
 )
 // The invoice text comes from a resource, and the bullet and date are joined to it in code rather
 // than inside the resource string.
 Text(
text = "${stringResource(R.string.transaction_topup_invoice_format, topUp.invoiceNumber)} • $createdDate",
 color = textSecondaryMuted,
 style = MaterialTheme.typography.labelSmall,
fontFamily = cairoFontFamily
 )
 }
 }

 Surface(
 shape = RoundedCornerShape(50),
 color = statusColor.copy(alpha = 0.16f),
 border = BorderStroke(1.dp, statusColor.copy(alpha = 0.55f))
 ) {
 Text(
 text = stringResource(statusLabelRes),
modifier = Modifier
.padding(horizontal = 10.dp, vertical = 4.dp)
.testTag("transaction_topup_status_${topUp.invoiceNumber}"),
 color = statusColor,
 style = MaterialTheme.typography.labelSmall,
fontFamily = cairoFontFamily,
 fontWeight = FontWeight.Bold
 )
 }
 }

 // The note strip appears only when the note is non-null and contains a non-whitespace character,
 // so a note of only spaces is hidden; it takes the status color at lower alpha than the pill.
 topUp.note?.takeIf { it.isNotBlank() }?.let { note ->
 Surface(
 modifier = Modifier
 .fillMaxWidth()
.testTag("transaction_topup_note_${topUp.invoiceNumber}"),
 shape = RoundedCornerShape(12.dp),
 color = statusColor.copy(alpha = 0.10f),
 border = BorderStroke(1.dp, statusColor.copy(alpha = 0.35f))
 ) {
 Text(
 text = stringResource(R.string.transaction_admin_note_format, note),
 modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
 color = textPrimaryLight,
 style = MaterialTheme.typography.bodySmall,
fontFamily = cairoFontFamily
 )
 }
 }
 }
 }
}
