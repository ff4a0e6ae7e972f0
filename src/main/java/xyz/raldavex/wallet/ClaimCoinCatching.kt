/*
 * Claims the coin for a tag, returning any thrown exception as a failed Result.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.CoinTag
import xyz.raldavex.wallet.data.Wallet

internal fun WalletViewModel.claimCoinCatching(tag: CoinTag): Result<Wallet.ClaimOutcome> {
    return runCatching { wallet.claimCoin(tag) }
}
