/*
 * Holds one user's account, balance, pricing and data-quota values as an immutable value type,
 * where every field except email and state has a default.
 */
package com.example.data

/**
 * The defaults agree with each other: priceSyp 588 equals priceUsd 4 times rate 147, and
 * dataTotalBytes starts equal to trialDataBytes.
 */
data class UserProfile(
    val email: String,
    val state: String,
    val accessUntil: String? = null,
    val balanceUsd: String = "0.00",
    val balanceCents: Int = 0,
    val canBuy: Boolean = false,
    val priceUsd: Int = 4,
    val rate: Int = 147,
    val priceSyp: Int = 588,
    val picture: String? = null,
    val name: String = "",
    val mode: String = "default",
    val planName: String = "trial",
    val planDataBytes: Long = 1_073_741_824L, // plan quota in bytes (1 GB = 1024^3)
    val trialDataBytes: Long = 5_242_880L, // 5 MB
    val dataTotalBytes: Long = 5_242_880L,
    val dataRemainingBytes: Long = 0L,
    val dataUsedBytes: Long = 0L,
    val dataUsedTotalBytes: Long = 0L,
    val activePacks: Int = 0,
    val maxBuyGb: Int = 100,
    val openModeAllowed: Boolean = false,
    val premium: Boolean = false,
)
