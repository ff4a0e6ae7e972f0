package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.PurseCoin

suspend fun markSpentElsewhere(
    open: List<PurseCoin>,
    model: WalletViewModel,
    force: Boolean,
): List<PurseCoin> {
    // Coins lacking a stored nullifier, or whose read fails, are never marked.
    val gone = open.filter { coin ->
        val nf = runCatching { model.wallet.db.meta(model.wallet.address, model.coinNfKey(coin.id)) }
            .getOrNull()
        // A forced check uses the shorter lookup window; lookup failures count as unspent.
        nf != null &&
            (runCatching { model.wallet.nullifierSpent(nf, if (force) 20000L else 120000L) }
                .getOrNull() ?: false)
    }
    // Write failures propagate, leaving earlier coins already marked.
    gone.forEach { model.wallet.db.purseSetStatus(it.id, PurseCoin.SPENT_ELSEWHERE) }
    return gone
}
