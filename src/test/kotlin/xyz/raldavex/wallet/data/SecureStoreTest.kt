/*
 * Checks the seed file and sealed strings of SecureStore on the Robolectric application. The seed
 * goes to seed.bin either sealed alone or also wrapped under a 32-byte PIN key. rewrapSeed moves
 * it between those forms, and clear removes the seed along with the keys behind sealed strings.
 * Failures raise exceptions for the seed, but fall back to the stored text for strings.
 */
package xyz.raldavex.wallet.data

import android.content.Context
import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private val phrase = "abandon ability able about above absent absorb abstract absurd abuse access accident"
    private lateinit var ctx: Context
    private val seedFile get() = File(ctx.filesDir, "seed.bin")

    /**
     * Gives a fresh random 32-byte key on each call, so a second call serves as a wrong key.
     */
    private fun pinKey() = ByteArray(32).also { SecureRandom().nextBytes(it) }

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        ctx = RuntimeEnvironment.getApplication()
    }

    @Test fun seedWithoutPinIsSealedAndReadBack() {
        assertFalse(SecureStore.hasSeed(ctx))
        assertNull(SecureStore.loadSeed(ctx))
        SecureStore.saveSeed(ctx, phrase)
        assertTrue(SecureStore.hasSeed(ctx))
        assertFalse(SecureStore.isPinWrapped(ctx))
        assertEquals(phrase, SecureStore.loadSeed(ctx))
        val blob = seedFile.readBytes()
        // The bytes are read as ISO-8859-1 so each byte maps to one character, and any plain word
        // in the file would show.
        assertFalse(String(blob, Charsets.ISO_8859_1).contains("abandon"))
        // a corrupt file throws, it is never taken for "no wallet"
        blob[blob.size - 1] = (blob[blob.size - 1] + 1).toByte()
        seedFile.writeBytes(blob)
        assertThrows(GeneralSecurityException::class.java) { SecureStore.loadSeed(ctx) }
    }

    @Test fun pinLayerNeedsTheRightKey() {
        val key = pinKey()
        SecureStore.saveSeed(ctx, phrase, key)
        assertTrue(SecureStore.isPinWrapped(ctx))
        // Without a key, a PIN-wrapped seed raises PinRequired rather than returning null. A wrong
        // key raises GeneralSecurityException.
        assertThrows(SecureStore.PinRequired::class.java) { SecureStore.loadSeed(ctx) }
        assertThrows(GeneralSecurityException::class.java) { SecureStore.loadSeed(ctx, pinKey()) }
        assertEquals(phrase, SecureStore.loadSeed(ctx, key))
    }

    @Test fun rewrapMovesTheSeedBetweenPins() {
        // Rewrapping with no seed saved raises IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SecureStore.rewrapSeed(ctx, null, pinKey()) }
        SecureStore.saveSeed(ctx, phrase)
        val k1 = pinKey()
        SecureStore.rewrapSeed(ctx, null, k1)
        assertEquals(phrase, SecureStore.loadSeed(ctx, k1))
        // a missing or wrong old key leaves the file as it was
        val before = seedFile.readBytes()
        // The seed is now PIN-wrapped, so a null old key raises PinRequired.
        assertThrows(SecureStore.PinRequired::class.java) { SecureStore.rewrapSeed(ctx, null, pinKey()) }
        assertThrows(GeneralSecurityException::class.java) { SecureStore.rewrapSeed(ctx, pinKey(), pinKey()) }
        assertArrayEquals(before, seedFile.readBytes())
        val k2 = pinKey()
        SecureStore.rewrapSeed(ctx, k1, k2)
        assertThrows(GeneralSecurityException::class.java) { SecureStore.loadSeed(ctx, k1) }
        assertEquals(phrase, SecureStore.loadSeed(ctx, k2))
        // A null new key takes the PIN layer off again.
        SecureStore.rewrapSeed(ctx, k2, null)
        assertFalse(SecureStore.isPinWrapped(ctx))
        assertEquals(phrase, SecureStore.loadSeed(ctx))
    }

    @Test fun sealedStringsOpenUntilTheStoreIsCleared() {
        val sealed = SecureStore.sealString(ctx, "rent for May")
        assertTrue(SecureStore.isSealed(sealed))
        assertFalse(sealed.contains("rent"))
        assertEquals("rent for May", SecureStore.openString(ctx, sealed))
        // values from before sealing pass through
        assertFalse(SecureStore.isSealed("plain"))
        assertFalse(SecureStore.isSealed(null))
        assertEquals("plain", SecureStore.openString(ctx, "plain"))
        assertNull(SecureStore.openString(ctx, null))
        // a value that cannot be opened comes back as stored
        val broken = "enc:" + "A".repeat(40)
        assertEquals(broken, SecureStore.openString(ctx, broken))
        // clear wipes the seed and the Keystore keys: old values no longer open
        SecureStore.saveSeed(ctx, phrase)
        SecureStore.clear(ctx)
        assertFalse(SecureStore.hasSeed(ctx))
        // After clear the old value no longer opens and comes back unchanged, yet sealString works
        // again at once.
        assertEquals(sealed, SecureStore.openString(ctx, sealed))
        assertEquals("again", SecureStore.openString(ctx, SecureStore.sealString(ctx, "again")))
    }
}
