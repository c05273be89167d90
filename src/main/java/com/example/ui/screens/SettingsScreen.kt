/*
 * Builds the tunnel settings screen in Jetpack Compose as stateless UI: every value arrives as a
 * parameter and every user action leaves through a callback. The caller owns the tunnel settings,
 * the premium status, the installed-app list and the flags that show the reconnect dialog and the
 * app picker. SettingsScreen stacks cards made by SettingsSectionCard, filled with
 * SettingsChoiceRow radio rows and SettingsSwitchRow toggles, and passes a locked flag derived
 * from the premium status into each of them. Both overlays are separate windows that stay up while
 * their flags are true, so they close only when the caller passes false after a dismiss, confirm
 * or close callback. InstalledAppsPicker keeps only its search text as local state and reads the
 * ticked packages from the caller's settings, while shared top-level lambdas supply the fixed
 * labels and icons.
 */
package com.example.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.data.OtherAppsOption
import com.example.data.TunnelMode
import com.example.data.TunnelSettings
import com.example.ui.theme.cairoFontFamily
import com.example.ui.theme.darkCardBorder
import com.example.ui.theme.darkObsidianBackground
import com.example.ui.theme.darkSlateSurface
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.tealDarkContainer
import com.example.ui.theme.tealPrimary
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted
import com.example.ui.theme.warningAmber
import com.example.vpn.InstalledAppInfo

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

/**
 * Used as the AlertDialog text slot, below the title; its colour and type style come from the
 * current MaterialTheme.
 */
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

/**
 * Label for the reconnect dialog's TextButton, whose click runs the same callback as dismissing
 * the dialog.
 */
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

/**
 * Label for the picker's top-bar TextButton; that button is enabled only while at least one
 * package is selected.
 */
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

/**
 * Placeholder for the picker's search field; OutlinedTextField shows it only while the field is
 * empty.
 */
private val searchHintText: @Composable () -> Unit = { Text(stringResource(R.string.settings_app_picker_search_hint)) }

/**
 * Decorative leading icon for the search field, so it carries no content description.
 */
private val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }

/**
 * Trailing icon for the search field; the picker wraps it in an IconButton that exists only while
 * the query is non-empty and empties the query on tap.
 */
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

/**
 * Shows the tunnel mode with the installed-apps picker, what other apps do, the connection
 * behaviour switches and the system always-on VPN page. The view model lets only a premium
 * profile change the mode, the other-apps choice and the three switches, so for other profiles
 * those carry the premium badge and are dimmed: a tap on a switch or other-apps row still reaches
 * the view model, which sends the user to the subscription tab, and a tap on a mode row goes there
 * through onActivateSubscription.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    tunnelSettings: TunnelSettings,
    isPremium: Boolean,
    installedApps: List<InstalledAppInfo>,
    isLoadingInstalledApps: Boolean,
    showInstalledAppsPicker: Boolean,
    showReconnectConfirmDialog: Boolean,
    onTunnelModeSelected: (TunnelMode) -> Unit,
    onBlockOtherAppsChanged: (Boolean) -> Unit,
    onAutoReconnectChanged: (Boolean) -> Unit,
    onStartOnBootChanged: (Boolean) -> Unit,
    onPersistentNotificationChanged: (Boolean) -> Unit,
    onOpenInstalledAppsPicker: () -> Unit,
    onCloseInstalledAppsPicker: () -> Unit,
    onToggleSelectedPackage: (String) -> Unit,
    onClearSelectedPackages: () -> Unit,
    onConfirmReconnectNow: () -> Unit,
    onDismissReconnectDialog: () -> Unit,
    onVpnSettingsUnavailable: () -> Unit,
    onActivateSubscription: () -> Unit,
    onRefresh: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While this screen is in composition, a system back press calls onNavigateBack. While the app
    // picker is open, its Dialog window takes the back press first and calls onClose instead.
    BackHandler(onBack = onNavigateBack)
    // Read during composition so the always-on VPN button's click lambda can start the system
    // settings activity.
    val context = LocalContext.current
    // Drives the subscription button, the dimmed rows and the premium badges. The always-on VPN
    // and widgets cards pass false instead of this value, so those two cards stay usable for every
    // profile.
    val locked = !isPremium
    // A non-premium profile always tunnels in SHAM_ONLY mode, so neither open mode is shown as
    // chosen for it.
    val effectiveMode = if (isPremium) tunnelSettings.tunnelMode else TunnelMode.SHAM_ONLY

    // The dialog is drawn whenever the flag is true, so it stays visible until the caller passes
    // false, including after confirm or later is pressed.
    if (showReconnectConfirmDialog) {
        // AlertDialog opens its own window, so declaring it before the Column does not affect
        // layout. A tap outside, back, and the later button all call onDismissReconnectDialog.
        AlertDialog(
            onDismissRequest = onDismissReconnectDialog,
            confirmButton = {
                Button(
                    onClick = onConfirmReconnectNow,
                    modifier = Modifier.testTag("settings_reconnect_confirm_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White),
                    content = reconnectDialogConfirmButton
                )
            },
            modifier = Modifier.testTag("settings_reconnect_dialog"),
            dismissButton = {
                TextButton(
                    onClick = onDismissReconnectDialog,
                    modifier = Modifier.testTag("settings_reconnect_later_button"),
                    content = reconnectDialogLaterButton
                )
            },
            title = reconnectDialogTitle,
            text = reconnectDialogMessage,
            containerColor = darkSlateSurface
        )
    }

    // Like the dialog, the picker opens in its own window and stays until the caller clears
    // showInstalledAppsPicker.
    if (showInstalledAppsPicker) {
        // The ticked state comes straight from tunnelSettings.selectedPackages. A toggle therefore
        // shows only after the caller sends back settings holding the updated set.
        InstalledAppsPicker(
            apps = installedApps,
            isLoading = isLoadingInstalledApps,
            selectedPackages = tunnelSettings.selectedPackages,
            onToggle = onToggleSelectedPackage,
            onClearAll = onClearSelectedPackages,
            onClose = onCloseInstalledAppsPicker
        )
    }

    // Insets are applied once here, so the app bar below gets zero window insets.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkObsidianBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("settings_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title uses the app font in a fixed light colour. Back and refresh are icon buttons
        // whose clicks go straight to the caller.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.settings_screen_title),
                    color = textPrimaryLight,
                    fontWeight = FontWeight.Bold,
                    fontFamily = cairoFontFamily
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.testTag("settings_back_button"),
                    content = navigateBackIcon
                )
            },
            actions = {
                IconButton(
                    onClick = onRefresh,
                    modifier = Modifier.testTag("settings_refresh_button"),
                    content = refreshIcon
                )
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
        )

        // Modifier order matters here. weight(1f) gives the scroll area the height left under the
        // app bar, so verticalScroll has bounded height. widthIn caps it at 560 dp, so on an 800
        // dp wide window the parent's centring leaves 120 dp each side. clipToBounds keeps
        // scrolled cards from drawing outside the area. Padding placed after verticalScroll sits
        // inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only non-premium profiles see this button, and it is the first item in the scrolling
            // column.
            if (locked) {
                // Full width with a 48 dp minimum height, on the amber container. Its icon and
                // label carry their own dark tint from the shared content lambda.
                Button(
                    onClick = onActivateSubscription,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("settings_activate_subscription_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = warningAmber),
                    content = activateSubscriptionButtonContent
                )
            }

            // -- Tunnel mode --
            SettingsSectionCard(
                title = stringResource(R.string.settings_tunnel_mode_section_title),
                locked = locked,
                tag = "settings_tunnel_mode_card"
            ) {
                // For a locked profile effectiveMode is SHAM_ONLY, so this row is never shown
                // selected and its tap goes to onActivateSubscription instead of changing the
                // mode.
                SettingsChoiceRow(
                    title = stringResource(R.string.settings_mode_all_apps_title),
                    subtitle = stringResource(R.string.settings_mode_all_apps_subtitle),
                    selected = effectiveMode == TunnelMode.ALL_APPS,
                    locked = locked,
                    onClick = { if (locked) onActivateSubscription() else onTunnelModeSelected(TunnelMode.ALL_APPS) },
                    tag = "settings_mode_all_apps"
                )
                // Both mode rows select by comparing with effectiveMode. A premium profile whose
                // stored mode is SHAM_ONLY sees neither row selected, because the card has no row
                // for that mode.
                SettingsChoiceRow(
                    title = stringResource(R.string.settings_mode_selected_apps_title),
                    subtitle = stringResource(R.string.settings_mode_selected_apps_subtitle),
                    selected = effectiveMode == TunnelMode.SELECTED_APPS,
                    locked = locked,
                    onClick = { if (locked) onActivateSubscription() else onTunnelModeSelected(TunnelMode.SELECTED_APPS) },
                    tag = "settings_mode_selected_apps"
                )
                // Shown only when selected-apps mode is effective, which rules out every locked
                // profile.
                if (effectiveMode == TunnelMode.SELECTED_APPS) {
                    // Counts every package in the stored set, including any that are not in the
                    // current installed-app list.
                    val count = tunnelSettings.selectedPackages.size
                    // The text takes weight(1f), so it fills the free width and the choose-apps
                    // button sits at the row's end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A zero count is drawn in warning amber and any other count in teal, so
                        // an empty selection stands out.
                        Text(
                            text = if (count == 0) {
                                stringResource(R.string.settings_selected_apps_none)
                            } else {
                                // The count fills the format string, so three selected packages
                                // show the formatted text for 3.
                                stringResource(R.string.settings_selected_apps_count_format, count)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("settings_selected_apps_count"),
                            color = if (count == 0) warningAmber else tealAccentBright,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Only asks the caller to show the picker. The picker appears once
                        // showInstalledAppsPicker comes back true.
                        OutlinedButton(
                            onClick = onOpenInstalledAppsPicker,
                            modifier = Modifier.testTag("settings_choose_apps_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = tealDarkContainer,
                                contentColor = tealAccentBright
                            ),
                            border = BorderStroke(1.dp, darkCardBorder),
                            content = chooseAppsButtonContent
                        )
                    }
                }
                // Shown under the mode rows whichever mode is chosen, and for locked profiles too.
                Text(
                    text = stringResource(R.string.settings_open_mode_data_note),
                    color = textSecondaryMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // -- Other apps --
            val otherApps = OtherAppsOption.fromBlockOtherApps(tunnelSettings.blockOtherAppsInShamOnly)
            // The selected row is the OtherAppsOption that fromBlockOtherApps returns for the
            // stored blockOtherAppsInShamOnly flag.
            SettingsSectionCard(
                title = stringResource(R.string.settings_other_apps_section_title),
                locked = locked,
                tag = "settings_other_apps_card"
            ) {
                // One row per enum entry, in declaration order. Every tap sends that entry's
                // blockOtherApps value, and locked rows are no exception.
                for (option in OtherAppsOption.entries) {
                    // The test tag uses the lowercased entry name, so CUT_OFF becomes
                    // settings_other_apps_cut_off.
                    SettingsChoiceRow(
                        title = stringResource(
                            if (option == OtherAppsOption.CUT_OFF) {
                                // CUT_OFF gets the cut-off title.
                                R.string.settings_other_apps_cutoff_title
                            } else {
                                // Every entry other than CUT_OFF gets the device-network title.
                                R.string.settings_other_apps_device_net_title
                            }
                        ),
                        subtitle = null,
                        selected = option == otherApps,
                        locked = locked,
                        onClick = { onBlockOtherAppsChanged(option.blockOtherApps) },
                        tag = "settings_other_apps_${option.name.lowercase()}"
                    )
                }
            }

            // -- Connection behaviour --
            SettingsSectionCard(
                title = stringResource(R.string.settings_connection_section_title),
                locked = locked,
                tag = "settings_connection_card"
            ) {
                // Each switch shows the stored flag and passes the requested new value straight to
                // its own callback.
                SettingsSwitchRow(
                    title = stringResource(R.string.settings_auto_reconnect_title),
                    subtitle = stringResource(R.string.settings_auto_reconnect_subtitle),
                    checked = tunnelSettings.autoReconnectOnNetworkChange,
                    locked = locked,
                    onCheckedChange = onAutoReconnectChanged,
                    tag = "settings_auto_reconnect_switch"
                )
                // Dividers sit between the switches only, so none appears before the first or
                // after the last.
                HorizontalDivider(color = darkCardBorder)
                // Start-on-boot reads and reports tunnelSettings.startOnBoot the same way as the
                // row above.
                SettingsSwitchRow(
                    title = stringResource(R.string.settings_start_on_boot_title),
                    subtitle = stringResource(R.string.settings_start_on_boot_subtitle),
                    checked = tunnelSettings.startOnBoot,
                    locked = locked,
                    onCheckedChange = onStartOnBootChanged,
                    tag = "settings_start_on_boot_switch"
                )
                // Second divider, between the start-on-boot and notification switches.
                HorizontalDivider(color = darkCardBorder)
                // The last switch controls the persistent notification flag.
                SettingsSwitchRow(
                    title = stringResource(R.string.settings_persistent_notification_title),
                    subtitle = stringResource(R.string.settings_persistent_notification_subtitle),
                    checked = tunnelSettings.persistentNotification,
                    locked = locked,
                    onCheckedChange = onPersistentNotificationChanged,
                    tag = "settings_persistent_notification_switch"
                )
            }

            // -- Always-on VPN --
            SettingsSectionCard(
                title = stringResource(R.string.settings_always_on_vpn_title),
                locked = false,
                tag = "settings_always_on_vpn_card"
            ) {
                // This card passes locked false, so it has no badge and its button works for every
                // profile.
                Text(
                    text = stringResource(R.string.settings_always_on_vpn_desc),
                    color = textPrimaryLight,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Secondary explanation in muted small text, placed under the description.
                Text(
                    text = stringResource(R.string.settings_always_on_vpn_explanation),
                    color = textSecondaryMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // Some devices have no VPN settings page, or refuse to open it.
                OutlinedButton(
                    onClick = {
                        try {
                            // A plain Intent with the system VPN settings action and no extra
                            // flags, started from the composition's context.
                            context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        } catch (e: Exception) {
                            // Any exception from startActivity, ActivityNotFoundException
                            // included, ends up here. The screen itself shows nothing, and the
                            // caller decides what feedback to give.
                            onVpnSettingsUnavailable()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_always_on_vpn_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = tealDarkContainer,
                        contentColor = tealAccentBright
                    ),
                    border = BorderStroke(1.dp, darkCardBorder),
                    content = alwaysOnVpnButtonContent
                )
            }

            // -- Widgets and Quick Settings tile --
            SettingsSectionCard(
                title = stringResource(R.string.settings_widgets_and_tile_title),
                locked = false,
                tag = "settings_widgets_card"
            ) {
                // The widgets card holds only this text and is never locked.
                Text(
                    text = stringResource(R.string.settings_widgets_and_tile_desc),
                    color = textSecondaryMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * A titled settings card; a locked card carries the premium badge after its title.
 */
@Composable
private fun SettingsSectionCard(
    title: String,
    locked: Boolean,
    tag: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Every section shares this card style: a 20 dp corner, a 1 dp border and the dark slate
    // surface colour.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = darkSlateSurface),
        border = BorderStroke(1.dp, darkCardBorder)
    ) {
        // Inner padding of 16 dp with 10 dp between the title row and each child the caller adds.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The title and the optional badge sit on one row, centred vertically.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink and wrap to leave room for the
                // badge, but does not stretch a short one. The badge therefore sits right after
                // the title text, not at the far edge.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = textPrimaryLight,
                    fontFamily = cairoFontFamily,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                // The badge is decoration only. Locking the rows themselves is done by the locked
                // flag the caller also passes to each row.
                if (locked) {
                    // The 8 dp gap exists only when a badge follows the title.
                    Spacer(Modifier.width(8.dp))
                    // RoundedCornerShape(50) rounds each corner by 50 percent, giving a pill.
                    // Every locked card uses the same test tag, so a locked screen has three nodes
                    // with it.
                    Surface(
                        modifier = Modifier.testTag("settings_premium_badge"),
                        shape = RoundedCornerShape(50),
                        color = darkSlateSurfaceVariant,
                        border = BorderStroke(1.dp, warningAmber),
                        content = premiumBadgeLabel
                    )
                }
            }
            // Runs the caller's children in ColumnScope, so they stack under the title with the 10
            // dp spacing.
            content()
        }
    }
}

/** One radio choice; locked choices are dimmed but still take the tap. */
@Composable
private fun SettingsChoiceRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
    tag: String
) {
    // clickable comes before alpha, so a dimmed row still takes taps. padding comes after
    // clickable, so the 4 dp above and below is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .alpha(if (locked) 0.5f else 1f)
            .padding(vertical = 4.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When unlocked, the radio and the row call the same onClick. When locked, the radio is
        // disabled and only the row's clickable reacts.
        RadioButton(
            selected = selected,
            onClick = onClick,
            enabled = !locked,
            colors = RadioButtonDefaults.colors(selectedColor = tealAccentBright)
        )
        // weight(1f) gives the text the width left after the radio, so long titles wrap instead of
        // pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // Titles are semi-bold body text in the fixed light colour.
            Text(
                text = title,
                color = textPrimaryLight,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
            )
            // Rows created with a null subtitle, as the other-apps rows are, show only the title
            // line.
            if (subtitle != null) {
                // Subtitles use the muted colour and small body style.
                Text(text = subtitle, color = textSecondaryMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One switch; a locked switch is disabled, while a tap on its row still reaches the view model. */
@Composable
private fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    locked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String
) {
    // The row click requests the opposite of the shown value: a checked switch asks for false, an
    // unchecked one for true. The row has no test tag; the tag goes on the Switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .alpha(if (locked) 0.5f else 1f)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the text column take the free width, which pushes the switch to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Same title style as the choice rows.
            Text(
                text = title,
                color = textPrimaryLight,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
            )
            // Unlike the choice row, the subtitle here is required and always drawn.
            Text(text = subtitle, color = textSecondaryMuted, style = MaterialTheme.typography.bodySmall)
        }
        // Fixed 12 dp gap between the text and the switch.
        Spacer(Modifier.width(12.dp))
        // A direct tap on the enabled switch passes its new value to the same callback as the row
        // click.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(tag),
            enabled = !locked,
            colors = SwitchDefaults.colors(checkedTrackColor = tealPrimary)
        )
    }
}

/**
 * Full-screen list of the launchable apps with a search field. Ticking an app toggles it in the
 * selection at once; done and close only hide the picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InstalledAppsPicker(
    apps: List<InstalledAppInfo>,
    isLoading: Boolean,
    selectedPackages: Set<String>,
    onToggle: (String) -> Unit,
    onClearAll: () -> Unit,
    onClose: () -> Unit
) {
    // rememberSaveable keeps the query across configuration changes. The picker leaves composition
    // whenever it is hidden, so each reopening starts with an empty query.
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the app list or the query changes, not on selection toggles.
    val filtered = remember(apps, query) {
        // Surrounding spaces are ignored, so "  map " searches for "map". A query of spaces alone
        // counts as empty and shows every app.
        val q = query.trim()
        // An app matches when its label or its package name contains the query, ignoring case.
        // "MAP" matches the label "Maps" as well as any package name containing "map".
        if (q.isEmpty()) apps else apps.filter { it.appLabel.contains(q, ignoreCase = true) || it.packageName.contains(q, ignoreCase = true) }
    }

    // usePlatformDefaultWidth = false lets the content fill the whole window width instead of the
    // platform dialog width. Back and outside taps dismiss through onClose, which only asks the
    // caller to hide the picker.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The opaque full-size surface covers the settings screen beneath the dialog window.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("settings_app_picker"),
            color = darkObsidianBackground
        ) {
            // Vertical order: app bar, search field, selection count, the list area that takes the
            // leftover height, then the done button.
            Column(modifier = Modifier.fillMaxSize()) {
                // The close icon on the left and clear-all on the right both go straight to the
                // caller; the picker changes no selection by itself.
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = stringResource(R.string.settings_app_picker_title),
                            color = textPrimaryLight,
                            fontWeight = FontWeight.Bold,
                            fontFamily = cairoFontFamily
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = onClose,
                            modifier = Modifier.testTag("app_picker_close_button"),
                            content = closeIcon
                        )
                    },
                    actions = {
                        TextButton(
                            onClick = onClearAll,
                            modifier = Modifier.testTag("app_picker_clear_all_button"),
                            enabled = selectedPackages.isNotEmpty(),
                            content = clearAllButtonText
                        )
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = darkObsidianBackground)
                )
                // Typing only updates the local query. Nothing reaches the caller until an app is
                // toggled.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .testTag("app_picker_search_field"),
                    placeholder = searchHintText,
                    leadingIcon = searchIcon,
                    trailingIcon = if (query.isNotEmpty()) {
                        { IconButton(onClick = { query = "" }, content = clearSearchIcon) }
                    } else {
                        // With no trailing lambda the field shows no clear control at all.
                        null
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = darkSlateSurfaceVariant,
                        unfocusedContainerColor = darkSlateSurfaceVariant,
                        focusedBorderColor = tealAccentBright,
                        unfocusedBorderColor = darkCardBorder
                    )
                )
                // Shows the size of the whole selected set, so the count stays the same when a
                // search hides selected apps.
                Text(
                    text = stringResource(R.string.app_picker_selected_count, selectedPackages.size),
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("app_picker_selected_count"),
                    color = tealAccentBright,
                    style = MaterialTheme.typography.labelLarge
                )
                // weight(1f) gives the list area all the height left between the count and the
                // done button, which keeps the button pinned at the bottom.
                Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Branch order matters. Loading is checked first, so an empty list during
                    // loading shows the spinner instead of the empty message. An empty app list is
                    // checked before an empty filter result: with 40 apps and a query matching
                    // none, the third branch shows the no-results message.
                    when {
                        // Spinner and loading text sit side by side at the top of the area, not
                        // centred.
                        isLoading -> Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A small 20 dp spinner with a 2 dp stroke in the accent colour.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = tealAccentBright,
                                strokeWidth = 2.dp
                            )
                            // 10 dp between the spinner and its label.
                            Spacer(Modifier.width(10.dp))
                            // Loading label in the muted text colour.
                            Text(stringResource(R.string.settings_app_picker_loading), color = textSecondaryMuted)
                        }
                        // Shown when loading has finished and the caller's list has no apps.
                        apps.isEmpty() -> PickerMessage(stringResource(R.string.settings_app_picker_empty))
                        // Shown when apps exist but none match the trimmed query.
                        filtered.isEmpty() -> PickerMessage(stringResource(R.string.app_picker_empty_results))
                        else -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) {
                            // Items are keyed by package name so rows keep their identity as the
                            // filter changes. LazyColumn requires these keys to be unique in the
                            // list.
                            items(filtered, key = { it.packageName }) { app ->
                                val checked = app.packageName in selectedPackages
                                // A tap anywhere on the row toggles the package. The test tag is
                                // app_picker_item_ followed by the package name, so each row is
                                // found by its package.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onToggle(app.packageName) }
                                        .padding(vertical = 4.dp)
                                        .testTag("app_picker_item_${app.packageName}"),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The checkbox ignores the value it is given and requests a
                                    // toggle, just like the row click. What it shows comes only
                                    // from selectedPackages.
                                    Checkbox(
                                        checked = checked,
                                        onCheckedChange = { onToggle(app.packageName) },
                                        colors = CheckboxDefaults.colors(checkedColor = tealAccentBright)
                                    )
                                    // weight(1f) lets the label and package name take the width
                                    // after the checkbox.
                                    Column(modifier = Modifier.weight(1f)) {
                                        // Label above, in the primary text colour.
                                        Text(app.appLabel, color = textPrimaryLight, style = MaterialTheme.typography.bodyLarge)
                                        // The package name appears under the label, so apps with
                                        // the same label can be told apart.
                                        Text(app.packageName, color = textSecondaryMuted, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
                // Done uses the same onClose as the close icon and dialog dismissal, so all three
                // exits behave the same.
                Button(
                    onClick = onClose,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .heightIn(min = 48.dp)
                        .testTag("app_picker_done_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = tealPrimary, contentColor = Color.White),
                    content = doneButtonContent
                )
            }
        }
    }
}

/**
 * Full-width padded message in the muted colour, used for both the no-apps and no-results states
 * of the picker.
 */
@Composable
private fun PickerMessage(text: String) {
    // 24 dp padding on every side sets the message apart from the list area's edges.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        color = textSecondaryMuted,
        style = MaterialTheme.typography.bodyMedium
    )
}
