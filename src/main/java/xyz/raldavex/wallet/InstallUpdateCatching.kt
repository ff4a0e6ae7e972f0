/*
 * Installs a downloaded APK file, reporting any thrown exception as a failed Result.
 */
package xyz.raldavex.wallet

import android.app.Application
import java.io.File
import xyz.raldavex.wallet.net.Updater

internal fun installUpdateCatching(ctx: Application, apk: File): Result<Unit> {
    return runCatching { Updater.install(ctx, apk) }
}
