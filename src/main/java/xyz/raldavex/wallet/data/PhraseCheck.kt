package xyz.raldavex.wallet.data

import java.util.Locale

/**
 * Reject short seed phrases before they are saved. A 64-hex key (optionally
 * 0x-prefixed) or a v2:/mm2: phrase passes; otherwise a phrase with fewer than
 * 12 words is treated as short.
 */
internal object PhraseCheck {
    private val HEX64 = Regex("^(0x)?[0-9a-fA-F]{64}$")
    fun isShort(phrase: String?): Boolean {
        var p = phrase?.trim().orEmpty()
        // Empty or null input is not reported as short.
        if (p.isEmpty()) return false
        if (HEX64.matches(p)) return false              // hex key — fine
        val l = p.lowercase(Locale.ROOT)
        if (l.startsWith("v2:") || l.startsWith("mm2:")) return false
        // Only v1: is stripped before counting, so "v1:" followed by 11 words is still short.
        if (l.startsWith("v1:")) p = p.substring(3)     // strip the v1: prefix
        val n = p.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.size
        return n < 12                                   // a BIP-39 mnemonic is ≥12 words
    }
}
