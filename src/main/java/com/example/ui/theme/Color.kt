package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// The app is always dark: light text on obsidian and slate surfaces, teal accents.
val darkObsidianBackground = Color(0xFF0B1016)
val darkSlateSurface = Color(0xFF141C26)
val darkSlateSurfaceVariant = Color(0xFF1E2834)
val darkCardBorder = Color(0xFF2B3645)
val cardSurface = darkSlateSurface
val cardBorder = darkCardBorder

val tealPrimary = Color(0xFF0F9D8A)
val tealAccentBright = Color(0xFF2DD4BF)
val tealDarkContainer = Color(0xFF0E3B37)
val statusConnectedTeal = Color(0xFF5FB89A)
val warningAmber = Color(0xFFF59E0B)
val bankingError = Color(0xFFEF4444)

val textPrimaryLight = Color(0xFFE8EAF2)
val textSecondaryMuted = Color(0xFF8E95B2)
