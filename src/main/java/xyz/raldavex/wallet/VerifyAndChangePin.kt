/*
 * Verifies the current PIN, then changes it to newPin; any exception becomes a failed Result.
 */
package xyz.raldavex.wallet

import android.app.Application

import xyz.raldavex.wallet.data.PinLock

fun verifyAndChangePin(
    app: Application,
    current: String,
    newPin: String,
): Result<ByteArray> {
    return runCatching {
        val oldWrapKey = PinLock.verify(app, current)
        try {
            PinLock.change(app, oldWrapKey, newPin)
        } finally {
            // Zeroed even if change throws.
            oldWrapKey.fill(0)
        }
    }
}
