package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R

/** Composable slot lambdas used by [SubscriptionScreen]. */

// Confirm button content of the buy confirmation dialog.
internal val subscriptionBuyConfirmYesLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.subscription_buy_confirm_yes),
        style = MaterialTheme.typography.labelLarge,
    )
}

// Cancel button content of the buy confirmation dialog.
internal val subscriptionBuyConfirmCancelLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.subscription_buy_confirm_cancel),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Title of the buy confirmation dialog.
internal val subscriptionBuyConfirmTitleLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.subscription_buy_confirm_title),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

// Content of the deposit-balance button.
internal val subscriptionDepositBalanceButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.AccountBalanceWallet,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = stringResource(id = R.string.subscription_k15_deposit_balance_button),
        style = MaterialTheme.typography.labelLarge,
    )
}

// Content of the outlined button that opens the deposit page.
internal val subscriptionOpenDepositPageButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.AccountBalanceWallet,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = stringResource(id = R.string.subscription_open_deposit_page_button),
        style = MaterialTheme.typography.labelLarge,
    )
}
