package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R

/**
 * Top-level vals are initialized once, so every caller gets the same slot lambda instance; the
 * strings and theme values inside are still read each time the lambda composes.
 */
private val reconnectDialogTitle: @Composable () -> Unit = {
    Text(
        stringResource(R.string.settings_reconnect_dialog_title),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

private val reconnectDialogMessage: @Composable () -> Unit = {
    Text(
        stringResource(R.string.settings_reconnect_dialog_message),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The RowScope receiver means this text is placed as a child of a row, such as a button's content
 * slot.
 */
private val reconnectDialogConfirmButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_reconnect_dialog_confirm))
}

private val reconnectDialogLaterButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_reconnect_dialog_later))
}

/**
 * A null description makes accessibility services skip this icon. The primary tint comes from the
 * theme, so it follows light and dark schemes.
 */
private val refreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Refresh,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, so it still points back.
 */
private val navigateBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.cd_navigate_back),
        tint = MaterialTheme.colorScheme.onBackground
    )
}

/**
 * The icon has no description because the label next to it already names the action, so screen
 * readers announce it only once. Layout is a 16 dp icon, a 6 dp gap, then the label.
 */
private val chooseAppsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Apps, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.settings_choose_apps_button),
        style = MaterialTheme.typography.labelLarge)
}

/**
 * The sizes here (an 18 dp icon and an 8 dp gap) are larger than the 16 dp and 6 dp used for the
 * choose-apps button.
 */
private val alwaysOnVpnButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        stringResource(R.string.settings_always_on_vpn_button),
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Content of the Pro subscription activation button: a premium icon followed by
 * a single-line bold label, both in a fixed dark tint.
 */
private val activateSubscriptionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.WorkspacePremium,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = Color(0xFF111827),
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text(
        text = stringResource(R.string.pro_activate_subscription_button),
        color = Color(0xFF111827),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * Low-contrast (`onSurfaceVariant`) single-line Pro badge label.
 */
private val premiumBadgeLabel: @Composable () -> Unit = {
    Text(
        stringResource(R.string.premium_badge_label),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
    )
}

private val clearAllButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.settings_app_picker_clear_all)) }

/**
 * This reuses the navigate-back description, so screen readers announce this close icon as
 * navigating back.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.cd_navigate_back)
    )
}

private val searchHintText: @Composable () -> Unit = { Text(stringResource(R.string.settings_app_picker_search_hint)) }

private val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }

private val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = null) }

/**
 * This uses the same 18 dp icon and 8 dp gap as the always-on VPN button content.
 */
private val doneButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.settings_app_picker_done),
        style = MaterialTheme.typography.labelLarge)
}
