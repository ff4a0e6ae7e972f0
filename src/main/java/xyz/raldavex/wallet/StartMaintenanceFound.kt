package xyz.raldavex.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import xyz.raldavex.wallet.data.Diag

/** Runs the wallet's background maintenance, surfacing each step on the view-model scope. A failure is logged
 *  and yields 0. */
suspend fun WalletViewModel.startMaintenanceFound(): Int =
    runCatching {
            // Each step runs in its own coroutine on the view-model scope, so maintenance never
            // waits for it.
            wallet.backgroundMaintenance { step ->
                viewModelScope.launch { maintenanceStep(step) }
            }
        }
        .onFailure { Diag.log("maintenance stopped: ${it.message?.take(160)}") }
        .getOrDefault(0)
