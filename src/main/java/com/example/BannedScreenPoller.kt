package com.example

import kotlinx.coroutines.delay

/**
 * Periodically triggers a device ban status check while the banned screen is shown.
 */
internal suspend fun pollBanStatus(
    checkIntervalMs: Long = 30_000L,
    onCheckDeviceBanStatus: () -> Unit
) {
    // The first check runs at once; the loop ends only when its coroutine is cancelled.
    while (true) {
        onCheckDeviceBanStatus()
        delay(checkIntervalMs)
    }
}
