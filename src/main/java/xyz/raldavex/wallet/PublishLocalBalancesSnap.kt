/*
 * Reads the wallet address's unspent notes and computes figures from them under a timer. It then
 * packs those figures and notes with that address's activity and all contacts into a
 * LocalSnapshot. Any thrown error is returned as a failed Result.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.Diag

class PublishLocalBalancesSnap(private val model: WalletViewModel) {
    fun run(): Result<WalletViewModel.LocalSnapshot> {
        try {
            val notes = model.wallet.db.notes(model.wallet.address, includeSpent = false)
            val figures = Diag.timed("local figures") { model.wallet.localFigures(notes) }
            val snapshot = WalletViewModel.LocalSnapshot(
                figures.shielded, figures.ready, figures.maxSingle,
                figures.ceiling, figures.settling, notes,
                model.wallet.db.activity(model.wallet.address), model.wallet.db.contacts()
            )
            return Result.success(snapshot)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }
}
