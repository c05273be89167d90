/*
 * Pairs an invoice with an optional user profile, a manual flag and an optional deposit record.
 */
package com.example.data

data class SubscribeStatusResponse(
    val invoice: SubscriptionInvoice,
    val me: UserProfile?,
    val manual: Boolean = false,
    val deposit: ManualDepositRecord? = null,
)
