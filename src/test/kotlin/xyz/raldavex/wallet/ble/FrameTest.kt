/*
 * Pins Frame's chunk layout, header parsing and reassembly. At MTU 23, a 25-byte payload splits
 * into 12, 12 and 1 payload bytes, each behind an 8-byte header, giving chunks of 20, 20 and 9
 * bytes. The header's id keeps only the low 16 bits, so 0x10203 parses as 0x0203.
 */
package xyz.raldavex.wallet.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameTest {
    private val payload = ByteArray(25) { it.toByte() }
    private val chunks = Frame.encode(0x10203, payload, 23)

    private fun hdr(magic: Int, ver: Int, seq: Int, total: Int) =
        byteArrayOf(magic.toByte(), ver.toByte(), 1, 0, seq.toByte(), 0, total.toByte(), 0, 9)

    @Test fun encodesAndReassembles() {
        // The chunk payload is floored at 12 bytes and capped at 506, whatever MTU is given.
        assertEquals(12, Frame.chunkPayload(0))
        assertEquals(506, Frame.chunkPayload(10_000))
        assertEquals(listOf(20, 20, 9), chunks.map { it.size })
        // The header holds the first byte, the version, then id, seq and total, the last three as
        // little-endian 16-bit values.
        assertArrayEquals(byteArrayOf(0x5B, 1, 3, 2, 2, 0, 3, 0), chunks[2].copyOf(8))
        assertEquals(Frame.Header(0x0203, 2, 3), Frame.parseHeader(chunks[2]))
        val r = Frame.Reassembler()
        assertNull(r.push(chunks[0]))
        assertEquals(1 to 3, r.progress(0x0203))
        assertNull(r.push(chunks[1]))
        assertArrayEquals(payload, r.push(chunks[2]))
        assertNull(r.progress(0x0203))
    }

    @Test fun rejectsBadInput() {
        assertThrows(IllegalArgumentException::class.java) { Frame.encode(1, ByteArray(0), 23) }
        // At 12 bytes per chunk this needs 65,536 chunks, one more than a 16-bit total can count.
        assertThrows(IllegalArgumentException::class.java) { Frame.encode(1, ByteArray(12 * 65536), 23) }
        assertEquals(Frame.Header(1, 0, 1), Frame.parseHeader(hdr(0x5B, 1, 0, 1)))
        assertNull(Frame.parseHeader(hdr(0x5B, 1, 0, 1).copyOf(7)))
        assertNull(Frame.parseHeader(hdr(0x5C, 1, 0, 1)))
        assertNull(Frame.parseHeader(hdr(0x5B, 2, 0, 1)))
        // A total of zero, or a seq that is not below total, is refused.
        assertNull(Frame.parseHeader(hdr(0x5B, 1, 0, 0)))
        assertNull(Frame.parseHeader(hdr(0x5B, 1, 1, 1)))
    }

    @Test fun reassemblerDropsOutOfOrderAndRestartsOnSeqZero() {
        val r = Frame.Reassembler()
        r.push(chunks[0])
        // A skipped seq drops the whole partial payload. A later chunk with no seq 0 before it is
        // ignored.
        assertNull(r.push(chunks[2]))
        assertNull(r.progress(0x0203))
        assertNull(r.push(chunks[1]))
        assertNull(r.progress(0x0203))
        r.push(chunks[0]); r.push(chunks[1])
        // Seq 0 restarts the frame, even partway through.
        r.push(chunks[0])
        assertEquals(1 to 3, r.progress(0x0203))
        r.push(chunks[1])
        assertArrayEquals(payload, r.push(chunks[2]))
        // maxLen counts payload bytes: 25 bytes do not fit in 24.
        val small = Frame.Reassembler(maxLen = 24)
        chunks.dropLast(1).forEach { small.push(it) }
        assertNull(small.push(chunks[2]))
        assertNull(small.progress(0x0203))
    }
}
