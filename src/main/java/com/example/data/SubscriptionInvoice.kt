/*
 * Describes an invoice whose amount and currency stay strings; only usdCents feeds the formatted
 * USD figure.
 */
package com.example.data

import java.util.Locale

data class SubscriptionInvoice(
    val invoiceNumber: String,
    val identifier: String,
    val amount: String,
    val currency: String,
    val usdCents: Int,
    val status: String,
    val expiresAt: String?,
    val activated: Boolean,
    val purpose: String = "topup",
) {
    /**
     * Locale.US keeps a dot as the decimal separator; for example, usdCents 1234 gives "12.34" and
     * 5 gives "0.05".
     */
    val creditedUsdFormatted: String
        get() = String.format(Locale.US, "%.2f", usdCents / 100.0)
}
