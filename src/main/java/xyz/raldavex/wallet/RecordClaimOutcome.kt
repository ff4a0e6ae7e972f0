package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.Wallet

/** Persist a claim's outcome against the purse row. */
internal fun WalletViewModel.recordClaimOutcome(
    outcome: Wallet.ClaimOutcome,
    row: PurseCoin,
) {
    when (outcome) {
        is Wallet.ClaimOutcome.Claimed ->
            wallet.db.purseSetStatus(row.id, PurseCoin.CLAIMED, outcome.txid)
        Wallet.ClaimOutcome.AlreadySpent ->
            wallet.db.purseSetStatus(row.id, PurseCoin.SPENT_ELSEWHERE)
        else -> Unit // Other outcomes leave the row unchanged.
    }
    // The purse reloads after every outcome, including outcomes that leave the row unchanged.
    loadPurse()
}
