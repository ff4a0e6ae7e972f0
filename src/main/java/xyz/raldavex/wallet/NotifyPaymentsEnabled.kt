/*
 * Enabled unless the stored setting equals "0"; missing or unreadable means enabled.
 */
package xyz.raldavex.wallet

fun notifyPaymentsEnabled(model: WalletViewModel): Boolean {
    return runCatching { model.wallet.db.meta(model.wallet.address, "notify_payments") != "0" }
        .getOrDefault(true)
}
