/*
 * Holds one top-up record and renders its credited USD cents as a dollar string.
 */
package com.example.data

import java.util.Locale

data class HistoryTopUpItem(
    val invoiceNumber: String,
    val currency: String,
    val amount: String,
    val usdCents: Int,
    val status: String,
    val createdAt: String?,
    val manual: Boolean = false,
    val note: String? = null,
) {
    /**
     * Locale.US keeps the dot as the decimal separator, so 1234 cents gives "12.34".
     */
    val creditedUsdFormatted: String
        get() = String.format(Locale.US, "%.2f", usdCents / 100.0)
}
