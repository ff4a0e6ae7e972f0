package xyz.raldavex.wallet

import java.math.BigInteger

/**
 * The transparent-balance read for the balance watch: a failed read returns null.
 */
internal suspend fun loadBalance(model: WalletViewModel): BigInteger? =
    runCatching { model.wallet.transparentBalance() }.getOrNull()
