/*
 * Holds ready-made Compose content for the proxy API screen's dialogs, buttons, banners and
 * documentation cards, each as a lambda meant to be passed into a slot parameter. Each entry pairs
 * a private val with a public property whose @Composable getter hands back that same lambda
 * instance. The private val is built once, when the object is first used. No lambda takes
 * parameters or shares mutable state. Each one reads its string through stringResource and its
 * colors and type through MaterialTheme only when invoked, so it follows the configuration and
 * theme of the composition that calls it. The receiver type decides the fit: RowScope entries go
 * into row-scoped slots such as button content, ColumnScope entries go into column-scoped slots,
 * and plain entries go into title, label, icon or banner slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.cardBorder

/**
 * Each private lambda is created once, on the object's first access, and is never reassigned, so
 * every read of its public property returns the identical instance. A slot parameter that receives
 * it therefore compares equal to its previous value on recomposition. Keep this pairing when
 * adding an entry: a getter that built a new lambda on each read would hand callers a fresh object
 * every time.
 */
object ProxyApiScreenSlots {

    //region Lambdas

    private val splitDialogConfirmButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_split_dialog_confirm),
                )
            }

    //endregion
    
    //region Composable lambdas
    val splitDialogConfirmButton
        @Composable
        get() = splitDialogConfirmButtonLambda

    // endregion
    
    //region Lambdas

    private val splitDialogCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val splitDialogCancelButton
        /**
         * Shows the cancel string from the subscription purchase dialog rather than a
         * split-specific one. Seven cancel lambdas here read that resource: split, combine,
         * buyConfirm, createKey, edit, rotateKey and revokeKey. Rewording it changes all seven at
         * once.
         */
        @Composable
        get() = splitDialogCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val splitDialogTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_split_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val splitDialogTitle
        /**
         * Styled like every other dialog title in this object: onSurface, bold, titleMedium. The
         * color is set explicitly, so it does not follow the content color that the hosting
         * container provides.
         */
        @Composable
        get() = splitDialogTitleLambda

    // endregion
    
    //region Lambdas

    private val splitDecreaseIconLambda: @Composable () -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Remove,
                    contentDescription =
                        stringResource(
                            id = R.string.cd_decrease_gb,
                        ),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }

    //endregion
    
    //region Composable lambdas
    val splitDecreaseIcon
        /**
         * The icon is the control's only visible content, so its description is the only label a
         * screen reader gets. buyDecreaseIcon renders the same icon, string and tint as a separate
         * instance.
         */
        @Composable
        get() = splitDecreaseIconLambda

    // endregion
    
    //region Lambdas

    private val splitIncreaseIconLambda: @Composable () -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription =
                        stringResource(
                            id = R.string.cd_increase_gb,
                        ),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }

    //endregion
    
    //region Composable lambdas
    val splitIncreaseIcon
        /**
         * The icon is the control's only visible content, so its description is the only label a
         * screen reader gets. buyIncreaseIcon renders the same content as a separate instance.
         */
        @Composable
        get() = splitIncreaseIconLambda

    // endregion
    
    //region Lambdas

    private val combineDialogConfirmButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_combine_dialog_confirm),
                )
            }

    //endregion
    
    //region Composable lambdas
    val combineDialogConfirmButton
        /**
         * Plain label text with no icon. The lambda carries no click handling or enabled flag, so
         * the action and the disabled look belong to the slot it is passed into.
         */
        @Composable
        get() = combineDialogConfirmButtonLambda

    // endregion
    
    //region Lambdas

    private val combineDialogCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val combineDialogCancelButton
        /**
         * This renders the same cancel string as splitDialogCancelButton,
         * buyConfirmCancelButton and the other dialog cancel lambdas. They are separate instances,
         * so editing one leaves the others unchanged.
         */
        @Composable
        get() = combineDialogCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val combineDialogTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_combine_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val combineDialogTitle
        /**
         * Paired with combineDialogMessage below. The two read separate string resources, so the
         * title and the body can be reworded independently.
         */
        @Composable
        get() = combineDialogTitleLambda

    // endregion
    
    //region Lambdas

    private val combineDialogMessageLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_combine_dialog_message),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val combineDialogMessage
        /**
         * The body uses onSurfaceVariant and bodyMedium without bold, one step quieter than the
         * titles' onSurface, bold titleMedium. It is the only dialog message lambda in this
         * object.
         */
        @Composable
        get() = combineDialogMessageLambda

    // endregion
    
    //region Lambdas

    private val buyConfirmCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val buyConfirmCancelButton
        /**
         * This and the other cancel lambdas depend on a resource named under subscription.
         * Renaming or removing that resource stops all seven from compiling.
         */
        @Composable
        get() = buyConfirmCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val buyConfirmButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_buy_button),
                )
            }

    //endregion
    
    //region Composable lambdas
    val buyConfirmButton
        /**
         * Holds a single Text in RowScope content, so it fills a button's content slot with
         * nothing else to lay out.
         */
        @Composable
        get() = buyConfirmButtonLambda

    // endregion
    
    //region Lambdas

    private val buyConfirmTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_buy_confirm_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val buyConfirmTitle
        /**
         * Takes no parameters, so it cannot show an amount or a price. Its text is fixed by the
         * resource.
         */
        @Composable
        get() = buyConfirmTitleLambda

    // endregion
    
    //region Lambdas

    private val createKeyTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_create_key_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val createKeyTitle
        /**
         * Opens the create-key group. The label, hint, confirm and cancel entries that follow read
         * their own resources and can change independently of this title.
         */
        @Composable
        get() = createKeyTitleLambda

    // endregion
    
    //region Lambdas

    private val keyNameLabelLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_key_name_label),
                )
            }

    //endregion
    
    //region Composable lambdas
    val keyNameLabel
        /**
         * Sets no style or color, so the text takes on the look of the slot that shows it, such as
         * a text field label slot that applies its own typography.
         */
        @Composable
        get() = keyNameLabelLambda

    // endregion
    
    //region Lambdas

    private val keyNameHintLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_key_name_hint),
                )
            }

    //endregion
    
    //region Composable lambdas
    val keyNameHint
        /**
         * Unstyled like keyNameLabel. It reads a separate hint resource, so the hint text can
         * differ from the label text.
         */
        @Composable
        get() = keyNameHintLambda

    // endregion
    
    //region Lambdas

    private val createKeyConfirmButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_create_key_confirm),
                )
            }

    //endregion
    
    //region Composable lambdas
    val createKeyConfirmButton
        /**
         * Its content never changes with state, because it takes no input. A busy or disabled
         * appearance has to come from the enclosing button.
         */
        @Composable
        get() = createKeyConfirmButtonLambda

    // endregion
    
    //region Lambdas

    private val createKeyCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val createKeyCancelButton
        /**
         * Another reader of the shared cancel resource. It is styled like the confirm button
         * beside it, with no style of its own.
         */
        @Composable
        get() = createKeyCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val secretOnceTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_secret_once_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val secretOnceTitle
        /**
         * Starts the secret-once group together with secretOnceWarningRow and secretDoneButton. It
         * shares the onSurface, bold titleMedium style of the other titles.
         */
        @Composable
        get() = secretOnceTitleLambda

    // endregion
    
    //region Lambdas

    private val secretOnceWarningRowLambda: @Composable () -> Unit =

            {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The icon is decorative, since the text beside it carries the message, so it
                    // has no description. Its fixed 20dp size, plus the row's 10dp padding and 8dp
                    // gap, puts the text 38dp from the row's start edge.
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    // The test tag lets UI tests find this text node directly. Any lookup by this
                    // tag stops matching if the string changes. The icon and the text both use the
                    // error color, and the text is bold so it stands out at bodySmall size.
                    Text(
                        text = stringResource(id = R.string.proxy_api_secret_once_warning),
                        modifier = Modifier.testTag("proxy_api_secret_once_warning_text"),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

    //endregion
    
    //region Composable lambdas
    val secretOnceWarningRow
        /**
         * A plain () -> Unit that builds its own Row, so it fits any composable slot, not only
         * row-scoped ones. The padding is inside the Row, and the lambda draws no background or
         * border of its own.
         */
        @Composable
        get() = secretOnceWarningRowLambda

    // endregion
    
    //region Lambdas

    private val secretDoneButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_secret_done_button),
                )
            }

    //endregion
    
    //region Composable lambdas
    val secretDoneButton
        /**
         * The only button lambda in the secret-once group; the group has no cancel lambda. Its
         * wording comes from proxy_api_secret_done_button.
         */
        @Composable
        get() = secretDoneButtonLambda

    // endregion
    
    //region Lambdas

    private val editKeyTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_edit_key_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val editKeyTitle
        /**
         * Begins the edit-key group: the name, max concurrency and whitelist labels, then the save
         * and cancel buttons.
         */
        @Composable
        get() = editKeyTitleLambda

    // endregion
    
    //region Lambdas

    private val editKeyNameLabelLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_key_name_label),
                )
            }

    //endregion
    
    //region Composable lambdas
    val editKeyNameLabel
        /**
         * Reads the same proxy_api_key_name_label resource as keyNameLabel, but it is a separate
         * instance. Restyling one lambda leaves the other alone, while changing the string affects
         * both.
         */
        @Composable
        get() = editKeyNameLabelLambda

    // endregion
    
    //region Lambdas

    private val maxConcurrencyLabelLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_edit_key_max_conc_label),
                )
            }

    //endregion
    
    //region Composable lambdas
    val maxConcurrencyLabel
        /**
         * Shows neither a range nor a current value, since it takes no input. It is unstyled, so
         * the enclosing field sets its typography.
         */
        @Composable
        get() = maxConcurrencyLabelLambda

    // endregion
    
    //region Lambdas

    private val whitelistLabelLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_edit_key_whitelist_label),
                )
            }

    //endregion
    
    //region Composable lambdas
    val whitelistLabel
        /**
         * Unstyled like the other field labels, so the surrounding slot decides its size and
         * color.
         */
        @Composable
        get() = whitelistLabelLambda

    // endregion
    
    //region Lambdas

    private val editSaveButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_edit_key_save_button),
                )
            }

    //endregion
    
    //region Composable lambdas
    val editSaveButton
        /**
         * Save wording from its own resource, which is separate from createKeyConfirmButton. The
         * two dialogs can word their confirm actions differently.
         */
        @Composable
        get() = editSaveButtonLambda

    // endregion
    
    //region Lambdas

    private val editCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val editCancelButton
        /**
         * Reads the shared cancel resource, as the create, rotate and revoke dialogs do.
         */
        @Composable
        get() = editCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val rotateKeyTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_rotate_key_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val rotateKeyTitle
        /**
         * The rotate dialog has a title and two buttons in this object but no message lambda,
         * unlike the combine dialog.
         */
        @Composable
        get() = rotateKeyTitleLambda

    // endregion
    
    //region Lambdas

    private val rotateKeyConfirmButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_rotate_key_confirm),
                )
            }

    //endregion
    
    //region Composable lambdas
    val rotateKeyConfirmButton
        /**
         * Reads proxy_api_rotate_key_confirm. The row action rotateKeyAction reads
         * proxy_api_key_rotate_action, so the dialog button and the row action can be labelled
         * differently.
         */
        @Composable
        get() = rotateKeyConfirmButtonLambda

    // endregion
    
    //region Lambdas

    private val rotateKeyCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val rotateKeyCancelButton
        /**
         * Shared cancel text, identical in look to rotateKeyConfirmButton because neither sets a
         * style.
         */
        @Composable
        get() = rotateKeyCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val revokeKeyTitleLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_revoke_key_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val revokeKeyTitle
        /**
         * Uses the same onSurface, bold titleMedium as the other titles. No color in this lambda
         * marks it apart from them.
         */
        @Composable
        get() = revokeKeyTitleLambda

    // endregion
    
    //region Lambdas

    private val revokeKeyConfirmButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_revoke_key_confirm),
                )
            }

    //endregion
    
    //region Composable lambdas
    val revokeKeyConfirmButton
        /**
         * Reads proxy_api_revoke_key_confirm, which is separate from the row action's
         * proxy_api_key_revoke_action resource.
         */
        @Composable
        get() = revokeKeyConfirmButtonLambda

    // endregion
    
    //region Lambdas

    private val revokeKeyCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.subscription_buy_confirm_cancel),
                )
            }

    //endregion
    
    //region Composable lambdas
    val revokeKeyCancelButton
        /**
         * The last of the seven lambdas that read the shared cancel resource.
         */
        @Composable
        get() = revokeKeyCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val premiumCancelButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.premium_dialog_cancel_button),
                )
            }

    //endregion
    
    //region Composable lambdas
    val premiumCancelButton
        /**
         * Reads premium_dialog_cancel_button, not the shared subscription cancel resource.
         * Rewording either resource leaves the other button unchanged.
         */
        @Composable
        get() = premiumCancelButtonLambda

    // endregion
    
    //region Lambdas

    private val backIconLambda: @Composable () -> Unit =

            {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription =
                        stringResource(
                            id = R.string.cd_navigate_back,
                        ),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }

    //endregion
    
    //region Composable lambdas
    val backIcon
        /**
         * The auto-mirrored arrow flips in right-to-left layouts, so it points the right way in
         * either direction. The description gives a screen reader its only label for this
         * icon-only control. docsBackIcon renders identical content.
         */
        @Composable
        get() = backIconLambda

    // endregion
    
    //region Lambdas

    private val docsTopButtonLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_docs_button),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val docsTopButton
        /**
         * The icon is decorative because the text names the action. A 16dp icon plus a 6dp gap
         * starts the text 22dp in. docsButton uses 18dp plus 8dp, so 26dp.
         */
        @Composable
        get() = docsTopButtonLambda

    // endregion
    
    //region Lambdas

    private val serviceDisabledRowLambda: @Composable () -> Unit =

            {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // No size is set, so the icon keeps the Material vector's own 24dp size. With
                    // the row's 14dp padding and 10dp gap, the text starts 48dp from the row's
                    // start edge.
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )
                    // Uses bodyMedium here, against bodySmall in the secret-once and split
                    // warnings, so this banner reads larger. This text has no test tag, unlike the
                    // other two warning rows.
                    Text(
                        text = stringResource(id = R.string.proxy_api_service_disabled_banner),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

    //endregion
    
    //region Composable lambdas
    val serviceDisabledRow
        /**
         * Uses the error color for both the icon and the text. By contrast, splitWarningRow uses
         * tertiary for its icon and onSurface for its text.
         */
        @Composable
        get() = serviceDisabledRowLambda

    // endregion
    
    //region Lambdas

    private val splitWarningRowLambda: @Composable () -> Unit =

            {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An 18dp icon in the tertiary color, 2dp smaller than the secret-once icon.
                    // With the 10dp padding and 8dp gap, the text starts 36dp in.
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.tertiary,
                    )
                    // The test tag lets UI tests locate this label. The text is not bold and uses
                    // onSurface, so only the icon carries accent color.
                    Text(
                        text = stringResource(id = R.string.proxy_api_split_warning_text),
                        modifier = Modifier.testTag("proxy_api_split_warning_label"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

    //endregion
    
    //region Composable lambdas
    val splitWarningRow
        /**
         * A plain () -> Unit with its own Row and padding, so it fits any composable slot. It adds
         * no background or border.
         */
        @Composable
        get() = splitWarningRowLambda

    // endregion
    
    //region Lambdas

    private val buyDecreaseIconLambda: @Composable () -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Remove,
                    contentDescription =
                        stringResource(
                            id = R.string.cd_decrease_gb,
                        ),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }

    //endregion
    
    //region Composable lambdas
    val buyDecreaseIcon
        /**
         * The fixed onSurface tint overrides the ambient content color. The icon keeps that color
         * whatever the enclosing button or container provides.
         */
        @Composable
        get() = buyDecreaseIconLambda

    // endregion
    
    //region Lambdas

    private val buyIncreaseIconLambda: @Composable () -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription =
                        stringResource(
                            id = R.string.cd_increase_gb,
                        ),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }

    //endregion
    
    //region Composable lambdas
    val buyIncreaseIcon
        /**
         * Pairs with buyDecreaseIcon. The two share the onSurface tint and differ only in the
         * vector and the description resource.
         */
        @Composable
        get() = buyIncreaseIconLambda

    // endregion
    
    //region Lambdas

    private val depositButtonLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.AccountBalanceWallet,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_deposit_button),
                )
            }

    //endregion
    
    //region Composable lambdas
    val depositButton
        /**
         * A 16dp icon plus a 6dp gap puts the text 22dp in, as in docsTopButton. This text sets no
         * weight or style, so it keeps the button's default text style.
         */
        @Composable
        get() = depositButtonLambda

    // endregion
    
    //region Lambdas

    private val buyButtonLabelLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_buy_button),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

    //endregion
    
    //region Composable lambdas
    val buyButtonLabel
        /**
         * Shows buyConfirmButton's string in bold labelLarge, while buyConfirmButton keeps
         * the slot's default text style.
         */
        @Composable
        get() = buyButtonLabelLambda

    // endregion
    
    //region Lambdas

    private val docsButtonLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_docs_button),
                    fontWeight = FontWeight.Bold,
                )
            }

    //endregion
    
    //region Composable lambdas
    val docsButton
        /**
         * This uses a larger icon and gap than docsTopButton, 18dp plus 8dp giving 26dp
         * before the text. It sets no text style, so the text keeps the style the enclosing
         * content provides.
         */
        @Composable
        get() = docsButtonLambda

    // endregion
    
    //region Lambdas

    private val newKeyButtonLambda: @Composable RowScope.() -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_new_key_button),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

    //endregion
    
    //region Composable lambdas
    val newKeyButton
        /**
         * Text only, in bold labelLarge, the same style as buyButtonLabel. Having no icon, it has
         * no icon spacing to keep in line with the other buttons.
         */
        @Composable
        get() = newKeyButtonLambda

    // endregion
    
    //region Lambdas

    private val ipWhitelistBadgeLambda: @Composable () -> Unit =

            {
                Text(
                    text = stringResource(id = R.string.proxy_api_key_ip_whitelist_badge),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

    //endregion
    
    //region Composable lambdas
    val ipWhitelistBadge
        /**
         * The padding is on the Text itself: 8dp on each side and 4dp above and below. A text 60dp
         * wide therefore measures 76dp across. The lambda draws no background or border itself.
         */
        @Composable
        get() = ipWhitelistBadgeLambda

    // endregion
    
    //region Lambdas

    private val editKeyActionLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_key_edit_action),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val editKeyAction
        /**
         * The four key row actions share one layout: a decorative 16dp icon, a 4dp gap and
         * labelMedium text, so the text starts 20dp in. Changing the sizes in one and not the
         * others breaks their alignment.
         */
        @Composable
        get() = editKeyActionLambda

    // endregion
    
    //region Lambdas

    private val rotateKeyActionLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.RotateRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_key_rotate_action),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val rotateKeyAction
        /**
         * Icons.Filled.RotateRight comes from the non-mirrored set, so it points the same way in
         * right-to-left layouts. The back arrows here use the auto-mirrored set instead.
         */
        @Composable
        get() = rotateKeyActionLambda

    // endregion
    
    //region Lambdas

    private val topHostsActionLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Language,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_key_top_hosts_action),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val topHostsAction
        /**
         * Same 16dp icon, 4dp gap and labelMedium layout as the other row actions. The icon is
         * decorative, so the text is the whole label.
         */
        @Composable
        get() = topHostsActionLambda

    // endregion
    
    //region Lambdas

    private val revokeKeyActionLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_key_revoke_action),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val revokeKeyAction
        /**
         * No tint is set, so the Delete icon and its text take the content color that the
         * enclosing button provides, like the other row actions.
         */
        @Composable
        get() = revokeKeyActionLambda

    // endregion
    
    //region Lambdas

    private val docsBackIconLambda: @Composable () -> Unit =

            {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription =
                        stringResource(
                            id = R.string.cd_navigate_back,
                        ),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }

    //endregion
    
    //region Composable lambdas
    val docsBackIcon
        /**
         * Tinted onBackground, whereas the stepper icons use onSurface. The fixed tint ignores the
         * ambient content color.
         */
        @Composable
        get() = docsBackIconLambda

    // endregion
    
    //region Lambdas

    private val docsCardLambda: @Composable ColumnScope.() -> Unit =
        
            // ---------------- Docs panel ----------------
            {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The heading of the card. The three option rows follow it in a fixed order:
                    // region, sid, ttl.
                    Text(
                        text = stringResource(id = R.string.proxy_api_docs_username_options_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Both strings are resolved here through stringResource and passed to
                    // DocsTableRow as plain text.
                    DocsTableRow(
                        label = stringResource(id = R.string.proxy_api_docs_opt_region_label),
                        description = stringResource(id = R.string.proxy_api_docs_opt_region_desc),
                    )
                    // Dividers sit only between rows. The Column's 10dp spacing also applies on
                    // each side of a divider, so two rows end up 20dp apart plus the divider's
                    // thickness.
                    HorizontalDivider(color = cardBorder)
                    // The middle row. A row added anywhere needs a divider before it to keep the
                    // pattern.
                    DocsTableRow(
                        label = stringResource(id = R.string.proxy_api_docs_opt_sid_label),
                        description = stringResource(id = R.string.proxy_api_docs_opt_sid_desc),
                    )
                    // The second and last divider. With three rows there are exactly two dividers.
                    HorizontalDivider(color = cardBorder)
                    // The final row has no divider after it, so the card ends on text.
                    DocsTableRow(
                        label = stringResource(id = R.string.proxy_api_docs_opt_ttl_label),
                        description = stringResource(id = R.string.proxy_api_docs_opt_ttl_desc),
                    )
                }
            }

    //endregion
    
    //region Composable lambdas
    val docsCard
        /**
         * The ColumnScope receiver fits a column-scoped slot. The lambda still lays out its own
         * full-width Column with 16dp padding and uses no ColumnScope member.
         */
        @Composable
        get() = docsCardLambda

    // endregion
    
    //region Lambdas

    private val errorsCardLambda: @Composable ColumnScope.() -> Unit =

            {
                val statusCodes =
                    listOf(
                        stringResource(id = R.string.proxy_api_docs_err_407),
                        stringResource(id = R.string.proxy_api_docs_err_402),
                        stringResource(id = R.string.proxy_api_docs_err_403),
                        stringResource(id = R.string.proxy_api_docs_err_429),
                        stringResource(id = R.string.proxy_api_docs_err_502),
                        stringResource(id = R.string.proxy_api_docs_err_504),
                        stringResource(id = R.string.proxy_api_docs_err_503),
                    )
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title is a child of the same spaced Column, so it sits 8dp above the
                    // first entry's padding. There is no divider between the title and the first
                    // entry.
                    Text(
                        text = stringResource(id = R.string.proxy_api_docs_errors_table_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // A divider is drawn only before entries with an index above zero. Seven
                    // entries therefore produce six dividers, with none above the first or below
                    // the last, and an empty list would leave just the title. Rows appear in list
                    // order, so reordering the list reorders the table.
                    statusCodes.forEachIndexed { index, code ->
                        if (index > 0) {
                            // Each divider gets the Column's 8dp spacing on both sides, and the
                            // neighbouring texts add their own 4dp vertical padding. Together that
                            // puts each text edge 12dp from the divider.
                            HorizontalDivider(
                                color = cardBorder,
                            )
                        }
                        // Each entry is one bodySmall Text. Nothing splits it into a label and a
                        // description, unlike the two strings that DocsTableRow takes.
                        Text(
                            text = code,
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

    //endregion
    
    //region Composable lambdas
    val errorsCard
        /**
         * statusCodes is rebuilt from resources on each invocation, so the strings follow the
         * current locale. It is a plain list, not remembered state.
         */
        @Composable
        get() = errorsCardLambda

    // endregion
    
    //region Lambdas

    private val copyButtonSmallIconLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.ContentCopy,
                    contentDescription =
                        stringResource(
                            id = R.string.proxy_api_copy_button,
                        ),
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_copy_button),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

    //endregion
    
    //region Composable lambdas
    val copyButtonSmallIcon
        /**
         * The icon's description and the text both read proxy_api_copy_button, so the label
         * appears twice in semantics. The other icon-and-text buttons here pass null for the icon.
         * The layout is a 16dp icon, a 6dp gap and labelMedium text.
         */
        @Composable
        get() = copyButtonSmallIconLambda

    // endregion
    
    //region Lambdas

    private val copyButtonSmallLambda: @Composable RowScope.() -> Unit =

            {
                Icon(
                    imageVector = Icons.Filled.ContentCopy,
                    contentDescription =
                        stringResource(
                            id = R.string.proxy_api_copy_button,
                        ),
                    modifier = Modifier.size(14.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(id = R.string.proxy_api_copy_button),
                    style = MaterialTheme.typography.labelSmall,
                )
            }

    //endregion
    
    //region Composable lambdas
    val copyButtonSmall
        /**
         * A smaller sibling of copyButtonSmallIcon: the 14dp icon and 4dp gap put the text 18dp
         * in, against 22dp there. It uses labelSmall instead of labelMedium. The label string and
         * the icon description are the same in both.
         */
        @Composable
        get() = copyButtonSmallLambda

    // endregion
    
}
