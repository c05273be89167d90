package com.example.vpn

/**
 * Represents a snapshot of tunnel traffic.
 *
 * [rxBytes] / [txBytes] are session totals.
 * [downloadBytesPerSec] / [uploadBytesPerSec] are real-time speeds (bytes per second).
 */
data class VpnTrafficSnapshot(
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val downloadBytesPerSec: Long = 0L,
    val uploadBytesPerSec: Long = 0L
) {
    /**
     * Negative counters count as zero. For example, rx = -1 and tx = 500 give 500.
     */
    val sessionTotalBytes: Long
        get() = rxBytes.coerceAtLeast(0L) + txBytes.coerceAtLeast(0L)
}
