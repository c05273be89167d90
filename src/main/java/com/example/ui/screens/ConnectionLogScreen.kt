/*
 * Shows the connection event log as a full-screen list. ConnectionLogScreen draws a top bar and a
 * lazy list from the logs it is given, and ConnectionLogRow turns each entry into a card. The
 * screen keeps no state of its own: the list arrives as a parameter, and refresh, clear and back
 * go out as callbacks, so a change only appears when the caller passes a new list. The title, back
 * icon, clear label and empty card come from ConnectionLogScreenSlots. onRefresh fires once on
 * entry, and the caller must answer it with an updated list for fresh data to show.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.ConnectionLogEntry
import com.example.ui.theme.bankingError
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.statusConnectedTeal
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the recorded connection events, newest first, with their reasons. The log is re-read each
 * time the screen is entered; clear empties it at once, with no confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionLogScreen(
    logs: List<ConnectionLogEntry>,
    onRefresh: () -> Unit,
    onClear: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The system back gesture calls the same callback as the top bar's back button, so both leave
    // the screen the same way.
    BackHandler(onBack = onNavigateBack)

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition, so a new logs list arriving later does not start another refresh.
    LaunchedEffect(Unit) {
        onRefresh()
    }

    // The column takes the status and navigation bar insets itself because the top bar below is
    // given zero window insets. Without these paddings the bar would be drawn under the status
    // bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("connection_log_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CenterAlignedTopAppBar(
            title = ConnectionLogScreenSlots.topBarTitleLambda,
            navigationIcon = {
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.testTag("connection_log_back_button"),
                    content = ConnectionLogScreenSlots.navigateBackIconLambda
                )
            },
            actions = {
                if (logs.isNotEmpty()) {
                    // Clear is offered only when there is something to clear. With an empty list
                    // the actions slot stays blank.
                    TextButton(
                        onClick = onClear,
                        modifier = Modifier.testTag("connection_log_clear_button"),
                        content = ConnectionLogScreenSlots.clearButtonContentLambda
                    )
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
        )

        // weight(1f) gives the list the height left under the top bar. widthIn caps it at 560dp on
        // wide screens, and fillMaxWidth fills narrower ones.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // An empty list shows one placeholder card under a fixed key instead of rows, so the
            // screen is never blank.
            if (logs.isEmpty()) {
                item(key = "connection_log_empty", content = ConnectionLogScreenSlots.emptyCardItemLambda)
            } else {
                // Two events can share a millisecond, so the index is part of the key.
                itemsIndexed(logs, key = { index, entry -> "${entry.timestampMillis}_$index" }) { _, entry ->
                    ConnectionLogRow(entry)
                }
            }
        }
    }
}

/**
 * Renders one log entry as a card. The top row holds a coloured event label and the formatted
 * time, and the reason goes on a line below when there is one.
 */
@Composable
private fun ConnectionLogRow(entry: ConnectionLogEntry) {
    // The match is on the exact string, so only these four lowercase event names get a label and a
    // colour. Anything else, including "Connected" with a capital letter, falls to the else branch
    // with no label and the muted colour.
    val (labelRes, color) = when (entry.event) {
        "connected" -> R.string.connection_event_connected to statusConnectedTeal
        "disconnected" -> R.string.connection_event_disconnected to textSecondaryMuted
        "failed" -> R.string.connection_event_failed to bankingError
        "retry" -> R.string.connection_event_retry to warningAmber
        else -> null to textSecondaryMuted
    }
    // A new formatter is built each time the row recomposes. The pattern is fixed, but it uses the
    // device's default locale and default time zone, so the same timestamp can read differently on
    // two devices.
    val time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(entry.timestampMillis))

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("connection_log_entry"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
        border = BorderStroke(1.dp, darkCardBorder)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An event the app has no label for shows its raw name.
                Text(
                    text = labelRes?.let { stringResource(it) } ?: entry.event,
                    color = color,
                    fontFamily = cairoFontFamily,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = time,
                    color = textSecondaryMuted,
                    fontFamily = cairoFontFamily,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A null, empty or whitespace-only reason adds no line, and the card then holds only
            // the label and time.
            entry.reason?.takeIf { it.isNotBlank() }?.let { reason ->
                Text(
                    text = reason,
                    color = textPrimaryLight,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
