package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.Wallet

/**
 * Records a just-minted coin as a pending outgoing purse row and reloads the purse.
 * Returns the row id, or `null` if the insert failed.
 */
internal suspend fun WalletViewModel.recordMintedRow(c: Wallet.MintedCoin): Long? {
    val rowId = runCatching {
        // The amount is stored as BigInteger's decimal string, so no precision is lost.
        wallet.db.purseAdd(PurseCoin(
            wallet = wallet.address, direction = PurseCoin.OUT, uri = c.tag.toUri(),
            amount = c.amount.toString(), status = PurseCoin.PENDING,
            txid = c.txid,
        ))
    }.getOrNull()
    // The reload runs even when the insert failed, so the purse always reflects the database.
    loadPurse()
    return rowId
}
