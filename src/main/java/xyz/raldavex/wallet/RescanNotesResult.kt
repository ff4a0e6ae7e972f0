package xyz.raldavex.wallet

/**
 * The manual "rescan notes" repair: sync the pool, rescan own notes and retire notes spent
 * elsewhere. Returns the rescan count, or the failure.
 */
internal suspend fun rescanNotesResult(model: WalletViewModel): Result<Int> = runCatching {
    // Any throw skips the later steps and becomes the failure result.
    model.wallet.syncPool()
    val n = model.wallet.rescanSelfNotes()
    model.wallet.retireSpentElsewhere()
    n
}
