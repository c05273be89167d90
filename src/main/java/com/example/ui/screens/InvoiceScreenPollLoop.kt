package com.example.ui.screens

import kotlinx.coroutines.delay

private class InvoiceScreenPollLoop(
    private val onPollStatus: () -> Unit
) {
    // Polls the invoice status every 10 seconds until the coroutine is cancelled.
    suspend fun poll() {
        while (true) {
            // The delay runs before the call, so the first poll comes 10 seconds after start, not
            // at once.
            delay(10_000L)
            onPollStatus()
        }
    }
}
