package xyz.raldavex.wallet

import java.math.BigInteger

import xyz.raldavex.wallet.data.Diag

/**
 * Read the public (transparent) balance first. Fails with null rather than throwing; the
 * caller then falls back to a fresh read.
 */
internal suspend fun loadTransparentFirst(model: WalletViewModel): BigInteger? =
    runCatching { Diag.timed("refresh: public balance") { model.wallet.transparentBalance() } }.getOrNull()
