/*
 * Runs one payment through the wallet under the "pay: total" timer and mirrors its progress onto
 * the view model's receipt for a single payId. Messages starting with Proving or Sending are
 * passed to reach with the step pairs READY to PROOF and PROOF to ACCEPTED, along with a function
 * that clears the receipt detail. Any other message replaces the detail. A thrown error comes back
 * as a failed Result instead of escaping.
 */
package xyz.raldavex.wallet

import java.math.BigInteger

import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.Wallet

class PerformPaymentOutcome(
    private val model: WalletViewModel,
    private val req: PaymentRequest,
    private val amount: BigInteger,
    private val payId: Long
) {
    fun run(): Result<Wallet.PayOutcome> {
        try {
            val outcome = Diag.timed("pay: total") {
                model.wallet.pay(req, amount) { s ->
                    // Progress messages advance the payment steps; any other message becomes the receipt's detail.
                    if (s.startsWith("Proving")) {
                        model.reach(payId, WalletViewModel.PayStep.READY, WalletViewModel.PayStep.PROOF) { clearDetailOnProof(it) }
                        return@pay
                    }
                    if (s.startsWith("Sending")) {
                        model.reach(payId, WalletViewModel.PayStep.PROOF, WalletViewModel.PayStep.ACCEPTED) { clearDetailOnAccept(it) }
                        return@pay
                    }
                    // The detail changes only while the receipt still carries this payId, so
                    // messages from an older payment cannot overwrite a newer receipt.
                    val current = model._receipt.value?.takeIf { it.payId == payId }
                    if (current != null) {
                        model._receipt.value = current.copy(detail = s)
                    }
                }
            }
            return Result.success(outcome)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    private fun clearDetailOnProof(it: WalletViewModel.Receipt): WalletViewModel.Receipt {
        return it.copy(detail = null)
    }

    private fun clearDetailOnAccept(it: WalletViewModel.Receipt): WalletViewModel.Receipt {
        return it.copy(detail = null)
    }
}
