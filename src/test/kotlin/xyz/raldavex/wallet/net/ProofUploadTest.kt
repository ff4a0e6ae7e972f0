/*
 * Checks the upload framing of a proof request and the hex helper for JSON byte arrays.
 */
package xyz.raldavex.wallet.net

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProofUpload.frame and the JSON helper toHexPrefix (SigilApi.kt), both on android-all's org.json. */
@RunWith(RobolectricTestRunner::class)
class ProofUploadTest {
    @Test fun framesMetadataThenProof() {
        val body = JSONObject().put("tx", "t1").put("proof", "0xA0ff01")
        val meta = """{"tx":"t1"}""".toByteArray()
        // The expected frame is the four ASCII bytes SGP1, the metadata length as four
        // little-endian bytes, the JSON body without its proof, then the proof decoded from hex
        // (0xA0ff01 gives A0 FF 01).
        val want = "SGP1".toByteArray() + byteArrayOf(meta.size.toByte(), 0, 0, 0) + meta + byteArrayOf(0xA0.toByte(), -1, 1)
        assertArrayEquals(want, ProofUpload.frame(body))
        // Framing leaves the body it was given unchanged.
        assertEquals("0xA0ff01", body.getString("proof"))
        // 300 bytes of metadata: the length is little-endian 2C 01 00 00.
        val big = ProofUpload.frame(JSONObject().put("m", "x".repeat(292)).put("proof", "00"))!!
        assertArrayEquals(byteArrayOf(0x2C, 1, 0, 0), big.copyOfRange(4, 8))
        assertEquals(8 + 300 + 1, big.size)
    }

    /**
     * A missing proof, an empty one after 0x, an odd digit count and a non-hex digit each give
     * null.
     */
    @Test fun rejectsMissingOrMalformedProof() {
        assertNull(ProofUpload.frame(JSONObject().put("tx", 1)))
        assertNull(ProofUpload.frame(JSONObject().put("proof", "0x")))
        assertNull(ProofUpload.frame(JSONObject().put("proof", "abc")))
        assertNull(ProofUpload.frame(JSONObject().put("proof", "0g")))
    }

    @Test fun hexPrefixOfFirstFourBytes() {
        assertEquals("", (null as JSONArray?).toHexPrefix())
        // Each element becomes its low byte, so -1 gives ff and 256 gives 00, and at most four are
        // taken.
        assertEquals("01ff00", JSONArray("[1,-1,256]").toHexPrefix())
        assertEquals("0a0b0c0d", JSONArray("[10,11,12,13,14]").toHexPrefix())
    }
}
