package xyz.raldavex.wallet

import java.math.BigInteger
import xyz.raldavex.wallet.data.Wallet

/** Mints a coin for [amount], capturing any failure in the result. */
internal suspend fun WalletViewModel.mintCoinResult(amount: BigInteger): Result<Wallet.MintedCoin> =
    runCatching { wallet.mintCoin(amount) }
