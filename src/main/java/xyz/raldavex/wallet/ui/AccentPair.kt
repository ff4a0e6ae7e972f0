package xyz.raldavex.wallet.ui

/**
 * The accent for each polarity: one for the dark theme, one for the light theme.
 */
data class AccentPair(val dark: Accent, val light: Accent)
