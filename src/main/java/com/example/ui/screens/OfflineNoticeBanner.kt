/*
 * Draws a rounded amber-tinted strip with a cloud-off icon and the caller's message on one row,
 * tagged "offline_banner" so UI tests can find it; the caller decides when to show it and where it
 * sits.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.warningAmber

/** The notice shown while the device is offline. */
@Composable
fun OfflineNoticeBanner(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier is extended rather than replaced, so its size and placement survive,
    // and the faint fill keeps the full-amber icon and text readable.
    Surface(
        modifier = modifier.testTag("offline_banner"),
        shape = RoundedCornerShape(14.dp),
        color = warningAmber.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, warningAmber.copy(alpha = 0.5f))
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null description marks the icon as decorative, so accessibility services read
            // only the message.
            Icon(Icons.Default.CloudOff, contentDescription = null, modifier = Modifier.size(18.dp), tint = warningAmber)
            Text(text = message, color = warningAmber, style = MaterialTheme.typography.bodySmall)
        }
    }
}
