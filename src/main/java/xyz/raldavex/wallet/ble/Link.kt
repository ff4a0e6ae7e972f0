package xyz.raldavex.wallet.ble

import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The secure link. [material] holds the send key (bytes 0..32), the receive key (32..64), this
 * side's direction byte (64) and the SAS seed (65..69); it is zeroed once read. [Link] turns it
 * into an AEAD channel (AES-256-GCM) with per-direction counter nonces and a SAS the user
 * confirms on both screens.
 */
class Link(material: ByteArray) {
    /**
     * copyOfRange copies the key bytes, so zeroing material later leaves the keys intact. 32 bytes
     * selects AES-256.
     */
    private val sendKey = SecretKeySpec(material.copyOfRange(0, 32), "AES")
    private val recvKey = SecretKeySpec(material.copyOfRange(32, 64), "AES")
    private val sendDir: Byte = material[64]
    /**
     * Any nonzero sendDir gives recvDir 0. The two sides must hold opposite direction bytes, so
     * their nonces never coincide under either key.
     */
    private val recvDir: Byte = if (sendDir == 0.toByte()) 1.toByte() else 0.toByte()
    private var sendCtr: Long = 0
    private var recvCtr: Long = 0

    /** The Short Authentication String — both sides render this for the user to compare. */
    val sas: String = run {
        // Reads 4 big-endian bytes as unsigned. The format pads to at least six digits, e.g. 42
        // gives "000042". This is the last initializer, so zeroing material afterwards runs after
        // every read.
        val n = ByteBuffer.wrap(material, 65, 4).int.toLong() and 0xFFFFFFFFL
        "%06d".format(n)
    }.also { material.fill(0) }

    /**
     * Layout is the direction byte, three zero bytes, then an 8-byte big-endian counter. open
     * reads the counter back at offset 4.
     */
    private fun nonce(dir: Byte, ctr: Long): ByteArray = ByteBuffer.allocate(NONCE_LEN).apply {
        put(dir); put(0); put(0); put(0); putLong(ctr)
    }.array()

    /** Seal one outbound payload. The caller is responsible for the fragmentation layer on top. */
    fun seal(plaintext: ByteArray): ByteArray {
        val nonce = nonce(sendDir, sendCtr++)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, sendKey, GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(AAD)
        }
        val ciphertext = cipher.doFinal(plaintext)
        // The 12-byte nonce is prepended to the ciphertext and its trailing 16-byte GCM tag.
        return nonce + ciphertext
    }

    /** Open one inbound sealed payload. Throws [SecurityException] on any auth/order failure. */
    fun open(sealed: ByteArray): ByteArray {
        // The minimum is a 12-byte nonce plus the 16-byte tag.
        if (sealed.size < NONCE_LEN + 16) throw SecurityException("sealed message too short")
        if (sealed[0] != recvDir) throw SecurityException("wrong direction")
        val ctr = ByteBuffer.wrap(sealed, 4, 8).long
        // Only the exact next counter is accepted, so replays, gaps and reordering are all
        // rejected.
        if (ctr != recvCtr) throw SecurityException("nonce $ctr is not the next expected ($recvCtr)")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, recvKey, GCMParameterSpec(TAG_BITS, sealed.copyOfRange(0, NONCE_LEN)))
            updateAAD(AAD)
        }
        val plaintext = try {
            cipher.doFinal(sealed, NONCE_LEN, sealed.size - NONCE_LEN)
        } catch (e: AEADBadTagException) {
            throw SecurityException("authentication failed")
        }
        // The counter advances only after authentication succeeds, so a rejected message does not
        // shift the expected counter.
        recvCtr++
        return plaintext
    }

    companion object {
        /**
         * Both sides must use the same AAD, or every tag check fails.
         */
        val AAD = "sigil-ble-v1".toByteArray()
        const val TAG_BITS = 128
        const val NONCE_LEN = 12
    }
}
