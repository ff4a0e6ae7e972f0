/*
 * Reads the wallet address's unspent notes, computes figures from them and packs both with
 * contacts into a Local value. Unlike the snapshot path, this one is untimed and omits activity.
 */
package xyz.raldavex.wallet

class RefreshOnceLocal(private val model: WalletViewModel) {
    fun run(): Result<WalletViewModel.Local> {
        try {
            val notes = model.wallet.db.notes(model.wallet.address, includeSpent = false)
            val figures = model.wallet.localFigures(notes)
            val local = WalletViewModel.Local(
                figures.shielded, figures.ready, figures.maxSingle,
                figures.ceiling, figures.settling, model.wallet.db.contacts(), notes
            )
            return Result.success(local)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }
}
