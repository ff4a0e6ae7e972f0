package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.Wallet

/**
 * Waits for the minted coin to settle and returns whether it did. Progress updates are ignored.
 */
internal suspend fun WalletViewModel.awaitMintSettled(c: Wallet.MintedCoin): Boolean {
    // An empty txid is passed as null, not as an empty string.
    val txid = c.txid.ifEmpty { null }
    // The empty lambda discards progress updates.
    return wallet.awaitSettlement(c.activityId, c.nullifier, txid) { }.settled
}
