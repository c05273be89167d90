/*
 * Holds the wallet address, rate, USD price and limits, and an optional profile.
 */
package com.example.data

data class TopUpInfo(
    val walletAddress: String,
    val rate: Int = 147,
    val priceUsd: Int = 4,
    val minUsd: Double = 1.0,
    val maxUsd: Double = 200.0,
    val me: UserProfile? = null,
)
