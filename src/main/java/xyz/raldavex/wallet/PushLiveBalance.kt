/*
 * After an optional delay, takes the pending live balance, records when it was taken and, only in
 * the READY stage, tracks it and writes it into the UI state. It then calls maybeAutoPrivate when
 * the balance is at least MIN_NOTE.
 */
package xyz.raldavex.wallet

import java.math.BigInteger

import kotlinx.coroutines.delay

import xyz.raldavex.wallet.data.Wallet

class PushLiveBalance(
    private val wait: Long,
    private val model: WalletViewModel
) {
    suspend fun run() {
        if (wait > 0) delay(wait)
        val bal = model.liveBalPending ?: return
        // Pending is cleared before the stage check, so a balance taken outside READY is consumed
        // and never shown later.
        model.liveBalPending = null
        model.liveBalAt = System.currentTimeMillis()
        if (model._ui.value.stage != WalletViewModel.Stage.READY) return
        model.trackPublic(bal)
        model.setWithLocalFigures({ withLiveBalance(bal, it) })
        if (bal.compareTo(Wallet.MIN_NOTE) >= 0) model.maybeAutoPrivate()
    }

    companion object {
        private fun withLiveBalance(bal: BigInteger, s: WalletViewModel.UiState): WalletViewModel.UiState =
            s.copy(publicBalance = bal)
    }
}
