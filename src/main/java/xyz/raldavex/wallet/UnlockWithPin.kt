package xyz.raldavex.wallet

import android.app.Application
import xyz.raldavex.wallet.data.PinLock

/** Unlocks the stored wallet with the seed the PIN opens; the seed is wiped if no wallet is stored. */
suspend fun unlockWithPin(app: Application, pin: String, model: WalletViewModel): Result<ByteArray> =
    runCatching {
        val seed = PinLock.verify(app, pin)
        // Only a successful unlock returns the seed; otherwise it is zeroed before the error.
        if (!model.wallet.unlockStored(seed)) {
            seed.fill(0)
            error("no wallet on this device")
        }
        seed
    }
