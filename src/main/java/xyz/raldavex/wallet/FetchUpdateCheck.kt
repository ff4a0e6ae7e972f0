/*
 * Suspends on Updater.check with current and returns its Check unchanged.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.net.Updater

suspend fun fetchUpdateCheck(
    current: Long,
): Updater.Check {
    return Updater.check(current)
}
