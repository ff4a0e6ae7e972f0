/*
 * Exercises SigilCore's key derivation and private notes with two fixed phrases. Unlocking gives a
 * handle that yields the address and shield keys. scanPoolV7 matches sealed notes against
 * commitment leaves to find a handle's notes. buildPrivateSendV7 spends one of them into a note
 * for the receiver and a change note for the sender; those outputs are appended to the pool and
 * scanned again.
 */
package xyz.raldavex.wallet.core

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SigilCoreNotesTest {
    private val alice = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    private val bob = "letter advice cage absurd amount doctor acoustic avoid letter advice cage above"

    @Test
    fun aPhraseAlwaysGivesTheSameKeys() {
        val a = SigilCore.unlock(alice)
        // Leading and trailing spaces do not change the keys.
        val again = SigilCore.unlock("  $alice ")
        val b = SigilCore.unlock(bob)
        assertEquals(SigilCore.address(a), SigilCore.address(again))
        assertEquals(SigilCore.addressFor(alice).address, SigilCore.address(a))
        assertEquals(SigilCore.shieldKeysV7(a), SigilCore.shieldKeysV7(again))
        assertNotEquals(SigilCore.address(a), SigilCore.address(b))
        assertNotEquals(SigilCore.shieldKeysV7(a).pkShield, SigilCore.shieldKeysV7(b).pkShield)
        assertNotEquals(SigilCore.shieldKeysV7(a).pkEncrypt, SigilCore.shieldKeysV7(b).pkEncrypt)
        // After lock, the handle has no scheme and address throws.
        SigilCore.lock(again)
        assertNull(SigilCore.scheme(again))
        assertThrows(IllegalStateException::class.java) { SigilCore.address(again) }
    }

    @Test
    fun notesAreFoundByTheirOwnersAndSpent() {
        val a = SigilCore.unlock(alice)
        val b = SigilCore.unlock(bob)
        // The leaf and ciphertext lists run in step. Bob's note with index 0 sits at position 0,
        // and Alice's with index 3 at position 1.
        val leaves = mutableListOf(SigilCore.noteCommitmentV7(b, 0, "7"), SigilCore.noteCommitmentV7(a, 3, "50000"))
        val cts = mutableListOf(SigilCore.sealNoteToSelfV7(b, 0, "7"), SigilCore.sealNoteToSelfV7(a, 3, "50000"))
        val note = SigilCore.scanPoolV7(a, emptyList(), cts, leaves).single()
        assertEquals(listOf(3L, 1L), listOf(note.index, note.position))
        assertEquals("50000", note.value)
        assertTrue(note.fresh)
        // A note already known is found again but is no longer fresh.
        assertFalse(SigilCore.scanPoolV7(a, listOf(note), cts, leaves).single().fresh)

        val bobKeys = SigilCore.shieldKeysV7(b)
        val pool = JSONArray(leaves).toString()
        assertThrows(IllegalArgumentException::class.java) {
            // Sending 20,000 leaves 29,000 change, so 1,000 goes to neither side. 49,001 plus that
            // 1,000 exceeds the 50,000 note.
            SigilCore.buildPrivateSendV7(a, note, pool, 1024, bobKeys.pkShield, bobKeys.pkEncrypt, "49001", "")
        }
        val send = SigilCore.buildPrivateSendV7(a, note, pool, 1024, bobKeys.pkShield, bobKeys.pkEncrypt, "20000", "lunch")
        assertEquals(SigilCore.noteNullifierV7(a, 1), send.body.getString("nullifier"))
        assertEquals(SigilCore.poolRootV7(pool, 1024), send.body.getString("anchor"))
        assertEquals("29000", send.changeValue)
        // The two outputs become leaves 2 and 3, where Bob's payment and Alice's change are then
        // found.
        for (i in 0..1) {
            leaves += send.body.getJSONArray("cm_outs").getString(i)
            cts += send.body.getJSONArray("note_ciphertexts").getString(i)
        }
        val paid = SigilCore.scanPoolV7(b, emptyList(), cts, leaves).single { it.received }
        assertEquals(listOf("20000", "lunch"), listOf(paid.value, paid.memo))
        assertEquals(2L, paid.position)
        val change = SigilCore.scanPoolV7(a, listOf(note), cts, leaves).single { it.fresh }
        // The change note's blinding is the one SigilCore kept from the last send.
        assertEquals(listOf("29000", SigilCore.lastChangeBlinding), listOf(change.value, change.blindingHex))
        assertEquals(3L, change.position)
    }
}
