package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.Wallet

/**
 * Marks the purse row as 'minted', reloads the purse and stores the minted note's nullifier
 * beside the row. Every step is best-effort.
 */
internal suspend fun WalletViewModel.finishMint(rowId: Long?, c: Wallet.MintedCoin) {
    // A null row id skips the status update, but the purse is still reloaded.
    runCatching { rowId?.let { wallet.db.purseSetStatus(it, PurseCoin.MINTED) } }
    loadPurse()
    // The nullifier is stored only under a positive row id because its meta key is built from that
    // id.
    if (rowId != null && rowId > 0) {
        // A note that can't be located yet is only logged.
        runCatching { wallet.coinNullifier(c.tag) }
            .onFailure { Diag.log("coin: could not locate the minted note: ${it.message?.take(120)}") }
            .getOrNull()?.let { nf ->
                runCatching { wallet.db.setMeta(wallet.address, coinNfKey(rowId), nf) }
            }
    }
}
