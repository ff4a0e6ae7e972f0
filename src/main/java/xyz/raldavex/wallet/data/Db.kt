/*
 * Keeps the wallet's SQLite state in one database: contacts, an activity log, shielded notes, a
 * coins ledger, shielded public keys and a per-wallet key/value table. Every table except contacts
 * is keyed by a wallet string, and archiveChain re-keys a wallet's notes, activity, coins and most
 * meta to wallet@network. Memos, coin uris and receive commitments are sealed through SecureStore
 * on the way in and opened on the way out. Opened note fields are memoized in the process-wide
 * openCache, which archiveChain and clearOpenCache empty. The note index counter lives in meta and
 * is advanced inside a write transaction by nextNoteIndex and reserveNoteIndices.
 */
package xyz.raldavex.wallet.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * Entry limit for openCache; at or above it, newly opened values are still returned but no longer
 * stored, while existing entries keep being served.
 */
private const val OPEN_CACHE_MAX = 200_000
/**
 * Maps sealed at-rest text to its opened form and is shared by every Db in the process;
 * archiveChain and clearOpenCache empty it.
 */
internal val openCache = ConcurrentHashMap<String, String>()

/**
 * Coins ledger schema, run both by onCreate and by the version 6 upgrade step; IF NOT EXISTS keeps
 * a second run from failing.
 */
internal val COINS_DDL = """
    CREATE TABLE IF NOT EXISTS coins (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      wallet TEXT NOT NULL,
      direction TEXT NOT NULL,     -- out | in
      uri TEXT NOT NULL,           -- sealed sigil:coin?… (the bearer key)
      amount TEXT,                 -- glyphs, advisory
      counterparty TEXT,
      status TEXT NOT NULL,        -- out: minted|given   in: held|claimed|spent_elsewhere
      txid TEXT,
      created_at INTEGER NOT NULL,
      updated_at INTEGER NOT NULL
    )""".trimIndent()

/**
 * One row per wallet, replaced whole by rememberShieldedKeys; archiveChain deletes every row.
 */
internal val SHIELDED_KEYS_DDL = """
    CREATE TABLE IF NOT EXISTS shielded_keys (
      wallet TEXT PRIMARY KEY,
      pk_shield TEXT NOT NULL,
      pk_encrypt TEXT NOT NULL,
      learned_at INTEGER NOT NULL
    )""".trimIndent()

/**
 * Wallet persistence: contacts, activity, notes, coins, shielded keys and
 * per-wallet key/value [meta]. Memos, receive commitments and coin uris are
 * sealed at rest through [SecureStore].
 */
class Db(private val ctx: Context) : SQLiteOpenHelper(ctx, "sigil.db", null, VERSION) {
    // Write-ahead logging lets readers run while a write is in progress.
    init { setWriteAheadLoggingEnabled(true) }

    // Runs only for a new database file and builds the current schema directly, nullifier and ref
    // included, so none of the onUpgrade steps apply to it.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE contacts (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              label TEXT NOT NULL,
              address TEXT NOT NULL UNIQUE,
              note TEXT,
              created_at INTEGER NOT NULL
            )""")
        db.execSQL(
            """CREATE TABLE activity (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              wallet TEXT NOT NULL,
              kind TEXT NOT NULL,          -- shield | private_send | unshield | receive | register
              direction TEXT NOT NULL,     -- out | in | self
              amount TEXT NOT NULL,        -- atomic units, decimal string (u128 safe)
              counterparty TEXT,
              memo TEXT,
              state TEXT NOT NULL,         -- signed | submitted | confirmed | failed
              detail TEXT,
              txid TEXT,
              nullifier TEXT,
              ref TEXT,                    -- shield: the note commitment this deposit mints
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )""")
        // Serves activity(), which filters by wallet and orders by created_at descending.
        db.execSQL("CREATE INDEX activity_wallet_time ON activity(wallet, created_at DESC)")
        db.execSQL(
            """CREATE TABLE notes (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              wallet TEXT NOT NULL,
              note_index INTEGER NOT NULL, -- derivation index; with value it regenerates the blinding
              value TEXT NOT NULL,         -- atomic units
              commitment TEXT NOT NULL,
              position INTEGER,            -- leaf position once located in the pool
              epoch INTEGER,
              spent INTEGER NOT NULL DEFAULT 0,
              created_at INTEGER NOT NULL,
              UNIQUE(wallet, note_index)
            )""")
        // Matches the spendable filter in notesOnce: wallet, then spent, then position.
        db.execSQL("CREATE INDEX notes_spendable ON notes(wallet, spent, position)")
        db.execSQL(
            """CREATE TABLE meta (
              wallet TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY(wallet,key)
            )""")
        // The shared DDL keeps a fresh coins and shielded_keys table identical to the ones
        // onUpgrade creates.
        db.execSQL(COINS_DDL)
        db.execSQL(SHIELDED_KEYS_DDL)
    }

    // Each step is gated only on oldVersion, so every step newer than the file runs; an upgrade
    // from 3 adds ref, seals the clear values and creates coins. The two CREATE steps use IF NOT
    // EXISTS and touch different tables, so their order here has no effect.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // v6: coins ledger.
        if (oldVersion < 6) db.execSQL(COINS_DDL)
        // v2: shielded key map.
        if (oldVersion < 2) db.execSQL(SHIELDED_KEYS_DDL)
        // ADD COLUMN fails if the column already exists, so this must stay behind its version
        // check.
        if (oldVersion < 3) db.execSQL("ALTER TABLE activity ADD COLUMN nullifier TEXT")
        if (oldVersion < 4) db.execSQL("ALTER TABLE activity ADD COLUMN ref TEXT")
        // v5: seal the receive commitments and memos earlier builds stored in clear.
        // A row that fails to seal is left as it is.
        if (oldVersion < 5) {
            // Only commitments starting with recv: are picked; rows starting with recv7: or
            // anything else are left alone.
            db.rawQuery("SELECT id, commitment FROM notes WHERE commitment LIKE 'recv:%'", null).use { c ->
                val rows = mutableListOf<Pair<Long, String>>()
                // All rows are read into memory before any UPDATE, so the open cursor is not read
                // while the same table changes.
                while (c.moveToNext()) rows.add(c.getLong(0) to c.getString(1))
                // runCatching is per row: a seal failure leaves that row in clear and the loop
                // goes on to the next one.
                for ((id, plain) in rows) runCatching {
                    db.execSQL("UPDATE notes SET commitment=? WHERE id=?",
                        arrayOf<Any>(SecureStore.sealString(ctx, plain), id))
                }
            }
            // Null and empty memos are skipped, as logActivity never seals those either.
            db.rawQuery("SELECT id, memo FROM activity WHERE memo IS NOT NULL AND memo <> ''", null).use { c ->
                val rows = mutableListOf<Pair<Long, String>>()
                while (c.moveToNext()) rows.add(c.getLong(0) to c.getString(1))
                for ((id, plain) in rows) runCatching {
                    db.execSQL("UPDATE activity SET memo=? WHERE id=?",
                        arrayOf<Any>(SecureStore.sealString(ctx, plain), id))
                }
            }
        }
    }

    /** Store the shielded public keys for [wallet], replacing any earlier pair. */
    fun rememberShieldedKeys(wallet: String, pkShield: String, pkEncrypt: String) {
        // wallet is the primary key, so CONFLICT_REPLACE swaps the whole row and refreshes
        // learned_at.
        writableDatabase.insertWithOnConflict("shielded_keys", null, ContentValues().apply {
            put("wallet", wallet); put("pk_shield", pkShield); put("pk_encrypt", pkEncrypt)
            put("learned_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Returns (pk_shield, pk_encrypt), or null when no row exists, as after archiveChain.
    fun shieldedKeys(wallet: String): Pair<String, String>? = readableDatabase.rawQuery(
        "SELECT pk_shield, pk_encrypt FROM shielded_keys WHERE wallet=?", arrayOf(wallet)).use { c ->
        if (c.moveToNext()) c.getString(0) to c.getString(1) else null
    }

    // ── coins ledger ─────────────────────────────────────────────────────────
    fun purseAdd(c: PurseCoin): Long = writableDatabase.insert("coins", null, ContentValues().apply {
        // Only the uri is sealed; amount, counterparty and txid are stored as given.
        put("wallet", c.wallet); put("direction", c.direction); put("uri", SecureStore.sealString(ctx, c.uri))
        put("amount", c.amount); put("counterparty", c.counterparty)
        put("status", c.status); put("txid", c.txid)
        // The two timestamps come from separate clock reads and may differ by a millisecond.
        put("created_at", System.currentTimeMillis()); put("updated_at", System.currentTimeMillis())
    })

    // Always sets status and updated_at; a null txid or counterparty keeps the stored value rather
    // than clearing it.
    fun purseSetStatus(id: Long, status: String, txid: String? = null, counterparty: String? = null) {
        val cv = ContentValues().apply { put("status", status); put("updated_at", System.currentTimeMillis()) }
        if (txid != null) cv.put("txid", txid)
        if (counterparty != null) cv.put("counterparty", counterparty)
        writableDatabase.update("coins", cv, "id=?", arrayOf(id.toString()))
    }

    /** Coins for [wallet], newest first; rows whose uri cannot be opened are skipped. */
    fun purse(wallet: String): List<PurseCoin> = readableDatabase.rawQuery(
        "SELECT id, wallet, direction, uri, amount, counterparty, status, txid, created_at FROM coins WHERE wallet=? ORDER BY created_at DESC",
        arrayOf(wallet)).use { c -> buildList {
            // When openString returns null, the continue skips the row before add runs, so an
            // unopenable coin is left out instead of failing the whole list.
            while (c.moveToNext()) add(
                PurseCoin(c.getLong(0), c.getString(1), c.getString(2),
                    SecureStore.openString(ctx, c.getString(3)) ?: continue,
                    c.getString(4), c.getString(5),
                    c.getString(6), c.getString(7), c.getLong(8))) } }

    // ── contacts ─────────────────────────────────────────────────────────────
    fun contacts(): List<Contact> = readableDatabase.rawQuery(
        "SELECT id,label,address,note FROM contacts ORDER BY label COLLATE NOCASE", null
    ).use { c -> buildList { while (c.moveToNext())
        // Rows arrive ordered by label ignoring case, as the query's COLLATE NOCASE sets.
        add(Contact(c.getLong(0), c.getString(1), c.getString(2), c.getString(3))) } }

    // address is UNIQUE, so saving an existing address deletes its old row and inserts a new one:
    // the id changes, created_at resets and a null note clears the old note.
    fun upsertContact(label: String, address: String, note: String? = null) {
        writableDatabase.insertWithOnConflict("contacts", null, ContentValues().apply {
            put("label", label); put("address", address); put("note", note)
            put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Deletes by id; an unknown id changes nothing.
    fun deleteContact(id: Long) { writableDatabase.delete("contacts", "id=?", arrayOf(id.toString())) }

    // Exact, case-sensitive match on the stored address; returns the first label or null.
    fun labelFor(address: String): String? = readableDatabase.rawQuery(
        "SELECT label FROM contacts WHERE address=?", arrayOf(address)
    ).use { c -> if (c.moveToNext()) c.getString(0) else null }

    // ── activity ─────────────────────────────────────────────────────────────
    fun logActivity(e: ActivityEntry): Long {
        // One clock read gives created_at and updated_at the same value.
        val now = System.currentTimeMillis()
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return writableDatabase.insert("activity", null, ContentValues().apply {
            put("wallet", e.wallet); put("kind", e.kind); put("direction", e.direction)
            put("amount", e.amount); put("counterparty", e.counterparty)
            // An empty memo is stored as null and unsealed; any other memo is sealed before it is
            // written.
            put("memo", e.memo?.takeIf { it.isNotEmpty() }?.let { SecureStore.sealString(ctx, it) })
            // States are stored by lower-cased enum name, e.g. SUBMITTED becomes submitted, the
            // form activity() hands back to ActivityState.parse.
            put("state", e.state.name.lowercase()); put("detail", e.detail)
            put("txid", e.txid); put("nullifier", e.nullifier); put("ref", e.ref); put("created_at", now); put("updated_at", now)
        })
    }

    // A null detail, txid or nullifier leaves the stored column as it is; only state and
    // updated_at always change.
    fun updateActivity(id: Long, state: ActivityState, detail: String? = null, txid: String? = null, nullifier: String? = null) {
        writableDatabase.update("activity", ContentValues().apply {
            put("state", state.name.lowercase()); put("updated_at", System.currentTimeMillis())
            detail?.let { put("detail", it) }; txid?.let { put("txid", it) }; nullifier?.let { put("nullifier", it) }
        }, "id=?", arrayOf(id.toString()))
    }

    // Bind a shield's deposit record to the commitment it mints.
    fun setActivityRef(id: Long, ref: String) {
        // Writes only ref and leaves updated_at untouched.
        writableDatabase.update("activity", ContentValues().apply { put("ref", ref) },
            "id=?", arrayOf(id.toString()))
    }

    // The SELECT puts created_at before nullifier and ref, unlike the table, and the ActivityEntry
    // arguments follow the SELECT order; limit is bound as a string parameter.
    fun activity(wallet: String, limit: Int = 200): List<ActivityEntry> = readableDatabase.rawQuery(
        """SELECT id,wallet,kind,direction,amount,counterparty,memo,state,detail,txid,created_at,nullifier,ref
               FROM activity WHERE wallet=? ORDER BY created_at DESC LIMIT ?""",
        arrayOf(wallet, limit.toString())
    ).use { c -> buildList { while (c.moveToNext()) add(ActivityEntry(
        c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
        c.getString(5), SecureStore.openString(ctx, c.getString(6)), ActivityState.parse(c.getString(7)), c.getString(8),
        c.getString(9), c.getLong(10), c.getString(11), c.getString(12)
    )) } }

    /** Recent rows still signed or submitted, i.e. not yet settled. */
    fun unsettled(wallet: String): List<ActivityEntry> =
        activity(wallet).filter { it.state == ActivityState.SIGNED || it.state == ActivityState.SUBMITTED }

    // ── notes ────────────────────────────────────────────────────────────────
    /** The next unused note index, without reserving it. */
    fun nextNoteIndexPeek(wallet: String): Long =
        meta(wallet, META_NOTE_INDEX)?.toLongOrNull() ?: 0

    /** Atomically reserve and return the next note index, advancing the counter
     *  past it. Reserved indices are never handed out again. */
    fun nextNoteIndex(wallet: String): Long {
        // beginTransaction takes an exclusive lock, so the read and the write below happen as one
        // step and two callers cannot get the same value.
        val w = writableDatabase
        w.beginTransaction()
        try {
            // A missing row or an unparsable value starts the counter at 0; e.g. a stored 4
            // returns 4 and leaves 5 behind.
            val cur = w.rawQuery("SELECT value FROM meta WHERE wallet=? AND key=?",
                arrayOf(wallet, META_NOTE_INDEX)).use { c -> if (c.moveToNext()) c.getString(0).toLongOrNull() ?: 0 else 0 }
            val cv = ContentValues().apply { put("wallet", wallet); put("key", META_NOTE_INDEX); put("value", (cur + 1).toString()) }
            w.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            // Marks the write for commit; the finally block ends the transaction, rolling back if
            // an exception came before this line.
            w.setTransactionSuccessful()
            return cur
        } finally { w.endTransaction() }
    }

    /** Atomically reserve [count] consecutive indices, returning the first; the
     *  counter advances past them. */
    fun reserveNoteIndices(wallet: String, count: Int): Long {
        // A count of zero or less throws IllegalArgumentException before any transaction opens.
        require(count > 0)
        val w = writableDatabase
        w.beginTransaction()
        try {
            val start = w.rawQuery("SELECT value FROM meta WHERE wallet=? AND key=?",
                arrayOf(wallet, META_NOTE_INDEX)).use { c -> if (c.moveToNext()) c.getString(0).toLongOrNull() ?: 0 else 0 }
            // E.g. a stored 4 with count 3 returns 4, reserves 4, 5 and 6, and stores 7.
            val cv = ContentValues().apply { put("wallet", wallet); put("key", META_NOTE_INDEX); put("value", (start + count).toString()) }
            w.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            w.setTransactionSuccessful()
            return start
        } finally { w.endTransaction() }
    }

    /** Archive the per-chain rows of [wallet] when the selected chain changes.
     *
     *  Notes, activity and coins are re-keyed to `wallet@oldNet`, as is meta
     *  except `auto_private` and the note index counter, which stay in place.
     *  All shielded keys are dropped and the open-field memo is cleared. */
    fun archiveChain(wallet: String, oldNet: String) {
        // E.g. wallet w1 and oldNet sigil-g2 give w1@sigil-g2.
        val tag = "$wallet@$oldNet"
        // These two meta keys stay on the live wallet, so the note index counter keeps counting
        // across chains instead of restarting at 0.
        val keep = arrayOf("auto_private", META_NOTE_INDEX)
        val w = writableDatabase
        w.beginTransaction()
        try {
            // All three tables are re-keyed inside one transaction, so a failure leaves none of
            // them moved. Only notes, with UNIQUE(wallet, note_index), can actually hit a conflict
            // here.
            for (table in listOf("notes", "activity", "coins")) {
                // OR REPLACE: a row already archived under the same tag is superseded.
                w.execSQL("UPDATE OR REPLACE $table SET wallet = ? WHERE wallet = ?", arrayOf(tag, wallet))
            }
            // The arguments are tag, wallet and the two keep keys, in the order of the four
            // placeholders; the (wallet, key) primary key is what OR REPLACE resolves.
            w.execSQL("UPDATE OR REPLACE meta SET wallet = ? WHERE wallet = ? AND key NOT IN (?, ?)",
                arrayOf(tag, wallet) + keep)
            // Deletes the keys of every wallet, not only this one.
            w.execSQL("DELETE FROM shielded_keys")
            w.setTransactionSuccessful()
        } finally { w.endTransaction() }
        // Also empties the process-wide memo used by openField, after the transaction has ended.
        openCache.clear()
    }

    // CONFLICT_REPLACE on UNIQUE(wallet, note_index): recording an index again replaces the row,
    // so spent resets to 0 and position and epoch go back to NULL.
    fun recordNote(wallet: String, index: Long, value: String, commitment: String) {
        writableDatabase.insertWithOnConflict("notes", null, ContentValues().apply {
            put("wallet", wallet); put("note_index", index); put("value", value)
            // Receive sentinels are sealed at rest; `recv7:` keeps its prefix in clear.
            put("commitment", when {
                // E.g. recv:abc is sealed whole, while recv7:abc is stored as recv7: followed by
                // the sealed abc, which openField matches by its clear prefix.
                commitment.startsWith("recv:") -> SecureStore.sealString(ctx, commitment)
                commitment.startsWith("recv7:") -> "recv7:" + SecureStore.sealString(ctx, commitment.removePrefix("recv7:"))
                else -> commitment
            })
            put("spent", 0); put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Clear tree positions at or beyond [total]. */
    fun clearPositionsFrom(wallet: String, total: Long) {
        // E.g. total 10 clears positions 10 and above and keeps 0 to 9; epoch is left as it is,
        // unlike in clearNotePosition.
        writableDatabase.execSQL(
            "UPDATE notes SET position=NULL WHERE wallet=? AND position IS NOT NULL AND position>=?",
            arrayOf<Any>(wallet, total))
    }

    /** Mark unspent zero-value notes as spent. Returns the number of rows changed. */
    fun retireZeroValueNotes(wallet: String): Int = writableDatabase.compileStatement(
        "UPDATE notes SET spent=1 WHERE wallet=? AND spent=0 AND (value='0' OR value='')"
    ).use {
        // Matches only the literal text 0 or an empty string; a value such as 00 is not retired.
        it.bindString(1, wallet)
        // Returns the count of rows SQLite changed, 0 when none matched.
        it.executeUpdateDelete()
    }

    /** Clear positions at or beyond [from] for notes in [epoch]; with
     *  [includeUnlabelled], notes without an epoch are cleared too. */
    fun clearPositionsFromEpoch(
        wallet: String,
        from: Long,
        epoch: Int,
        includeUnlabelled: Boolean,
    ) {
        // Either form keeps three placeholders, so the same wallet, from, epoch argument order
        // binds both.
        val epochSql = if (includeUnlabelled)
            "(epoch=? OR epoch IS NULL)" else "epoch=?"
        writableDatabase.execSQL(
            "UPDATE notes SET position=NULL WHERE wallet=? AND position IS NOT NULL AND position>=? AND " + epochSql,
            arrayOf<Any>(wallet, from, epoch),
        )
    }

    fun setNotePosition(wallet: String, index: Long, position: Long, epoch: Int?) {
        // A null epoch is written as NULL; an unknown wallet and index pair updates nothing.
        writableDatabase.update("notes", ContentValues().apply {
            put("position", position); put("epoch", epoch)
        }, "wallet=? AND note_index=?", arrayOf(wallet, index.toString()))
    }

    fun clearNotePosition(wallet: String, index: Long) {
        writableDatabase.update("notes", ContentValues().apply {
            // Clears both position and epoch, so the note becomes un-located and shows up in
            // unlocatedOnly reads.
            putNull("position"); putNull("epoch")
        }, "wallet=? AND note_index=?", arrayOf(wallet, index.toString()))
    }

    /** Drop an un-located note by its stored commitment. Scoped to
     *  `position IS NULL` so a located note is never touched. */
    fun deleteNote(wallet: String, commitment: String) {
        // The commitment is compared with the stored text, so a sealed commitment matches only in
        // the form notes(decrypt = false) returns.
        writableDatabase.delete("notes", "wallet=? AND commitment=? AND position IS NULL", arrayOf(wallet, commitment))
    }

    fun markSpent(wallet: String, index: Long) {
        // No-op when no note has this index; position is not touched.
        writableDatabase.update("notes", ContentValues().apply { put("spent", 1) },
            "wallet=? AND note_index=?", arrayOf(wallet, index.toString()))
    }

    /** Mark a note as unspent again. */
    fun markUnspent(wallet: String, index: Long) {
        // Only the spent flag changes; position and epoch stay as they are.
        writableDatabase.update("notes", ContentValues().apply { put("spent", 0) },
            "wallet=? AND note_index=?", arrayOf(wallet, index.toString()))
    }

    // A cache hit returns at once; on a miss the value is opened, and when opening yields null the
    // sealed text itself is used and cached.
    private fun openNoteField(sealed: String): String {
        openCache[sealed]?.let { return it }
        val v = SecureStore.openString(ctx, sealed) ?: sealed
        // Below OPEN_CACHE_MAX the result is cached; at the cap it is still returned but not
        // stored.
        if (openCache.size < OPEN_CACHE_MAX) openCache[sealed] = v
        return v
    }

    /** Open a single at-rest note field through the same per-process memo as
     *  [notes]. A value that isn't sealed passes through unchanged. */
    fun openField(field: String): String = when {
        // Values sealed whole, such as recv: commitments from recordNote, go straight to the memo.
        SecureStore.isSealed(field) -> openNoteField(field)
        // `recv7:` keeps its prefix in clear; only the body is sealed.
        field.startsWith("recv7:") && SecureStore.isSealed(field.removePrefix("recv7:")) ->
            "recv7:" + openNoteField(field.removePrefix("recv7:"))
        else -> field
    }

    /** Drop the per-process note-opening memo. */
    fun clearOpenCache() { openCache.clear() }

    /** Notes for [wallet], largest value first. [onlySpendable] keeps unspent
     *  located notes; otherwise [unlocatedOnly] keeps notes without a position.
     *  [decrypt]=false returns the commitment as stored instead of opening it.
     *  [includeSpent]=false drops spent notes. */
    fun notes(
        wallet: String,
        onlySpendable: Boolean = false,
        decrypt: Boolean = true,
        unlocatedOnly: Boolean = false,
        includeSpent: Boolean = true,
    ): List<Note> {
        // Read in one transaction and retry the whole query a few times when the
        // cursor window fails with an IllegalStateException.
        var last: IllegalStateException? = null
        // Up to three attempts; each opens a non-exclusive transaction, so one attempt reads a
        // single consistent view.
        repeat(3) {
            try {
                val db = readableDatabase
                db.beginTransactionNonExclusive()
                try {
                    // Returning here leaves notes() directly; the finally block still ends the
                    // transaction.
                    val out = notesOnce(wallet, onlySpendable, decrypt, unlocatedOnly, includeSpent)
                    db.setTransactionSuccessful()
                    return out
                } finally { db.endTransaction() }
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is retried; any other exception propagates at once.
                last = e
                // Blocks the calling thread for 50 ms between attempts.
                Thread.sleep(50L) // brief pause before re-reading
            }
        }
        // Reached only after three failures; rethrows the last one.
        throw last ?: IllegalStateException("notes: read failed")
    }

    private fun notesOnce(
        wallet: String,
        onlySpendable: Boolean,
        decrypt: Boolean,
        unlocatedOnly: Boolean,
        includeSpent: Boolean,
    ): List<Note> {
        // onlySpendable wins over unlocatedOnly when both are true; includeSpent=false then
        // appends spent=0 to whichever filter was chosen.
        val where = when {
            onlySpendable -> "wallet=? AND spent=0 AND position IS NOT NULL"
            unlocatedOnly -> "wallet=? AND position IS NULL"
            else -> "wallet=?"
        } + if (includeSpent) "" else " AND spent=0"
        // Sorting casts the decimal text to INTEGER, so 1000 comes before 900, which plain text
        // ordering would reverse.
        return readableDatabase.rawQuery(
            "SELECT note_index,value,commitment,position,epoch,spent FROM notes WHERE $where ORDER BY CAST(value AS INTEGER) DESC",
            arrayOf(wallet)
        ).use { c -> buildList {
            // With decrypt, each commitment goes through openField and its memo; a NULL position
            // or epoch becomes null, and spent is true only for 1.
            while (c.moveToNext()) add(Note(
                c.getLong(0), c.getString(1),
                if (decrypt) openField(c.getString(2)) else c.getString(2),
                if (c.isNull(3)) null else c.getLong(3),
                if (c.isNull(4)) null else c.getInt(4),
                c.getInt(5)==1
            ))
        } }
    }

    // ── kv ───────────────────────────────────────────────────────────────────
    fun meta(wallet: String, key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM meta WHERE wallet=? AND key=?", arrayOf(wallet, key)
    ).use { c -> if (c.moveToNext()) c.getString(0) else null }

    // (wallet, key) is the primary key, so this overwrites any earlier value.
    fun setMeta(wallet: String, key: String, value: String) {
        writableDatabase.insertWithOnConflict("meta", null, ContentValues().apply {
            put("wallet", wallet); put("key", key); put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        /**
         * meta key holding the next unused note index as a decimal string.
         */
        const val META_NOTE_INDEX = "note_index_next"
        /**
         * Schema version; onUpgrade has steps up to 6, so raising this needs a matching step
         * there.
         */
        const val VERSION = 6
    }
}
