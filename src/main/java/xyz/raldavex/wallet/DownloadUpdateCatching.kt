/*
 * Downloads a release's file, returning the file or the caught exception as a Result.
 */
package xyz.raldavex.wallet

import android.app.Application
import java.io.File
import xyz.raldavex.wallet.net.Updater

internal fun WalletViewModel.downloadUpdateCatching(
    ctx: Application,
    release: Updater.Release,
): Result<File> {
    return runCatching {
        // Each progress report publishes a Downloading state carrying pct as an Int.
        Updater.download(ctx, release) { pct ->
            _update.value = WalletViewModel.UpdateState.Downloading(release, pct.toInt())
        }
    }
}
