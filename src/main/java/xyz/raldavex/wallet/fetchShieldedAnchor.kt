package xyz.raldavex.wallet

import xyz.raldavex.wallet.net.SigilApi

/**
 * Shielded-pool anchor from the node.
 * Returns null on any error, so callers can treat it as unavailable.
 */
suspend fun WalletViewModel.fetchShieldedAnchor(): SigilApi.Anchor? =
    runCatching { wallet.api.shieldedAnchor() }.getOrNull()
