/*
 * Logs each incoming payment, with its amount as text, as a confirmed inbound receive entry for
 * this wallet.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.ActivityEntry
import xyz.raldavex.wallet.data.ActivityState
import xyz.raldavex.wallet.data.Wallet

fun logIncomingPayments(model: WalletViewModel, payments: List<Wallet.Incoming>): Result<Unit> {
    return runCatching {
        // A throwing write stops the loop and yields a failure; earlier writes are not undone
        // here.
        payments.forEach { incoming ->
            model.wallet.db.logActivity(
                ActivityEntry(
                    wallet = model.wallet.address,
                    kind = "receive",
                    direction = "in",
                    amount = incoming.value.toString(),
                    memo = incoming.memo,
                    state = ActivityState.CONFIRMED,
                ),
            )
        }
    }
}
