package xyz.raldavex.wallet

import xyz.raldavex.wallet.core.SigilCore

/** Generate a fresh phrase from the bundled wordlist. */
internal fun WalletViewModel.generatePhraseFromWordlist(): String {
    // The asset is read again on every call, and use closes the reader even on failure.
    val wl = application.assets.open("wordlist.json")
        .bufferedReader().use { it.readText() }
    return SigilCore.generatePhrase(wl)
}
