/*
 * Provides the fixed composable slot contents that the transactions screen places in its top bar,
 * list and empty state. Each slot is a top-level lambda, so the same instance is passed on every
 * recomposition, while its strings are read from resources at composition time. The empty card
 * passes the empty-text lambda to Card as its content, so their receiver types must keep matching.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted

/** Composable slot lambdas used by [TransactionsScreen]. */
internal val transactionsTitleLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.transactions_screen_title),
        color = textPrimaryLight,
        fontFamily = cairoFontFamily,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * The arrow is auto-mirrored, so it flips in right-to-left layouts, and its content description is
 * read from resources for accessibility.
 */
internal val transactionsBackIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.cd_navigate_back),
        tint = textPrimaryLight,
    )
}

/**
 * The LazyItemScope receiver means this slot is placed as an item of a lazy list.
 */
internal val transactionsOfflineBannerLambda: @Composable LazyItemScope.() -> Unit = {
    OfflineNoticeBanner(message = stringResource(id = R.string.offline_banner_text), modifier = Modifier.fillMaxWidth())
}

/**
 * This uses a ColumnScope receiver because Card's content parameter takes that type.
 */
internal val transactionsEmptyTextLambda: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit =
    {
        Text(
            text = stringResource(id = R.string.transactions_empty),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondaryMuted,
            fontFamily = cairoFontFamily,
        )
    }

/**
 * The test tag lets UI tests find the empty state, which is a card with 20dp rounded corners and a
 * 1dp border.
 */
internal val transactionsEmptyCardLambda: @Composable LazyItemScope.() -> Unit = {
    val shape = RoundedCornerShape(20.dp)
    val colors = CardDefaults.cardColors(containerColor = darkSlateSurface)
    val stroke = BorderStroke(width = 1.dp, color = darkCardBorder)
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("transactions_empty_card"),
        shape = shape,
        colors = colors,
        border = stroke,
        content = transactionsEmptyTextLambda,
    )
}
