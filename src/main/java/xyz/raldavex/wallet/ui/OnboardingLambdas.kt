/*
 * Holds fixed onboarding text as top-level composable lambdas; those with a RowScope receiver fit
 * row-scoped content slots such as button bodies, while receiver-less ones fit plain composable
 * slots like field labels or placeholders.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val createWalletLabel: @Composable RowScope.() -> Unit = {
  Text("Create a new wallet")
}

internal val recoveryPhraseLabel: @Composable RowScope.() -> Unit = {
  Text("I already have a recovery phrase")
}

internal val openWalletLabel: @Composable RowScope.() -> Unit = {
  Text("Open my wallet")
}

/**
 * Has no receiver, so it can fill any slot typed as a plain composable lambda.
 */
internal val recoveryPhraseTitle: @Composable () -> Unit = {
  Text("Recovery phrase")
}

internal val twelveWordsHint: @Composable () -> Unit = {
  Text("twelve words, separated by spaces")
}

internal val openWalletButtonLabel: @Composable RowScope.() -> Unit = {
  Text("Open my wallet")
}

internal val backLabel: @Composable RowScope.() -> Unit = {
  Text("Back")
}
