package xyz.raldavex.wallet

import xyz.raldavex.wallet.net.SigilApi

/**
 * Builds the braid view from mining stats, mesh info, recent DAG blocks and the
 * shielded anchor. Each fetch fails independently; returns reachable=false only
 * when mining, mesh and recent blocks are all unavailable.
 */
suspend fun WalletViewModel.loadBraidView(): WalletViewModel.BraidView {
    val mining = runCatching { wallet.api.miningView() }.getOrNull()
    val mesh = runCatching { wallet.api.mesh() }.getOrNull()
    val blocks = runCatching { wallet.api.dagRecent() }.getOrElse { emptyList() }
    val anchor = runCatching { wallet.api.shieldedAnchor() }.getOrNull()
    // Anchor failure alone never makes the view unavailable; a failed recent-blocks fetch counts
    // as empty.
    if (mining == null && mesh == null && blocks.isEmpty()) return WalletViewModel.BraidView(reachable = false)
    // Reading the address may throw; then no miner is marked as yours.
    val me = runCatching { wallet.address }.getOrNull()
    // Height falls back to the first recent block. Shield fill is notes over capacity: 30 of 120
    // gives 0.25.
    return WalletViewModel.BraidView(
        reachable = true,
        height = mining?.height ?: blocks.firstOrNull()?.height ?: 0L,
        netHps = mining?.netHps ?: 0.0,
        peers = mesh?.peerCount ?: 0,
        poolFill = if (anchor != null && anchor.capacity > 0) anchor.notes.toFloat() / anchor.capacity.toFloat() else 0f,
        miners = (mining?.miners ?: emptyList()).map {
            WalletViewModel.BraidMiner(
                rig = it.rig,
                hashRate = it.hashRate,
                lastSeenSecsAgo = it.lastSeenSecsAgo,
                kind = it.kind,
                isMine = me != null && it.wallet.equals(me, ignoreCase = true),
            )
        },
        blocks = blocks.map { WalletViewModel.BraidBlock(it.height, it.isBlue, it.mergeParents) },
    )
}
