package xyz.raldavex.wallet

/** Show a status line reported by the maintenance loop. */
fun WalletViewModel.showMaintenanceLine(line: String) { _ui.value = _ui.value.copy(line = line) }
