package xyz.raldavex.wallet.ui

import androidx.compose.ui.graphics.Color

/**
 * The colour roles of one accent: primary and secondary, each with its container and the
 * colours drawn on top of them.
 */
data class Accent(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
)
