package xyz.raldavex.wallet

import android.app.Application
import xyz.raldavex.wallet.data.PinLock

/**
 * Forget the wallet on this device and clear the PIN.
 */
internal fun WalletViewModel.forgetWalletLocal(app: Application) {
    wallet.forget()
    // The PIN is cleared only after forget returns; if forget throws, it stays.
    PinLock.clear(app)
}
