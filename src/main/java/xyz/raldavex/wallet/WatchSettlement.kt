package xyz.raldavex.wallet

import java.math.BigInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xyz.raldavex.wallet.data.ActivityState
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.Wallet

/** How many times a payment is re-driven after a stale note is retired. */
private const val MAX_STALE_NOTE_RETRIES = 5

/**
 * Follows a just-submitted payment until it is known whether it settled.
 *
 * A settled payment marks the live receipt confirmed and hands off to confirmation
 * tracking. A payment not seen to settle is reported without reverting its status.
 * If the spend failed because a stale note had to be retired, the payment is
 * re-driven from a live note, up to five attempts.
 */
class WatchSettlement(
    private val req: PaymentRequest,
    private val viewModel: WalletViewModel,
    private val txid: String,
    private val payId: Long,
    private val attempt: Int,
    private val amount: BigInteger,
    private val activityId: Long,
    private val nullifier: String,
) {
    suspend fun run() {
        val payee = req.address

        // Ask whether the spend settled, off the main thread.
        val result: Wallet.SettleResult = withContext(Dispatchers.IO) {
            viewModel.watchResult(activityId, nullifier, txid, payId)
        }
        // Reuse the height the receipt for this tx already carries; otherwise read
        // the tip and step it back FINAL_DEPTH blocks.
        // Kept separate from finalTip so that null here shows the tip was read fresh and stepped
        // back; confirmed and confirmations below depend on that.
        val landed = viewModel._receipt.value.takeIf { it?.txid == txid }?.landedTip
        val finalTip: Long? = landed
            ?: withContext(Dispatchers.IO) { viewModel.watchLanded() }?.minus(viewModel.FINAL_DEPTH)

        // Only the receipt that still shows this tx to this payee is updated. If it now shows
        // another payment, it is left untouched, but the retry and refresh below still run.
        if (viewModel._receipt.value?.txid == txid && viewModel._receipt.value?.to == payee) {
            if (result.settled) {
                viewModel.reach(payId, WalletViewModel.PayStep.FINAL, null) { r ->
                    r.copy(
                        status = ActivityState.CONFIRMED.name,
                        landedTip = finalTip,
                        confirmed = landed == null,
                        finality = null,
                        note = null,
                        depth = finalTip,
                        // With no height from the receipt the tip was stepped back
                        // FINAL_DEPTH blocks, so the payment already reads as final;
                        // otherwise it counts its first block.
                        confirmations = if (landed == null) viewModel.FINAL_DEPTH + 1L else finalTip?.let { 1L },
                        total = finalTip,
                    )
                }
                // Hand off to confirmation tracking once a height is known.
                finalTip?.let { viewModel.startConfirmations(txid, it) }
            } else {
                // Not seen to settle: report it without reverting the activity status.
                viewModel.failPay(
                    payId,
                    result.detail ?: "Not seen to settle yet. It may still land — check Activity before paying again.",
                    revertStatus = false,
                )
            }
        }
        // A stale note was retired: pay again from a live one, up to five attempts.
        if (!result.settled && result.staleNoteRetired) {
            // Attempt 4 re-drives as attempt 5. At 5 no retry is made and the balance refresh runs
            // instead.
            if (attempt < MAX_STALE_NOTE_RETRIES) {
                val note = "A note was already spent and has been retired; paying with a live one " +
                    "(attempt ${attempt + 1} of $MAX_STALE_NOTE_RETRIES)…"
                // The old receipt is carried into the new attempt with the retry note only if it
                // still belongs to this tx; otherwise null is passed.
                val receipt = viewModel._receipt.value?.takeIf { it.txid == txid }?.copy(note = note)
                viewModel.performPayment(req, amount, attempt + 1, receipt)
                return          // re-driven; skip the trailing balance refresh
            }
        }
        // Refresh balances whatever the outcome.
        viewModel.refresh()
    }
}
