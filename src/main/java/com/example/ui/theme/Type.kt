/*
 * Builds the app typography from Material 3's default type scale, swapping only the font family to
 * Cairo and keeping every default size, weight, line height and letter spacing.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.R

// Lighter weights fall back to regular and heavier ones to bold.
val cairoFontFamily = FontFamily(
    Font(R.font.cairo_regular, FontWeight.Normal),
    Font(R.font.cairo_bold, FontWeight.Bold)
)

/**
 * The default Typography supplies the metrics that each style below copies, with only fontFamily
 * changed.
 */
private val base = Typography()

/**
 * All fifteen Material 3 styles are listed, because a style left out of this constructor would
 * keep the default font instead of Cairo.
 */
val ShamTunnelTypography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = cairoFontFamily),
    displayMedium = base.displayMedium.copy(fontFamily = cairoFontFamily),
    displaySmall = base.displaySmall.copy(fontFamily = cairoFontFamily),
    headlineLarge = base.headlineLarge.copy(fontFamily = cairoFontFamily),
    headlineMedium = base.headlineMedium.copy(fontFamily = cairoFontFamily),
    headlineSmall = base.headlineSmall.copy(fontFamily = cairoFontFamily),
    titleLarge = base.titleLarge.copy(fontFamily = cairoFontFamily),
    titleMedium = base.titleMedium.copy(fontFamily = cairoFontFamily),
    titleSmall = base.titleSmall.copy(fontFamily = cairoFontFamily),
    bodyLarge = base.bodyLarge.copy(fontFamily = cairoFontFamily),
    bodyMedium = base.bodyMedium.copy(fontFamily = cairoFontFamily),
    bodySmall = base.bodySmall.copy(fontFamily = cairoFontFamily),
    labelLarge = base.labelLarge.copy(fontFamily = cairoFontFamily),
    labelMedium = base.labelMedium.copy(fontFamily = cairoFontFamily),
    labelSmall = base.labelSmall.copy(fontFamily = cairoFontFamily)
)
