package xyz.raldavex.wallet

import kotlinx.coroutines.delay

/** Refresh shortly after a live note event. */
suspend fun WalletViewModel.refreshAfterDelay() { delay(400); refresh() }
