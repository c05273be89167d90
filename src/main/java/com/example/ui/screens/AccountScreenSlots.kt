/*
 * Builds ready-made composable content lambdas for a subscribe-first dialog and an
 * account-deletion flow. Each function returns a new lambda instead of drawing anything, so
 * callers pass the result into a slot parameter such as a dialog title or button content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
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

internal object AccountScreenSlots {
  /**
   * The returned lambda resolves stringResource only when it runs inside composition, so calling
   * this function outside a composable is fine.
   */
  internal fun subscribeFirstDialogTitle(): @Composable () -> Unit {
          return { Text(text = stringResource(R.string.packs_usage_subscribe_first_dialog_title), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
      }

      /**
       * Icon and label share the fixed color 0xFF111827 instead of a theme color, so they stay the
       * same in light and dark themes. The 6 dp spacer sits between the 18 dp icon and the text,
       * which RowScope content lays out side by side.
       */
      internal fun subscribeFirstConfirmButton(): @Composable RowScope.() -> Unit {
          return { Icon(imageVector = Icons.Filled.WorkspacePremium, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF111827)); Spacer(Modifier.width(6.dp)); Text(text = stringResource(R.string.pro_activate_subscription_button), color = Color(0xFF111827), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge) }
      }

      internal fun subscribeFirstCancelButton(): @Composable RowScope.() -> Unit {
          return { Text(text = stringResource(R.string.packs_usage_subscribe_first_dialog_cancel), color = MaterialTheme.colorScheme.onSurfaceVariant) }
      }

      internal fun deleteAccountButton(): @Composable RowScope.() -> Unit {
          return { Text(stringResource(R.string.account_delete_button), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
      }

      internal fun deleteDialogTitle(): @Composable () -> Unit {
          return { Text(stringResource(R.string.account_delete_title)) }
      }

      internal fun deleteDialogMessage(): @Composable () -> Unit {
          return { Text(stringResource(R.string.account_delete_message)) }
      }

      internal fun deleteDialogConfirmButton(): @Composable RowScope.() -> Unit {
          // The error color marks the destructive confirm action apart from the plain cancel
          // button.
          return { Text(stringResource(R.string.account_delete_confirm), color = MaterialTheme.colorScheme.error) }
      }

      internal fun deleteDialogCancelButton(): @Composable RowScope.() -> Unit {
          return { Text(stringResource(R.string.account_delete_cancel)) }
      }
}
