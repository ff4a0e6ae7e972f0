package xyz.raldavex.wallet

import xyz.raldavex.wallet.core.SigilCore

/** Return this wallet's shield keys. */
internal fun WalletViewModel.loadMyShieldKeys(): SigilCore.ShieldKeys {
    // There is no runCatching here, so exceptions from myShieldKeys reach the caller.
    return wallet.myShieldKeys()
}
