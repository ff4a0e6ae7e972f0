package xyz.raldavex.wallet

import android.app.Application

import xyz.raldavex.wallet.data.PinLock

/**
 * Set the new PIN and return the resulting key bytes, or the failure.
 */
internal suspend fun setPinResult(app: Application, pin: String): Result<ByteArray> =
    runCatching { PinLock.set(app, pin) }
