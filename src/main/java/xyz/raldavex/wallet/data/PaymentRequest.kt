package xyz.raldavex.wallet.data

import java.math.BigInteger
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Resolved payment request. The canonical URI is:
 *
 *   sigil:<addr_hex64>?amount=<bigint>&label=<text>&msg=<text>&ref=<id>&s=<pkShield>&e=<pkEncrypt>
 *
 * Back-compatible: a bare 64-hex address is also a valid
 * payment request with no amount.
 *
 * [pkShield] (s=) and [pkEncrypt] (e=) are OPTIONAL. When both are present
 * the request is self-contained.
 */
data class PaymentRequest(
    val address: String,                 // 64 lowercase hex
    val amount: BigInteger? = null,      // null if not given
    val label: String? = null,
    val message: String? = null,
    val ref: String? = null,
    val pkShield: String? = null,        // 64-hex pubkey for shield (s=)
    val pkEncrypt: String? = null,       // 64-hex pubkey for message encryption (e=)
) {
    /** Is this request usable directly, without a separate key lookup? */
    val isSelfContained: Boolean
        get() = !pkShield.isNullOrEmpty() && !pkEncrypt.isNullOrEmpty()

    fun toUri(): String {
        val sb = StringBuilder("sigil:").append(address)
        val q = mutableListOf<String>()
        amount?.let { q += "amount=$it" }
        // URLEncoder turns spaces into '+', and URLDecoder in dec turns them back, so text fields
        // survive a toUri/parse round trip.
        label?.let { q += "label=${enc(it)}" }
        message?.let { q += "msg=${enc(it)}" }
        ref?.let { q += "ref=${enc(it)}" }
        pkShield?.let { q += "s=$it" }
        pkEncrypt?.let { q += "e=$it" }
        if (q.isNotEmpty()) sb.append('?').append(q.joinToString("&"))
        return sb.toString()
    }

    companion object {
        private val HEX64 = Regex("^[0-9a-fA-F]{64}$")
        private fun enc(s: String): String =
            URLEncoder.encode(s, "UTF-8")
        /**
         * A malformed percent escape makes decode throw, so the raw text is kept rather than
         * rejecting the request.
         */
        private fun dec(s: String): String =
            try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }

        fun isAddress(s: String): Boolean = HEX64.matches(s.trim())

        /** Parse a QR / deeplink / address string. Null if unrecognized. */
        fun parse(raw: String?): PaymentRequest? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) return null
            // Stored lowercase, the same as in the URI branch.
            if (isAddress(s)) return PaymentRequest(address = s.lowercase(Locale.ROOT))

            if (s.startsWith("sigil:", ignoreCase = true)) {
                var body = s.substring("sigil:".length)
                body = body.removePrefix("//")
                val qIdx = body.indexOf('?')
                val addr = (if (qIdx < 0) body else body.substring(0, qIdx)).trim()
                if (!isAddress(addr)) return null
                var amount: BigInteger? = null
                var label: String? = null
                var message: String? = null
                var ref: String? = null
                var pkShield: String? = null
                var pkEncrypt: String? = null
                if (qIdx >= 0) {
                    // Pairs are split before decoding, so an escaped '&' stays inside its value. A
                    // repeated key keeps its last value, and unknown keys are ignored.
                    body.substring(qIdx + 1).split('&').forEach { kv ->
                        val eq = kv.indexOf('=')
                        // Skips pairs with no '=' or an empty key. Keys are lowercased but not
                        // decoded.
                        if (eq > 0) {
                            val k = kv.substring(0, eq).lowercase(Locale.ROOT)
                            val v = dec(kv.substring(eq + 1))
                            // A bad s or e value is dropped to null without rejecting the request,
                            // unlike a bad amount.
                            when (k) {
                                // "amount" is required to be a well-formed
                                // integer if present; a malformed amount
                                // rejects the whole request rather than
                                // silently dropping the number.
                                "amount" -> amount = v.toBigIntegerOrNull() ?: return null
                                "label" -> label = v.take(80)
                                "msg", "message" -> message = v.take(160)
                                "ref" -> ref = v.take(80)
                                "s" -> pkShield = v.takeIf { HEX64.matches(it) }?.lowercase(Locale.ROOT)
                                "e" -> pkEncrypt = v.takeIf { HEX64.matches(it) }?.lowercase(Locale.ROOT)
                            }
                        }
                    }
                }
                return PaymentRequest(
                    address = addr.lowercase(Locale.ROOT),
                    amount = amount, label = label, message = message,
                    ref = ref, pkShield = pkShield, pkEncrypt = pkEncrypt,
                )
            }
            return null
        }
    }
}
