/*
 * Draws one row of the packs and usage history from its list index, passing the UI state's
 * nowMillis to PackHistoryCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.HistoryPackItem
import com.example.ui.ShamTunnelUiState

class PacksAndUsageItemCard(
    private val items: List<Any?>,
    private val uiState: ShamTunnelUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is null or any other type.
        val item = items[index] as HistoryPackItem
        PackHistoryCard(item, uiState.nowMillis)
    }
}
