package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.Diag

/**
 * Makes sure the wallet is published, logging the outcome.
 *
 * Returns the result of publishing, or `false` when it failed.
 */
internal suspend fun WalletViewModel.autoPublish(): Boolean {
    val r = runCatching { wallet.ensurePublished().also { ok -> Diag.log("makePayable: ensurePublished -> $ok") } }
        .onFailure { Diag.log("makePayable: auto-publish failed: ${it.message?.take(160)}") }
    // Any exception becomes false, the same result as a publish that reports failure.
    return r.getOrDefault(false)
}
