package xyz.raldavex.wallet

/**
 * Runs one tidy pass; returns `false` if it fails.
 */
internal suspend fun WalletViewModel.tidyMerged(): Boolean =
    runCatching { wallet.tidyOnce() }.getOrElse { false }
