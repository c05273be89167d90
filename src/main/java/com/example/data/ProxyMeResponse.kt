/*
 * Holds one snapshot of a proxy account: byte counters, price and balance, endpoint, keys,
 * regions, daily usage, limits and an optional user profile. Every field has a default, so an
 * empty response still builds a usable object. Regions fall back to
 * AuthRepository.DEFAULT_REGIONS.
 */
package com.example.data

data class ProxyMeResponse(
    val enabled: Boolean = true,
    val mode: String = "combined",
    val remainingBytes: Long = 0L,
    val vpnRemainingBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val usedBytes: Long = 0L,
    val priceUsd: Int = 0,
    val balanceUsd: String = "0.00",
    val balanceCents: Int = 0,
    val maxBuyGb: Int = 0,
    val endpoint: ProxyEndpointInfo = ProxyEndpointInfo(),
    val keys: List<ProxyKeyItem> = emptyList(),
    val regions: List<RegionOption> = AuthRepository.DEFAULT_REGIONS,
    val daily: List<DailyUsageEntry> = emptyList(),
    val limits: ProxyLimitsInfo = ProxyLimitsInfo(),
    val me: UserProfile? = null,
) {
    /**
     * Trims and ignores case, so " Split " counts as split mode, while the default "combined" and
     * any other value do not.
     */
    val isSplitMode: Boolean get() = mode.trim().equals("split", ignoreCase = true)
}
