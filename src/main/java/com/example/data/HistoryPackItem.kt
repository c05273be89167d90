/*
 * Describes a purchased data pack, deriving a trial flag, a display price and a usage fraction.
 */
package com.example.data

import java.util.Locale
import kotlin.math.abs

data class HistoryPackItem(
    val id: String,
    val kind: String,
    val totalBytes: Long,
    val usedBytes: Long,
    val remainingBytes: Long,
    val priceUsd: Double,
    val purchasedAt: String?,
    val expiresAt: String?,
    val status: String
) {
    val isTrial get() = kind.equals("trial", ignoreCase = true)
    val priceUsdFormatted: String
        get() {
            val rounded = Math.rint(priceUsd)
            // Prices within 0.01 of a whole number print without decimals: 4.996 gives "5", while
            // 4.5 gives "4.50".
            return if (abs(priceUsd - rounded) < 0.01) rounded.toInt().toString() else String.format(Locale.US, "%.2f", priceUsd)
        }
    /**
     * The result is clamped to 0..1, and a non-positive total gives 0.
     */
    val usageFraction: Float get() = if (totalBytes > 0) (usedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
}
