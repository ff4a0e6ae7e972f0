/*
 * Holds fixed text slots for the coin-minting screen. Each is a stored composable lambda that
 * emits a single Text.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no receiver, unlike the button texts, so it fits slots such as a text field label.
 */
internal val CoinsPerCoinLabel: @Composable () -> Unit = { Text("SIGIL per coin") }

internal val CoinsRangeHint: @Composable () -> Unit = { Text("1–10 is the sensible range for an NTAG215.") }

/**
 * A RowScope receiver matches a Material button's content parameter, so these can be passed as a
 * button's content directly.
 */
internal val MintCoinButtonText: @Composable RowScope.() -> Unit = { Text("Mint a coin") }

internal val ShareAsLinkButtonText: @Composable RowScope.() -> Unit = { Text("Share as a link instead") }

internal val CancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
