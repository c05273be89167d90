/*
 * Holds the packs-and-usage screen's fixed UI pieces as composable lambdas stored in values, so a
 * screen can pass them straight into slot parameters. Each lambda's receiver matches the scope its
 * host supplies: LazyItemScope for list items, ColumnScope for Card content and RowScope for
 * horizontal content. The empty-state card reuses the empty message lambda as its content. Text
 * comes from stringResource when the slot composes, so it follows the current resources.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.cardBorder
import com.example.ui.theme.cardSurface

object PacksAndUsageScreenSlots {

    /**
     * Only the description is localized; the tint comes from the theme's onBackground color, so
     * the arrow tracks light and dark schemes.
     */
    internal val backIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.cd_navigate_back),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
    }

    /**
     * Needs a LazyItemScope receiver, so it can only be invoked as an item inside a lazy list; the
     * 8dp spacing separates the icon from the title.
     */
    internal val packsSectionHeader: @Composable LazyItemScope.() -> Unit = {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The icon has no content description because the title text next to it
                        // already carries the meaning.
                        Icon(Icons.Filled.Inventory2, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                        Text(stringResource(R.string.packs_usage_packs_section_title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                    }
    }

    /**
     * Declared with a ColumnScope receiver because Card's content lambda has that type, which lets
     * emptyPacksCard pass it as-is; the Box fills the width and centers the text inside 24dp
     * padding.
     */
    internal val emptyPacksMessage: @Composable ColumnScope.() -> Unit = {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.packs_usage_empty_packs), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    }
    }

    /**
     * Lookups by the "packs_empty_card" test tag depend on this exact string, so a rename has to
     * be made there too.
     */
    internal val emptyPacksCard: @Composable LazyItemScope.() -> Unit = {
                Card(
                    modifier = Modifier.fillMaxWidth().testTag("packs_empty_card"),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = cardSurface),
                    border = BorderStroke(1.dp, cardBorder),
                    content = emptyPacksMessage,
                )
    }

    /**
     * Icon and label share a fixed dark color instead of a theme color, so they keep the same look
     * in both color schemes; the 6dp spacer sets the gap between them within the caller's row.
     */
    internal val chartLockedButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.WorkspacePremium,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF111827),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.packs_usage_chart_locked_button),
            fontWeight = FontWeight.Bold,
            color = Color(0xFF111827),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
