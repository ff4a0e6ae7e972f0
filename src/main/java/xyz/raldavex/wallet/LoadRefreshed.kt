package xyz.raldavex.wallet

import java.math.BigInteger

import xyz.raldavex.wallet.WalletViewModel.Refreshed
import xyz.raldavex.wallet.data.Diag

/**
 * Reconcile, check the shield and run the fast pool sync, each runCatching'd so one failure
 * can't abort the whole refresh; a failed pool sync is logged through [Diag].
 * [transparentFirst] is the balance read earlier by [loadTransparentFirst].
 */
internal suspend fun loadRefreshed(
    model: WalletViewModel,
    transparentFirst: BigInteger?,
): Result<Refreshed> = runCatching {
    // Clear anything stuck unconfirmed; a failure here doesn't stop the refresh.
    runCatching { Diag.timed("refresh: reconcile unsettled") { model.wallet.reconcileUnsettled() } }
    // Not caught: a throw here fails the refresh.
    val hasShield = model.wallet.api.shieldedAddress(model.wallet.address) != null
    val pool = runCatching { Diag.timed("refresh: pool sync (fast)") { model.wallet.syncPoolFast() } }
    pool.exceptionOrNull()?.let { Diag.log("refresh: pool sync failed: ${it.message?.take(160)}") }
    // Null when the pool sync failed.
    val shieldedBalance = pool.getOrNull()
    // Fresh read first; if it fails use transparentFirst, and only if that is null read once more
    // uncaught, failing the whole refresh.
    val transparentBalance = runCatching { model.wallet.transparentBalance() }.getOrNull()
        ?: transparentFirst
        ?: model.wallet.transparentBalance()
    Refreshed(
        transparentBalance = transparentBalance,
        hasShield = hasShield,
        shieldedBalance = shieldedBalance,
        history = model.wallet.db.activity(model.wallet.address),
    )
}
