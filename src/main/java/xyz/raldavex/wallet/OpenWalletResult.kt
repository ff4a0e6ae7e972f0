/*
 * Creates or imports the wallet from the trimmed phrase with the view model's pin key, and returns
 * any thrown error as a failed Result.
 */
package xyz.raldavex.wallet

class OpenWalletResult(private val model: WalletViewModel, private val phrase: String) {
    fun run(): Result<Unit> {
        try {
            model.wallet.createOrImport(phrase.trim(), pinKey = model.pinKey)
            return Result.success(Unit)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }
}
