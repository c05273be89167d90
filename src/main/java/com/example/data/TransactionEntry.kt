/*
 * Puts top-up and pack-purchase history items under one sealed type with a shared id and
 * timestamps, so both kinds can be listed and sorted together.
 */
package com.example.data

sealed interface TransactionEntry {
    val id: String
    val timestampMillis: Long
    val timestampIso: String?

    data class TopUpTransaction(val topUp: HistoryTopUpItem, override val timestampMillis: Long) : TransactionEntry {
        // A missing createdAt leaves the id ending in an underscore.
        override val id = "topup_${topUp.invoiceNumber}_${topUp.createdAt ?: ""}"
        override val timestampIso = topUp.createdAt
    }
    data class PackPurchaseTransaction(val pack: HistoryPackItem, override val timestampMillis: Long) : TransactionEntry {
        override val id = "pack_${pack.id}_${pack.purchasedAt ?: ""}"
        override val timestampIso = pack.purchasedAt
    }
}
