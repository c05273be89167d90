package com.example.data

import java.util.Locale

/**
 * A submitted manual-deposit request.
 */
data class ManualDepositRecord(
    val id: String,
    val status: String = "review",
    val usdCents: Int = 0,
    val currency: String = "USD",
    val amount: String = "0",
) {
    /** Credited amount in USD, formatted like [HistoryTopUpItem.creditedUsdFormatted]. */
    val creditedUsdFormatted: String
        get() = String.format(Locale.US, "%.2f", usdCents / 100.0)
}
