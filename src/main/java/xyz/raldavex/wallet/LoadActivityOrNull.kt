/*
 * Returns the wallet's activity entries, or null if the read throws.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.ActivityEntry

fun loadActivityOrNull(model: WalletViewModel): List<ActivityEntry>? {
    return runCatching { model.wallet.db.activity(model.wallet.address) }.getOrNull()
}
