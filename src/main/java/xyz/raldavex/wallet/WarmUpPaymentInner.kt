/*
 * Times the wallet's payment warm-up for diagnostics; any failure is caught and dropped, so
 * callers never see it.
 */
package xyz.raldavex.wallet

import java.math.BigInteger
import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.data.PaymentRequest

internal suspend fun WalletViewModel.warmUpPaymentInner(request: PaymentRequest, amount: BigInteger) {
    runCatching {
        Diag.timed("warm-up: total") { wallet.warmUpPayment(request, amount) }
    }
}
