package xyz.raldavex.wallet.net

import org.json.JSONObject

/** Binary SGP1 framing for the proof upload. */
internal object ProofUpload {
    private val MAGIC = byteArrayOf('S'.code.toByte(), 'G'.code.toByte(), 'P'.code.toByte(), '1'.code.toByte())

    const val CONTENT_TYPE = "application/octet-stream"

    /**
     * Envelope JSON → SGP1 frame: 4-byte magic, little-endian 32-bit metadata
     * length, metadata (the envelope re-serialized without `proof`), then the
     * raw proof bytes. Null when the proof hex is empty or malformed.
     */
    fun frame(body: JSONObject): ByteArray? {
        val hex = body.optString("proof").removePrefix("0x")
        // A missing proof reads as empty and is rejected, as is an odd digit count.
        if (hex.isEmpty() || hex.length % 2 != 0) return null
        val proof = ByteArray(hex.length / 2)
        for (i in proof.indices) {
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            // Character.digit gives -1 for a non-hex character, which rejects the whole frame.
            if (hi < 0 || lo < 0) return null
            proof[i] = ((hi shl 4) or lo).toByte()
        }
        // Built from a re-parsed copy, so the caller's body keeps its proof.
        val metaCopy = JSONObject(body.toString())
        metaCopy.remove("proof")
        val meta = metaCopy.toString().toByteArray(Charsets.UTF_8)
        // 8 bytes are the 4-byte magic plus the 4-byte length.
        val out = ByteArray(8 + meta.size + proof.size)
        MAGIC.copyInto(out, 0)
        val len = meta.size
        // Metadata of 300 bytes (0x12C) is written as 2C 01 00 00.
        out[4] = len.toByte()
        out[5] = (len ushr 8).toByte()
        out[6] = (len ushr 16).toByte()
        out[7] = (len ushr 24).toByte()
        meta.copyInto(out, 8)
        proof.copyInto(out, 8 + meta.size)
        return out
    }

    /**
     * True when the error text reads as a refusal of the binary upload.
     */
    fun isFramingRefusal(error: String): Boolean = error.startsWith("binary upload") || error.contains("metadata")
}
