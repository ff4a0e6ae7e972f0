/*
 * After a delay and the previous job, warms up the payment on a background dispatcher.
 */
package xyz.raldavex.wallet

import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import xyz.raldavex.wallet.data.PaymentRequest

internal suspend fun WalletViewModel.warmUpPayment(previous: Job?, key: String, request: PaymentRequest, amount: BigInteger) {
    delay(500)
    previous?.join()
    // Checked after waiting, so a key changed meanwhile skips the warm-up.
    if (warmKey != key) return
    withContext(Dispatchers.Default) { warmUpPaymentInner(request, amount) }
}
