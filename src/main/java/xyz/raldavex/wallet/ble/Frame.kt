package xyz.raldavex.wallet.ble

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * BLE framing: fragment a message across ATT writes/notifications with a small reassembly header.
 * Each chunk is:
 *
 * ```
 * magic:u8 | version:u8 | msg_id:u16 | seq:u16 | total:u16 | payload...
 * ```
 *
 * Multi-byte header fields are little-endian. Pure; no BLE dependency in this file.
 */
object Frame {
    const val MAGIC: Byte = 0x5B
    /** Bytes of per-fragment framing overhead (magic + version + msg_id + seq + total). */
    const val HEADER_LEN = 1 + 1 + 2 + 2 + 2
    /** Default GATT ATT-MTU when none is negotiated higher. */
    const val MIN_MTU = 23
    /** Upper clamp for the negotiated ATT-MTU. */
    const val MAX_MTU = 517
    /** ATT NOTIFY/WRITE header overhead — stripped off the negotiated MTU to get the payload. */
    const val ATT_OVERHEAD = 3

    /** Payload capacity per chunk under the current negotiated [mtu]. Clamped to [MIN_MTU, MAX_MTU]. */
    fun chunkPayload(mtu: Int): Int {
        // Clamps before subtracting overheads, e.g. MTU 23 gives 23 - 3 - 8 = 12 payload bytes per
        // chunk and MTU 517 gives 506.
        val m = mtu.coerceIn(MIN_MTU, MAX_MTU)
        val att = m - ATT_OVERHEAD
        return att - HEADER_LEN
    }

    /** Split an envelope's serialised bytes into chunks under [mtu]. Throws on an empty message or
     *  one that would need more than 65535 fragments. */
    fun encode(msgId: Int, payload: ByteArray, mtu: Int): List<ByteArray> {
        require(payload.isNotEmpty()) { "empty message" }
        val limit = chunkPayload(mtu)
        // Ceiling division, e.g. 25 bytes at 12 per chunk gives 3 chunks (12, 12, 1).
        val total = (payload.size + limit - 1) / limit
        // seq and total are u16 on the wire, so more than 65535 chunks could not be numbered.
        require(total <= 0xFFFF) { "message too large: ${payload.size} bytes" }
        return (0 until total).map { i ->
            val start = i * limit
            val end = minOf(start + limit, payload.size)
            val buf = ByteBuffer.allocate(HEADER_LEN + (end - start)).order(ByteOrder.LITTLE_ENDIAN)
            buf.put(MAGIC)
            buf.put(1)
            // Only the low 16 bits of msgId are sent, so ids that differ by a multiple of 65536
            // look the same to the receiver.
            buf.putShort(msgId.toShort())
            buf.putShort(i.toShort())
            buf.putShort(total.toShort())
            buf.put(payload, start, end - start)
            // The buffer is allocated at exactly the frame size, so the backing array is the whole
            // frame.
            buf.array()
        }
    }

    /** Parse one fragment header; null when `chunk` is too short or not a frame this version speaks. */
    fun parseHeader(chunk: ByteArray): Header? {
        // Only version 1 is accepted, the version encode writes.
        if (chunk.size < HEADER_LEN || chunk[0] != MAGIC || chunk[1] != 1.toByte()) return null
        val buf = ByteBuffer.wrap(chunk, 2, 6).order(ByteOrder.LITTLE_ENDIAN)
        // Masking reads the u16 fields as unsigned, so 0xFFFF becomes 65535 rather than -1.
        val msgId = buf.short.toInt() and 0xFFFF
        val seq = buf.short.toInt() and 0xFFFF
        val total = buf.short.toInt() and 0xFFFF
        // This guarantees 0 <= seq < total, which Reassembler relies on.
        if (total == 0 || seq >= total) return null
        return Header(msgId, seq, total)
    }

    data class Header(val msgId: Int, val seq: Int, val total: Int)

    /** Reassembles fragments back into whole messages. Out-of-order drops the partial buffer; a
     *  fragment with seq=0 starts the message over. */
    class Reassembler(private val maxLen: Int = 1 shl 20) {
        private class Partial(val total: Int) {
            var next: Int = 0
            val buf = ByteArrayOutputStream()
        }
        private val partial = HashMap<Int, Partial>()

        /** Accepts one chunk; returns the reassembled payload once the last fragment lands, else null. */
        fun push(chunk: ByteArray): ByteArray? {
            val hdr = parseHeader(chunk) ?: return null
            // An existing partial is reused only when total matches and the fragment is either the
            // expected one or not a restart (seq != 0). Otherwise a fresh Partial replaces it, and
            // a fresh one accepts only seq 0.
            val entry = partial[hdr.msgId]?.takeIf { it.total == hdr.total && (it.next == hdr.seq || hdr.seq != 0) }
                ?: Partial(hdr.total).also { partial[hdr.msgId] = it }
            if (entry.next != hdr.seq) {
                // Out of order: drop the partial.
                partial.remove(hdr.msgId); return null
            }
            val body = chunk.size - HEADER_LEN
            // maxLen counts payload bytes only (default 1 MiB); going over drops the whole
            // message.
            if (entry.buf.size() + body > maxLen) { partial.remove(hdr.msgId); return null }
            entry.buf.write(chunk, HEADER_LEN, body)
            entry.next++
            if (entry.next == entry.total) {
                // Removed before returning, so the same msgId can carry a new message afterwards.
                partial.remove(hdr.msgId)
                return entry.buf.toByteArray()
            }
            return null
        }

        /**
         * Pair of (fragments received, total), or null when nothing is pending for msgId.
         */
        fun progress(msgId: Int): Pair<Int, Int>? = partial[msgId]?.let { it.next to it.total }
        fun clear() = partial.clear()
    }
}
