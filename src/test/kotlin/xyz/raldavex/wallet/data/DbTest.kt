/*
 * Checks Db against a fresh database on the Robolectric application, installing
 * AndroidKeyStoreStandIn before each Db opens and closing the Db after each test. The tests cover
 * the schema, which values are sealed at rest, note-index allocation per wallet, moving a wallet's
 * chain data under a "wallet@chain" name, note filtering and ordering, and the activity ledger
 * with per-wallet meta.
 */
package xyz.raldavex.wallet.data

import android.os.SystemClock
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbTest {
    private lateinit var db: Db

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        db = Db(RuntimeEnvironment.getApplication())
    }

    @After fun tearDown() = db.close()

    /**
     * Runs raw SQL on the readable database and returns column 0 of every row as a string, or null
     * where the column is NULL.
     */
    private fun rows(sql: String, vararg args: String): List<String?> =
        db.readableDatabase.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    private fun entry(wallet: String, memo: String?, state: ActivityState) =
        ActivityEntry(wallet = wallet, kind = "private_send", direction = "out", amount = "5", memo = memo, state = state)

    @Test fun freshInstallHasTheWholeSchema() {
        assertEquals(Db.VERSION, db.readableDatabase.version)
        // This is the exact set of named schema objects, so adding or dropping any table or index
        // fails here.
        assertEquals(
            setOf("contacts", "activity", "activity_wallet_time", "notes", "notes_spendable", "meta", "coins", "shielded_keys"),
            rows("SELECT name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'").toSet())
        val activityCols = db.readableDatabase.rawQuery("SELECT * FROM activity", null).use { it.columnNames.toList() }
        assertTrue(activityCols.containsAll(listOf("nullifier", "ref")))
    }

    @Test fun receiveCommitmentsAreSealedAtRest() {
        // Values 5, 7 and 3 read back in the order 7, 5, 3, which is why stored[0] is the "recv7:"
        // note. Its prefix stays readable and the rest is sealed after "recv7:enc:". The "recv:"
        // value is sealed whole, and the plain "c2" is kept as it is.
        db.recordNote("w", 0, "5", "recv:abc")
        db.recordNote("w", 1, "7", "recv7:xyz")
        db.recordNote("w", 2, "3", "c2")
        val stored = db.notes("w", decrypt = false).map { it.commitment }
        assertTrue(SecureStore.isSealed(stored[1]))
        assertTrue(stored[0].startsWith("recv7:enc:"))
        assertEquals("c2", stored[2])
        assertEquals(listOf("recv7:xyz", "recv:abc", "c2"), stored.map { db.openField(it) })
        assertEquals(listOf("recv7:xyz", "recv:abc", "c2"), db.notes("w").map { it.commitment })
        assertEquals(emptyList<String>(), rows("SELECT id FROM notes WHERE commitment LIKE 'recv:%'"))
    }

    @Test fun noteIndicesAreNeverHandedOutTwice() {
        // Peek reads the next index without taking it. reserveNoteIndices with 3 returns the first
        // of a block, here 2 for indices 2, 3 and 4, which moves the counter to 5.
        assertEquals(0L, db.nextNoteIndexPeek("w"))
        assertEquals(0L, db.nextNoteIndex("w"))
        assertEquals(1L, db.nextNoteIndex("w"))
        assertEquals(2L, db.reserveNoteIndices("w", 3))
        assertEquals(5L, db.nextNoteIndexPeek("w"))
        assertEquals(5L, db.nextNoteIndex("w"))
        // Counters are kept per wallet. A refused reservation of 0 takes nothing, so the next
        // index stays at 6.
        assertEquals(0L, db.nextNoteIndex("other"))
        assertThrows(IllegalArgumentException::class.java) { db.reserveNoteIndices("w", 0) }
        assertEquals(6L, db.nextNoteIndexPeek("w"))
    }

    @Test fun archiveChainMovesPerChainRowsAside() {
        db.recordNote("w", db.nextNoteIndex("w"), "5", "old")
        db.logActivity(entry("w", "hi", ActivityState.CONFIRMED))
        db.purseAdd(PurseCoin(wallet = "w", direction = PurseCoin.OUT, uri = "sigil:coin?k=1", amount = "1", status = PurseCoin.MINTED))
        db.setMeta("w", "auto_private", "1")
        db.setMeta("w", "last_sync", "42")
        db.rememberShieldedKeys("w", "s", "e")
        db.rememberShieldedKeys("v", "s2", "e2")
        // Notes, activity, purse coins and last_sync move under "w@n1", while auto_private and the
        // note counter stay with "w". The stored shielded keys are gone for both "w" and "v".
        db.archiveChain("w", "n1")
        assertEquals(emptyList<Note>(), db.notes("w"))
        assertEquals(listOf("old"), db.notes("w@n1").map { it.commitment })
        assertEquals(emptyList<ActivityEntry>(), db.activity("w"))
        assertEquals("hi", db.activity("w@n1").single().memo)
        assertEquals("sigil:coin?k=1", db.purse("w@n1").single().uri)
        assertEquals("1", db.meta("w", "auto_private"))
        assertEquals(1L, db.nextNoteIndexPeek("w"))
        assertNull(db.meta("w", "last_sync"))
        assertEquals("42", db.meta("w@n1", "last_sync"))
        assertNull(db.shieldedKeys("w"))
        assertNull(db.shieldedKeys("v"))
        // archiving the same chain again supersedes the row with the same index
        db.recordNote("w", 0, "9", "new")
        db.archiveChain("w", "n1")
        assertEquals(listOf("new"), db.notes("w@n1").map { it.commitment })
    }

    @Test fun notesFilterAndSortByValue() {
        db.recordNote("w", 0, "9", "a")
        db.recordNote("w", 1, "100", "b")
        db.recordNote("w", 2, "10", "c")
        db.recordNote("w", 3, "20", "d")
        db.recordNote("x", 0, "50", "other")
        db.setNotePosition("w", 0, 4, 1)
        db.setNotePosition("w", 1, 5, null)
        db.setNotePosition("w", 3, 6, 1)
        db.markSpent("w", 3)
        // Notes are ordered by numeric value, largest first: 100, 20, 10, 9. Sorted as text, "9"
        // would come first. The spent note d is still listed by default.
        assertEquals(listOf("b", "d", "c", "a"), db.notes("w").map { it.commitment })
        // onlySpendable drops the spent note d and also c, which has no position. Adding
        // unlocatedOnly beside it changes nothing, as the fourth assert shows.
        assertEquals(listOf("b", "a"), db.notes("w", onlySpendable = true).map { it.commitment })
        assertEquals(listOf("c"), db.notes("w", unlocatedOnly = true).map { it.commitment })
        assertEquals(listOf("b", "a"), db.notes("w", onlySpendable = true, unlocatedOnly = true).map { it.commitment })
        val b = db.notes("w").first()
        assertEquals(Note(1, "100", "b", 5, null, false), b)
    }

    /** created_at orders the ledger: move both the sandbox's clock and the real one on. */
    private fun tick() { SystemClock.sleep(5); Thread.sleep(5) }

    @Test fun activityIsSealedNewestFirstAndMetaIsPerWallet() {
        val first = db.logActivity(entry("w", "dinner", ActivityState.SIGNED))
        tick()
        db.logActivity(entry("w", "", ActivityState.SUBMITTED))
        tick()
        db.logActivity(entry("w", null, ActivityState.CONFIRMED))
        assertTrue(SecureStore.isSealed(rows("SELECT memo FROM activity WHERE id=?", first.toString()).single()))
        // Entries come back newest first, and an empty memo reads back as null just like a missing
        // one.
        assertEquals(listOf(null, null, "dinner"), db.activity("w").map { it.memo })
        assertEquals(listOf(ActivityState.CONFIRMED), db.activity("w", limit = 1).map { it.state })
        // The second update leaves txid out, yet t1 stays. The row e is the oldest one, which is
        // the one updated.
        db.updateActivity(first, ActivityState.SUBMITTED, txid = "t1")
        db.updateActivity(first, ActivityState.CONFIRMED, detail = "ok")
        val e = db.activity("w").last()
        assertEquals(listOf(ActivityState.CONFIRMED, "ok", "t1"), listOf(e.state, e.detail, e.txid))
        // Only the SUBMITTED entry counts as unsettled, since the first entry has moved on to
        // CONFIRMED.
        assertEquals(listOf(ActivityState.SUBMITTED), db.unsettled("w").map { it.state })
        db.setMeta("w", "k", "1")
        db.setMeta("w", "k", "2")
        assertEquals("2", db.meta("w", "k"))
        assertNull(db.meta("x", "k"))
    }
}
