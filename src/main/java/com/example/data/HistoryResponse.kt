/*
 * Groups history lists and an optional profile; absent fields default to empty or null.
 */
package com.example.data

data class HistoryResponse(
    val packs: List<HistoryPackItem> = emptyList(),
    val topups: List<HistoryTopUpItem> = emptyList(),
    val daily: List<DailyUsageEntry> = emptyList(),
    val me: UserProfile? = null
)
