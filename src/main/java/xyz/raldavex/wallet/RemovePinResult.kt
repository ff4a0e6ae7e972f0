package xyz.raldavex.wallet

import android.app.Application

import xyz.raldavex.wallet.data.PinLock

/**
 * Turn off the PIN: verify [current], remove the PIN with the returned key, then wipe the key.
 */
internal suspend fun removePinResult(app: Application, current: String): Result<Unit> =
    runCatching { val k = PinLock.verify(app, current); try { PinLock.remove(app, k) } finally { k.fill(0) } }
