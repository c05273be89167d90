/*
 * Holds preformatted USD and SYP deposit amounts, the rate and credited USD.
 */
package com.example.data

data class DepositLiveCalculation(
    val amountUsdFormatted: String,
    val amountSypFormatted: String,
    val rate: Int,
    val creditedUsdFormatted: String
)
