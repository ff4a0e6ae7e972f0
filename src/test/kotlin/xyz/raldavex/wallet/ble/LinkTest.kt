/*
 * Checks Link, the sealed channel two peers build from mirrored key material. Each side seals with
 * one key and opens with the other. Opening rejects its own messages, gaps, replays, and short or
 * altered input with SecurityException, and a failed open leaves the receive counter where it was.
 */
package xyz.raldavex.wallet.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTest {
    /**
     * The material is 69 bytes: a 32-byte send key, a 32-byte receive key, a direction byte and a
     * big-endian 32-bit SAS value.
     */
    private fun material(send: Int, recv: Int, dir: Int, sas: Int = 42) = ByteArray(69).also {
        it.fill(send.toByte(), 0, 32); it.fill(recv.toByte(), 32, 64); it[64] = dir.toByte()
        for (i in 0 until 4) it[65 + i] = (sas ushr (24 - 8 * i)).toByte()
    }

    private val ma = material(1, 2, 0)
    private val a = Link(ma)
    private val b = Link(material(2, 1, 1))

    private fun rejects(link: Link, sealed: ByteArray) {
        assertThrows(SecurityException::class.java) { link.open(sealed) }
    }

    @Test fun sealsAndOpensBothWays() {
        assertEquals("000042", a.sas)
        // The SAS is zero-padded to six digits, and -1 prints as unsigned.
        assertEquals("4294967295", Link(material(1, 2, 0, -1)).sas)
        // Building a Link zeroes the material array it was given.
        assertTrue(ma.all { it == 0.toByte() })
        val m1 = a.seal("hi".toByteArray())
        // The sealed message is the two plaintext bytes, with 12 bytes ahead of them and 16 after.
        assertEquals(12 + 2 + 16, m1.size)
        assertArrayEquals("hi".toByteArray(), b.open(m1))
        assertArrayEquals("yo".toByteArray(), a.open(b.seal("yo".toByteArray())))
        assertArrayEquals("again".toByteArray(), b.open(a.seal("again".toByteArray())))
    }

    @Test fun rejectsReplayWrongDirectionTamperingAndGaps() {
        val m1 = a.seal("one".toByteArray())
        val m2 = a.seal("two".toByteArray())
        rejects(a, m1)                       // own direction
        rejects(b, m2)                       // gap
        // At 27 bytes it is shorter than the 28 bytes of overhead alone.
        rejects(b, m1.copyOf(27))            // too short
        val tampered = m1.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        rejects(b, tampered)
        assertArrayEquals("one".toByteArray(), b.open(m1))  // failures left the counter alone
        rejects(b, m1)                       // replay
        assertArrayEquals("two".toByteArray(), b.open(m2))
    }
}
