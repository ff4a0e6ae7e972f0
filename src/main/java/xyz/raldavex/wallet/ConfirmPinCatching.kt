package xyz.raldavex.wallet

import android.app.Application
import xyz.raldavex.wallet.data.PinLock

internal fun confirmPinCatching(app: Application, pin: String): Result<Unit> {
    // Failure is reported only when verify throws; its return value is discarded.
    return runCatching {
        // Only success matters here; wipe the bytes returned by verify.
        PinLock.verify(app, pin).fill(0)
    }
}
