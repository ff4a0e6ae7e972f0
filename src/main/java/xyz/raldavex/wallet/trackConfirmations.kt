package xyz.raldavex.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Live confirmations after a settle: once per second, while the receipt for [txid]
 * is shown, read the tip height and update the receipt's confirmation count
 * relative to the height the transaction settled at. Tips lower than the last
 * seen one are ignored.
 */
suspend fun WalletViewModel.trackConfirmations(settledHeight: Long, txid: String) {
    var lastTip = settledHeight
    while (_receipt.value?.txid == txid) {
        val tip = withContext(Dispatchers.IO) { wallet.api.tipHeight() }
        if (tip != null && tip >= lastTip) {
            lastTip = tip
            // The receipt may have changed while the tip fetch was suspended.
            if (_receipt.value?.txid == txid) {
                // The settle block counts as one: settled at 100, tip 102 gives 3.
                _receipt.value = _receipt.value?.copy(
                    confirmations = (tip - settledHeight + 1).coerceAtLeast(1),
                    tipHeight = tip,
                )
            }
        }
        delay(1000)
        // Exits after the wait without fetching again.
        if (_receipt.value?.txid != txid) break
    }
}
