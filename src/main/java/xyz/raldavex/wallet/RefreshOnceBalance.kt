/*
 * Fetches the USDS balance under a timer and returns its pair, or null if the call throws,
 * discarding the error.
 */
package xyz.raldavex.wallet

import java.math.BigInteger

import xyz.raldavex.wallet.data.Diag

class RefreshOnceBalance(private val model: WalletViewModel) {
    fun run(): Pair<BigInteger, Int>? {
        val result = try {
            Result.success(Diag.timed("refresh: usds balance") { model.wallet.usdsBalance() })
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrNull()
    }
}
