/*
 * Suspending wrapper that only forwards to the view model's loadPurse.
 */
package xyz.raldavex.wallet

suspend fun reloadPurse(model: WalletViewModel) {
    model.loadPurse()
}
