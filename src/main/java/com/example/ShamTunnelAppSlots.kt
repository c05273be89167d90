/*
 * Holds the fixed Compose content that the app shell drops into its slots: an icon and a label for
 * each of the four bottom-bar tabs, titles, bodies and button texts for the welcome and
 * missing-app dialogs, a styled snackbar, and the icons of the blocked and upgrade-required
 * screens. Slots with no receiver or parameter are built in two steps: a private composable
 * lambda, then a public value made once by composableLambdaInstance under a fixed key and cast to
 * the Function2<Composer, Int, Unit> form a compiled parameterless composable takes. Button
 * contents and the snackbar stay plain lambdas. Every value is created once when the object first
 * loads and never changes, and each text is resolved through stringResource when it composes.
 */
package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.darkSlateSurfaceVariant
import com.example.ui.theme.tealAccentBright
import com.example.ui.theme.textPrimaryLight
import com.example.ui.theme.textSecondaryMuted

/** Fixed slot content of [ShamTunnelApp]: the bottom-bar tabs, its dialogs, the snackbar and the blocked screens. */
@Suppress("unused", "UNCHECKED_CAST")
internal object ShamTunnelAppSlots {
    /**
     * The content description is the same string resource as the Home label below, so a
     * translation of that one string changes both together.
     */
    private val lambda_bottom_nav_home_icon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, contentDescription = stringResource(R.string.nav_tab_home))
    }

    /**
     * The block is never replaced after this point, so tracked = false is enough. The cast turns
     * the returned composable lambda into the plain two-argument function type: the Composer plus
     * an Int of change flags.
     */
    internal val homeTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 667823052,
            tracked = false,
            block = lambda_bottom_nav_home_icon
        ) as Function2<Composer, Int, Unit>

    /**
     * All four tab labels share this style: 11.sp text with a 13.sp line height, centred so a
     * label that wraps stays under its icon. Changing one without the others makes the bar uneven.
     */
    private val lambda_bottom_nav_home_label: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.nav_tab_home),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
    }

    internal val homeTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 783990121,
            tracked = false,
            block = lambda_bottom_nav_home_label
        ) as Function2<Composer, Int, Unit>

    /**
     * Like the Home icon, its description reuses the tab's label string.
     */
    private val lambda_bottom_nav_subscription_icon: @Composable () -> Unit =
        {
            Icon(Icons.Default.WorkspacePremium, contentDescription = stringResource(R.string.nav_tab_subscription))
        }

    /**
     * Built the same way as homeTabIcon, with its own key.
     */
    internal val subscriptionTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 155837699,
            tracked = false,
            block = lambda_bottom_nav_subscription_icon
        ) as Function2<Composer, Int, Unit>

    private val lambda_bottom_nav_subscription_label: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.nav_tab_subscription),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp
            )
        }

    internal val subscriptionTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 123241312,
            tracked = false,
            block = lambda_bottom_nav_subscription_label
        ) as Function2<Composer, Int, Unit>

    /**
     * Same pattern as the other tab icons, with the wallet icon and the deposit string.
     */
    private val lambda_bottom_nav_deposit_icon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AccountBalanceWallet,
            contentDescription = stringResource(R.string.nav_tab_deposit)
        )
    }

    internal val depositTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 71028228,
            tracked = false,
            block = lambda_bottom_nav_deposit_icon
        ) as Function2<Composer, Int, Unit>

    /**
     * Keeps the shared tab-label style; see the Home label.
     */
    private val lambda_bottom_nav_deposit_label: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.nav_tab_deposit),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
    }

    internal val depositTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 38431841,
            tracked = false,
            block = lambda_bottom_nav_deposit_label
        ) as Function2<Composer, Int, Unit>

    /**
     * The last of the four tab icons, again reusing its label string as the description.
     */
    private val lambda_bottom_nav_account_icon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = stringResource(R.string.nav_tab_account))
    }

    /**
     * Every key in this object must stay distinct.
     */
    internal val accountTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -13781243,
            tracked = false,
            block = lambda_bottom_nav_account_icon
        ) as Function2<Composer, Int, Unit>

    private val lambda_bottom_nav_account_label: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.nav_tab_account),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
    }

    /**
     * A negative key works as well as a positive one, since the key is any Int.
     */
    internal val accountTabLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -46377630,
            tracked = false,
            block = lambda_bottom_nav_account_label
        ) as Function2<Composer, Int, Unit>

    /**
     * Bold dialog title; the dialog supplies its own surrounding layout.
     */
    private val lambda_welcome_dialog_title: @Composable () -> Unit = {
        Text(text = stringResource(R.string.welcome_dialog_title), fontWeight = FontWeight.Bold)
    }

    /**
     * Wrapped like the tab slots.
     */
    internal val welcomeDialogTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1259238909,
            tracked = false,
            block = lambda_welcome_dialog_title
        ) as Function2<Composer, Int, Unit>

    /**
     * Centred text keeps the label balanced if it wraps inside a wide button.
     *
     * Button content is the composable lambda itself: wrapped in composableLambdaInstance, a
     * three-argument block fails the wrapper's cast at run time.
     */
    internal val welcomeWhatsAppButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.welcome_dialog_whatsapp_button),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

    /**
     * Matches the WhatsApp button's bold, centred style, so the two actions look the same.
     */
    internal val welcomeWebsiteButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.welcome_dialog_website_button),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

    /**
     * Emits nothing at all.
     */
    private val lambda_empty_placeholder: @Composable () -> Unit = {
    }

    /**
     * Lets a caller fill a required slot with content that shows nothing, and reuse one wrapped
     * instance for it.
     */
    internal val emptySlot: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 2038951929,
            tracked = false,
            block = lambda_empty_placeholder
        ) as Function2<Composer, Int, Unit>

    /**
     * Uses a muted colour and SemiBold instead of Bold, so it reads lighter than the bold welcome
     * buttons. It is not centred, unlike those buttons.
     */
    internal val welcomeLaterButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.welcome_dialog_later_button),
                color = textSecondaryMuted,
                fontWeight = FontWeight.SemiBold
            )
        }

    /**
     * Title of the dialog shown for the missing ShamCash app, bold like the welcome title.
     */
    private val lambda_shamcash_missing_title: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_shamcash_missing_title), fontWeight = FontWeight.Bold)
    }

    internal val shamCashMissingTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1117219366,
            tracked = false,
            block = lambda_shamcash_missing_title
        ) as Function2<Composer, Int, Unit>

    /**
     * Body text in the default style, so it contrasts with the bold title above.
     */
    private val lambda_shamcash_missing_body: @Composable () -> Unit = {
        Text(text = stringResource(R.string.dialog_shamcash_missing_body))
    }

    /**
     * Wrapped the same way as the title.
     */
    internal val shamCashMissingBody: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1695985511,
            tracked = false,
            block = lambda_shamcash_missing_body
        ) as Function2<Composer, Int, Unit>

    /**
     * Bold text with the button's default content colour.
     */
    internal val shamCashInstallButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.dialog_shamcash_install_button),
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Colours the text with tealAccentBright instead of the button's default, the same accent as
     * the snackbar action.
     */
    internal val shamCashDismissButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.dialog_shamcash_dismiss_button),
                color = tealAccentBright
            )
        }

    /**
     * The 16.dp corners and theme colours replace the Snackbar defaults. The action label uses the
     * same accent colour as the dismiss button text.
     *
     * Not wrapped either, for the same reason. The host passes in each message it shows, and this
     * block draws it.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = {
        Snackbar(
            snackbarData = it,
            shape = RoundedCornerShape(16.dp),
            containerColor = darkSlateSurfaceVariant,
            contentColor = textPrimaryLight,
            actionColor = tealAccentBright
        )
    }

    /**
     * Same bold, centred style as the welcome buttons.
     */
    internal val developerChannelButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.developer_whatsapp_channel_button),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

    /**
     * With a bare Modifier the Box wraps its content, so it takes the 36.dp size of the icon it
     * centres.
     */
    private val lambda_banned_box: @Composable () -> Unit = {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            // The tint is a fixed colour literal, not a theme colour, so it does not change with
            // the theme. The description reuses the banned screen's title string.
            Icon(
                imageVector = Icons.Default.Block,
                contentDescription = stringResource(R.string.banned_screen_title),
                modifier = Modifier.size(36.dp),
                tint = Color(0xFFEF4444)
            )
        }
    }

    /**
     * Wrapped like the other parameterless slots.
     */
    internal val bannedIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1257284370,
            tracked = false,
            block = lambda_banned_box
        ) as Function2<Composer, Int, Unit>

    /**
     * Same layout as the banned icon box, with a different icon and tint.
     */
    private val lambda_upgrade_required_box: @Composable () -> Unit = {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            // Also uses a fixed literal tint, and the upgrade screen's title string as its
            // description.
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = stringResource(R.string.upgrade_required_screen_title),
                modifier = Modifier.size(36.dp),
                tint = Color(0xFF10B981)
            )
        }
    }

    /**
     * Another negative key, which is fine since any Int can be a key.
     */
    internal val upgradeRequiredIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1944963751,
            tracked = false,
            block = lambda_upgrade_required_box
        ) as Function2<Composer, Int, Unit>

    /**
     * Bold, centred, like the other main action buttons.
     */
    internal val upgradeRequiredButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.upgrade_required_button),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
}
