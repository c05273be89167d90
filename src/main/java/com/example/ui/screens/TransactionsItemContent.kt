/*
 * Draws one transaction row: the item at the given index is checked by subtype and shown as a
 * top-up card or a pack-purchase card.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.TransactionEntry

class TransactionsItemContent(
    private val items: List<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is null or not a TransactionEntry.
        val item = items[index] as TransactionEntry
        when (item) {
            is TransactionEntry.TopUpTransaction -> TopUpTransactionCard(item.topUp)
            is TransactionEntry.PackPurchaseTransaction -> PackPurchaseTransactionCard(item.pack)
        }
    }
}
