/*
 * Holds one immutable snapshot of what the home screen shows: subscription and connection status
 * as resource ids, which cards and buttons appear or are enabled, the balance as text and cents,
 * remaining data, and the price fields.
 */
package com.example.ui

/**
 * As a data class, instances compare by value and can be changed field by field with copy.
 */
data class HomeStateUiModel(
    val stateKey: String,
    val subscriptionStateResId: Int,
    val planName: String,
    val planLabelResId: Int,
    val showExpiredCard: Boolean,
    val showDataExhaustedCard: Boolean,
    val showGraceWarningCard: Boolean,
    val connectButtonOpensTopUp: Boolean,
    val connectButtonOpensSubscribe: Boolean,
    val isConnectButtonEnabled: Boolean,
    val isSubscribeButtonEnabled: Boolean,
    val balanceUsd: String,
    val balanceCents: Int,
    val canBuy: Boolean,
    val showSubscribeWithBalanceButton: Boolean,
    val showTopUpButton: Boolean,
    val isSubscribeWithBalanceEnabled: Boolean,
    val isTopUpButtonEnabled: Boolean,
    val remainingDataFormatted: String,
    val connectionStatusTextResId: Int,
    val connectionSubtitleTextResId: Int,
    val showOfflineBanner: Boolean,
    val showOpenShamCashButton: Boolean,
    val showNotificationDeniedHint: Boolean,
    val priceUsd: Int,
    val rate: Int,
    val priceSyp: Int
)
