package xyz.raldavex.wallet

/** Reflect whether the live connection is up. */
fun WalletViewModel.setLiveUp(up: Boolean) { _ui.value = _ui.value.copy(up = up) }
