package xyz.raldavex.wallet

/**
 * Persist the incoming-payment-alerts preference; a failed write is ignored.
 */
internal suspend fun setNotifyPaymentsTask(model: WalletViewModel, on: Boolean) {
    // Stored per wallet address as the string "1" or "0".
    runCatching { model.wallet.db.setMeta(model.wallet.address, "notify_payments", if (on) "1" else "0") }
}
