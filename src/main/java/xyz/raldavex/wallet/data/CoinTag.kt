package xyz.raldavex.wallet.data

import java.math.BigInteger
import java.security.SecureRandom

// ═════════════════════════════════════════════════════════════════════════
//  PHYSICAL TAG — a sigil coin claim tag is a URI, on a printed tag
//  (NFC) or as a text (push, QR):
//
//  sigil:coin?v=1&k=<64 hex>&a=5000000&n=sigil-g3
//  sigil:coin?v=2&k=<64 hex>&a=5000000&n=sigil-g3&g=7
//
//  k is the bearer key, a is optional and advisory, n defaults to
//  sigil-g2 when absent, g is the generation (1 or 7).
//  Unknown fields are skipped (forward compatibility).
//
//  The claim link carries the same fields after LINK_PREFIX.
data class CoinTag(val key: String, val amount: BigInteger?, val network: String, val generation: Int = GEN_V1) {

    val isV7: Boolean get() = generation == GEN_V7

    fun toUri(): String = buildString {
        append("sigil:coin?v="); append(if (isV7) VERSION_V7 else VERSION)
        append("&k="); append(key)
        amount?.let { append("&a="); append(it.toString()) }
        append("&n="); append(network)
        if (isV7) append("&g=7")
    }

    /* Claim link form of the tag: the query of toUri() appended to LINK_PREFIX. */
    fun toLink(): String = LINK_PREFIX + toUri().substringAfter("sigil:coin?")

    companion object {
        const val VERSION = 1
        const val VERSION_V7 = 2
        const val CHAIN = "sigil-g3"
        const val NETWORK = "sigil-g2"
        const val GEN_V1 = 1
        const val GEN_V7 = 7

        val ACCEPTED_NETWORKS = setOf(NETWORK, CHAIN)

        /* Claim link heads accepted by parse(). A match is stripped at its own
         length, so the remaining query starts exactly at the first field. */
        const val LINK_PREFIX = "https://raldavex.org/claim.html#"
        private val LINK_HEADS = listOf(
            LINK_PREFIX,
            "http://raldavex.org/claim.html#",
            "raldavex.org/claim.html#",
        )

        /* NTAG215 user memory, in bytes. */
        const val NTAG215_CAPACITY = 504

        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /* Fresh random 32-byte key as lower-case hex. */
        fun newKey(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

        /* The first tag URI or claim link found among the whitespace-separated
         words of a chunk of text, ignoring trailing punctuation. */
        fun find(text: String?): CoinTag? =
            text?.split(Regex("\\s+"))?.firstNotNullOfOrNull { parse(it.trimEnd('.', ',', ';', ')')) }

        fun parse(raw: String?): CoinTag? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) return null
            val query = when {
                s.startsWith("sigil:coin?", ignoreCase = true) -> s.substring(11)
                s.startsWith("sigil://coin?", ignoreCase = true) -> s.substring(13)
                else -> LINK_HEADS.firstOrNull { s.startsWith(it, ignoreCase = true) }
                    ?.let { s.substring(it.length) } ?: return null
            }

            var v = VERSION; var k: String? = null; var a: BigInteger? = null; var n = NETWORK; var g = GEN_V1
            query.split('&').forEach { pair ->
                val i = pair.indexOf('=')
                if (i > 0) when (pair.substring(0, i).lowercase()) {
                    "v" -> v = pair.substring(i + 1).toIntOrNull() ?: return null
                    "k" -> k = pair.substring(i + 1).trim().lowercase()
                    "a" -> a = pair.substring(i + 1).trim().toBigIntegerOrNull() ?: return null
                    "n" -> n = pair.substring(i + 1).trim()
                    "g" -> g = pair.substring(i + 1).trim().toIntOrNull()?.takeIf { it == GEN_V1 || it == GEN_V7 } ?: return null
                    else -> Unit   // forward-compat: unknown field, skippable
                }
            }
            if (v != VERSION && v != VERSION_V7) return null

            val key = k ?: return null
            if (!HEX64.matches(key)) return null
            return CoinTag(key, a, n, g)
        }

        fun tagBytes(c: CoinTag): Int = c.toUri().length + 7
    }
}
