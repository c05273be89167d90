/*
 * Holds the composable slot contents for a connection log screen: the top bar title, the back
 * arrow icon, the clear button's icon and label, and an empty-state card. Each slot is stored as a
 * property lambda, so callers pass the same lambda instance on every recomposition. The empty card
 * and the empty message work together: the card hosts the message as its content.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.bankingError
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted

object ConnectionLogScreenSlots {

    /**
     * An explicit fontFamily argument overrides the one in the titleLarge style, so Cairo is used
     * whatever the theme's typography sets.
     */
    internal val topBarTitleLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.connection_log_screen_title),
            fontFamily = cairoFontFamily,
            color = textPrimaryLight,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The arrow is the back button's only content, so its contentDescription is the button's
     * accessible label.
     */
    internal val navigateBackIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_navigate_back),
            tint = textPrimaryLight,
        )
    }

    /**
     * The RowScope receiver matches a Material button's content slot, so this lambda can be passed
     * straight to one. The icon's description is null because the text beside it already labels
     * the button. The 18dp icon, the 4dp gap and the bold label share the error colour.
     */
    internal val clearButtonContentLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = null,
            tint = bankingError,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = stringResource(R.string.connection_log_clear_button),
            fontFamily = cairoFontFamily,
            color = bankingError,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed to a LazyColumn item. The test tag lets UI
     * tests find the empty state. emptyMessageLambda is read only when this lambda runs, after the
     * object is initialized, so it is not a problem that it is declared further down.
     */
    internal val emptyCardItemLambda: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("connection_log_empty_card"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
            border = BorderStroke(1.dp, darkCardBorder),
            content = emptyMessageLambda,
        )
    }

    /**
     * The ColumnScope receiver matches Card's content parameter. Padding sits inside fillMaxWidth,
     * so the text spans the card with 24dp on every side.
     */
    internal val emptyMessageLambda: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.connection_log_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            fontFamily = cairoFontFamily,
            color = textSecondaryMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
