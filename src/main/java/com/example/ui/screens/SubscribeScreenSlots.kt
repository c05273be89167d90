/*
 * Holds reusable composable slot contents for the subscribe screen: a purchase-confirmation icon,
 * title and button labels, a back-navigation icon, and two button labels. Each is created once as
 * an object property, so every composition reuses the same lambda instance. Icon and title slots
 * are wrapped by composableLambdaInstance and cast to Function2<Composer, Int, Unit>, the raw form
 * of a no-argument composable, which needs the unchecked-cast suppression. Button contents are
 * plain lambdas with a RowScope receiver. All text comes from string resources, so labels follow
 * the device locale.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.R

// Cached composable lambdas used by the subscribe screen.
@Suppress("UNCHECKED_CAST")
internal object SubscribeScreenSlots {
    /**
     * The integer key and false flag go straight to composableLambdaInstance; the result is then
     * cast to the Function2 type declared here.
     */
    internal val buyConfirmIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1035859751,
        false,
        @Composable {
            // A 48 dp circle filled with the secondary colour at 14 percent alpha, with a 24 dp
            // icon in full secondary centred on it, so the badge and glyph share one hue. A null
            // contentDescription marks the icon as decorative.
            androidx.compose.foundation.layout.Box(contentAlignment = androidx.compose.ui.Alignment.Companion.Center,
                modifier = androidx.compose.ui.Modifier
                    .size(48.dp)
                    .background(
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.14f),
                        CircleShape
                    ),
                content = {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Filled.ShoppingBag,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.secondary
                    )
                })
        }) as Function2<Composer, Int, Unit>
    internal val buyConfirmTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -232810328,
        false,
        @Composable {
            // fillMaxWidth gives the text spare width, without which TextAlign.Center would have
            // nothing to centre within.
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = androidx.compose.ui.res.stringResource(R.string.subscription_buy_confirm_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
        }) as Function2<Composer, Int, Unit>
    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this lambda
     * can be passed to them directly.
     */
    internal val buyConfirmButton: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.subscription_buy_confirm_yes),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
        }
    internal val buyConfirmCancelButton: @Composable RowScope.() -> Unit =
        @Composable {
            // onSurfaceVariant and no bold weight give the cancel label less emphasis than the
            // confirm label.
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.subscription_buy_confirm_cancel),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
        }
    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1247738304,
        false,
        @Composable {
            // The auto-mirrored arrow flips in right-to-left layouts, and its description is read
            // by accessibility services.
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = androidx.compose.ui.res.stringResource(R.string.cd_navigate_back),
                tint = MaterialTheme.colorScheme.onBackground
            )
        }) as Function2<Composer, Int, Unit>
    internal val returnHomeButton: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.subscribe_return_home_button),
                style = MaterialTheme.typography.labelLarge
            )
        }
    internal val depositLinkButton: @Composable RowScope.() -> Unit =
        @Composable {
            // Decorative icon, since the label beside it names the action; 18 dp keeps it near
            // label height.
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            // Inside the RowScope the icon, spacer and text lie side by side, so this 8 dp width
            // is the gap between them.
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.subscribe_option_balance_deposit_link),
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge
            )
        }
}
