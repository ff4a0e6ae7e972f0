/*
 * Runs one consolidation pass; any exception comes back as a failed Result.
 */
package xyz.raldavex.wallet

internal fun WalletViewModel.combineNotesCatching(): Result<java.math.BigInteger> {
    return runCatching { wallet.consolidateOnce() }
}
