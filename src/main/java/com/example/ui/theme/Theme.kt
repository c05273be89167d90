/*
 * Wraps app content in MaterialTheme with a fixed dark color scheme built from the Color.kt
 * palette and with the Cairo typography, so every Material component reads these colors and fonts.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both container roles share the dark teal container, and the three surface-container levels reuse
 * only the slate surface and its variant, so cards, sheets and menus stay on two tones.
 */
private val ShamTunnelColorScheme = darkColorScheme(
    primary = tealPrimary,
    onPrimary = Color.White,
    primaryContainer = tealDarkContainer,
    onPrimaryContainer = tealAccentBright,
    secondary = tealAccentBright,
    secondaryContainer = tealDarkContainer,
    onSecondaryContainer = tealAccentBright,
    tertiary = warningAmber,
    background = darkObsidianBackground,
    onBackground = textPrimaryLight,
    surface = darkSlateSurface,
    onSurface = textPrimaryLight,
    surfaceVariant = darkSlateSurfaceVariant,
    onSurfaceVariant = textSecondaryMuted,
    surfaceContainer = darkSlateSurface,
    surfaceContainerHigh = darkSlateSurfaceVariant,
    surfaceContainerHighest = darkSlateSurfaceVariant,
    outline = darkCardBorder,
    error = bankingError
)

/** Always dark, as MainActivity's system bars are. */
@Composable
fun ShamTunnelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ShamTunnelColorScheme, typography = ShamTunnelTypography, content = content)
}
