package xyz.raldavex.wallet

import xyz.raldavex.wallet.data.Wallet

/** Waits for the spend to settle, updating the receipt as the watcher reports progress. */
suspend fun WalletViewModel.watchResult(
    activityId: Long,
    nullifier: String,
    txid: String,
    payId: Long,
): Wallet.SettleResult =
    wallet.awaitSettlement(
        activityId,
        nullifier,
        txid,
        onEvent = { event ->
            // Only events for the receipt on screen update it.
            if (_receipt.value?.txid == txid) {
                // The event is matched by exact text, so any change in the watcher's wording stops
                // the receipt ever reaching FINAL.
                if (event == "In a block — becoming final.") {
                    // The watcher reports no final step; move the receipt from IN_BLOCK to FINAL here.
                    val tip = wallet.api.tipHeight()
                    reach(payId, WalletViewModel.PayStep.IN_BLOCK, WalletViewModel.PayStep.FINAL) { r ->
                        r.copy(finalTip = tip, status = null)
                    }
                } else {
                    // Any other event text becomes the receipt's status line.
                    _receipt.value = _receipt.value?.copy(status = event)
                }
            }
        },
    )
