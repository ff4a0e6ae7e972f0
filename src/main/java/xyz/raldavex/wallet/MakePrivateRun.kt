package xyz.raldavex.wallet

import java.math.BigInteger
import xyz.raldavex.wallet.data.Wallet

/**
 * Marks the address as auto-private and makes [amount] private, reporting progress in the UI
 * message. In auto mode the run uses [autoFloor] with a single key-holder; otherwise it uses
 * [Wallet.MIN_NOTE] with no key-holder limit. On success deposits are confirmed.
 */
internal suspend fun WalletViewModel.makePrivateRun(
    auto: Boolean,
    autoFloor: BigInteger,
    amount: BigInteger,
): Result<Int> {
    // The flag is written before the run starts, so it stays set even if makePrivate fails.
    wallet.db.setMeta(wallet.address, "auto_private", "1")
    // Int.MAX_VALUE means no key-holder limit; auto mode allows exactly one.
    val (live, kh) = if (auto) autoFloor to 1 else Wallet.MIN_NOTE to Int.MAX_VALUE
    // A total of zero shows the label alone, without a count.
    return wallet.makePrivate(amount, live, kh) { done, total, label ->
        _ui.value = _ui.value.copy(
            message = if (total > 0) "$label  ($done of $total)" else label,
        )
    }.also {
        // Best-effort: a failure to confirm deposits is ignored.
        if (it.isSuccess) runCatching { wallet.confirmDeposits(6_000L) }
    }
}
