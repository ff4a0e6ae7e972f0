package xyz.raldavex.wallet

/** Current chain tip height as the node reports it. */
suspend fun WalletViewModel.watchLanded(): Long? = wallet.api.tipHeight()
