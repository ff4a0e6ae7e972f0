package xyz.raldavex.wallet

import android.app.Application

import xyz.raldavex.wallet.WalletViewModel.Stage
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.data.PinLock

/**
 * Read the startup gate: wallet present, PIN set, unlocked. A load failure is recorded as
 * the error and falls back to [Stage.NO_WALLET].
 */
internal suspend fun startStage(model: WalletViewModel, app: Application): Stage =
    runCatching {
        // Runs before any wallet check; a load failure lands in the error fallback.
        SigilCore.ensureLoaded()
        // Refresh the cached PIN state.
        model.refreshPinInfo()
        when {
            !model.wallet.hasWallet() -> Stage.NO_WALLET
            // Either PIN source locks the wallet; unlockStored is only tried when neither is set.
            PinLock.isSet(app) || model.wallet.isPinWrapped() -> Stage.LOCKED
            else -> if (model.wallet.unlockStored()) Stage.READY else Stage.NO_WALLET
        }
    }.getOrElse { e ->
        // Record the failure as the error message.
        model._ui.value = model._ui.value.copy(error = e.message)
        Stage.NO_WALLET
    }
