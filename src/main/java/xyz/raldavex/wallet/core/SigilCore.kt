/*
 * Wraps a native library behind a singleton that loads it once, checks its API version string, and
 * then forwards each call to a private external function. Secrets stay native: callers get Long
 * handles from unlock, pass them back to the key, note, nullifier, signing and send-building
 * calls, and release them with lock or lockAll. Inputs and results cross the boundary as strings,
 * mostly JSON, which this side parses into the data classes or reshapes into a request body. Every
 * other public call first runs ensureLoaded, but lock, lockAll, mineStop, mineSetDuty and
 * mineStats do nothing, or return zeroed stats, before the library is loaded. The note-based send
 * builders also record the change blinding in lastChangeBlinding, so it must be read right after
 * the build that produced it.
 */
package xyz.raldavex.wallet.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Kotlin edge of sigil-mobile-core. Keys, notes and proofs are handled in
 * the native library; this side passes opaque `Long` handles and JSON.
 */
object SigilCore {
    /**
     * The exact string nativeApiVersion must return; any other value makes ensureLoaded throw
     * CoreMismatch.
     */
    const val EXPECTED_API = "sigil-mobile-core/1"

    /** Both public shield keys. */
    data class ShieldKeys(val pkShield: String, val pkEncrypt: String)

    /**
     * Parsed from the address and scheme fields of the JSON that nativeAddressFor returns.
     */
    data class Derived(val address: String, val scheme: String)

    /**
     * A wallet note. `value` is a decimal string.
     */
    data class WalletNote(
        val index: Long?,
        val value: String,
        val blindingHex: String,
        val position: Long?,
        val fresh: Boolean,
        /** The note's memo, or null when it has none. */
        val memo: String? = null,
    ) {
        /** A note is spendable once it has a chain position; received notes carry no index. */
        val spendable: Boolean get() = position != null
        /**
         * A null index marks a note as received. Index and position are checked separately, so a
         * received note is still spendable once it has a position.
         */
        val received: Boolean get() = index == null
    }

    /** A built private send. */
    data class PrivateSend(
        /** The request body built from the native result. */
        val body: JSONObject,
        /** null when the native result has no change index. */
        val changeIndex: Long?,
        val changeValue: String,
        /** out0 value + blinding, when the native result reports them. */
        val out0Value: String = "0",
        val out0BlindingHex: String = "",
    )

    /**
     * Thrown by ensureLoaded on a version mismatch; loaded stays false, so the next call runs the
     * handshake again.
     */
    class CoreMismatch(message: String) : IllegalStateException(message)

    /**
     * Volatile so that the unsynchronized checks in lock, lockAll and the miner calls see the true
     * that ensureLoaded writes under its lock.
     */
    @Volatile private var loaded = false

    /**
     * Synchronized so that two first callers cannot both load and check; once loaded is set, later
     * calls return at the early check.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and loaded stays
        // false.
        System.loadLibrary("sigilcore")
        // The ABI handshake: refuse a native core built for another API version.
        val version = nativeApiVersion()
        if (version != EXPECTED_API) {
            throw CoreMismatch("native core is $version, this build expects $EXPECTED_API")
        }
        // Set only after the version check passes, so after a mismatch every later call retries
        // the whole handshake.
        loaded = true
    }

    /** Derives the address and scheme for a phrase. */
    fun addressFor(phrase: String): Derived {
        ensureLoaded()
        // getString throws JSONException when either field is missing, so a malformed native
        // result surfaces as an exception rather than as an empty address.
        val json = JSONObject(nativeAddressFor(phrase))
        return Derived(json.getString("address"), json.getString("scheme"))
    }

    /** Unlocks a phrase and returns its native handle. */
    fun unlock(phrase: String): Long {
        ensureLoaded()
        // The returned handle names key material held natively; hand it to lock when it is no
        // longer needed.
        return nativeUnlock(phrase)
    }

    /** Zeroizing variant — the buffer is wiped after the call. */
    fun unlock(phrase: ByteArray): Long {
        ensureLoaded()
        // The finally block zeroes the caller's array even when the native call throws, so the
        // caller must not reuse phrase after this returns.
        return try { nativeUnlockBytes(phrase) } finally { phrase.fill(0) }
    }

    fun pinStretch(pin: ByteArray, salt: ByteArray): ByteArray {
        ensureLoaded()
        // Only pin is wiped. The salt is left as given, and nothing here clears the stretched
        // bytes that are returned.
        return try { nativePinStretch(pin, salt) } finally { pin.fill(0) }
    }

    fun bleEphemeral(): ByteArray {
        ensureLoaded()
        // Nothing here clears the returned array, so wiping it is up to the caller.
        return nativeBleEphemeral()
    }

    fun bleLinkMaterial(role: Int, mySk: ByteArray, peerEpk: ByteArray): ByteArray {
        ensureLoaded()
        // Only mySk is zeroed, and it is zeroed in finally so the secret is cleared even on
        // failure; peerEpk is left untouched.
        return try { nativeBleLinkMaterial(role, mySk, peerEpk) } finally { mySk.fill(0) }
    }

    /** The scheme of the key held under [handle]. */
    fun scheme(handle: Long): String? {
        ensureLoaded()
        // nativeScheme is declared as returning String?, so a null result passes straight through
        // to the caller.
        return nativeScheme(handle)
    }

    /**
     * Rediscovers this wallet's own notes in the given leaves, as
     * (index, value, position) triples.
     */
    fun rediscoverSelfNotes(
        handle: Long,
        leavesJson: String,
        maxIndex: Long,
        gap: Long,
    ): List<Triple<Long, String, Long>> {
        ensureLoaded()
        // The native result is a JSON array of objects with index, value and position keys; an
        // empty array gives an empty list.
        val rows = JSONArray(nativeRediscoverSelfNotes(handle, leavesJson, maxIndex, gap))
        return (0 until rows.length()).map {
            val hit = rows.getJSONObject(it)
            // value is read with get().toString(), so it becomes a decimal string whether the JSON
            // holds a number or a string; for example, 1500 becomes "1500".
            Triple(hit.getLong("index"), hit.get("value").toString(), hit.getLong("position"))
        }
    }

    fun lock(handle: Long) {
        // A zero handle or an unloaded library means no key can be held, so the call returns
        // without touching native code and never triggers loadLibrary.
        if (!loaded || handle == 0L) return
        nativeLock(handle)
    }

    fun lockAll() {
        // Skips the native call when nothing has been loaded, so calling lockAll never loads the
        // library.
        if (!loaded) return
        nativeLockAll()
    }

    /** The address held under [handle]. */
    fun address(handle: Long): String {
        ensureLoaded()
        return nativeAddress(handle)
    }

    /**
     * Signs an RPC action with its fields natively and returns the signed request.
     */
    fun signRpc(handle: Long, action: String, fields: List<String>, nonce: Long): String {
        ensureLoaded()
        // The fields become a JSON array of strings in the order given; for example,
        // listOf("a","b") becomes ["a","b"].
        val fieldsJson = JSONArray().also { arr -> fields.forEach { arr.put(it) } }.toString()
        // The nonce is passed through unchanged; this code does not choose or check it.
        return nativeSignRpc(handle, action, fieldsJson, nonce)
    }

    /** Both public shield keys, derived natively. */
    fun shieldKeys(handle: Long): ShieldKeys {
        ensureLoaded()
        val json = JSONObject(nativeShieldKeys(handle))
        // Both pk_shield and pk_encrypt must be present, or getString throws.
        return ShieldKeys(json.getString("pk_shield"), json.getString("pk_encrypt"))
    }

    /**
     * A note's commitment. `value` is a decimal string.
     */
    fun noteCommitment(handle: Long, index: Long, value: String): String {
        ensureLoaded()
        // value goes through as the decimal string given; it is not parsed on this side.
        return nativeNoteCommitment(handle, index, value)
    }

    fun sealNoteToSelf(handle: Long, index: Long, value: String): String {
        ensureLoaded()
        return nativeSealNoteToSelf(handle, index, value)
    }

    /**
     * Identifies the spent note by its index rather than by value and blinding. Unlike the
     * note-based builders, it does not write lastChangeBlinding and leaves the out0 fields at
     * their defaults.
     */
    fun buildPrivateSend(
        handle: Long,
        noteIndex: Long,
        noteValue: String,
        notePosition: Long,
        leavesJson: String,
        capacity: Int,
        recipientPkShield: String,
        recipientPkEnc: String,
        amount: String,
        outIndexBase: Long,
    ): PrivateSend {
        ensureLoaded()
        val raw = nativeBuildPrivateSend(
            handle, noteIndex, noteValue, notePosition,
            leavesJson, capacity, recipientPkShield, recipientPkEnc, amount, outIndexBase,
        )
        val json = JSONObject(raw)
        // Only the fields the request needs are copied into a fresh object; anything else in the
        // native result, such as the change details, stays out of the body.
        val body = JSONObject().apply {
            put("anchor", json.getString("anchor"))
            put("nullifier", json.getString("nullifier"))
            put("cm_outs", json.getJSONArray("cm_outs"))
            put("fee", json.getString("fee"))
            put("proof", json.getString("proof"))
            put("note_ciphertexts", json.getJSONArray("note_ciphertexts"))
        }
        // isNull is true for both a JSON null and a missing key, so either one gives a null
        // changeIndex.
        val change = if (json.isNull("change_index")) null else json.getLong("change_index")
        // change_value must be present, or getString throws.
        return PrivateSend(body, change, json.getString("change_value"))
    }

    /** The note's blinding hex — a private input. */
    fun noteBlinding(handle: Long, index: Long): String {
        ensureLoaded()
        return nativeNoteBlinding(handle, index)
    }

    /** The pool root over the given leaves. */
    fun poolRoot(leavesJson: String, capacity: Int): String {
        ensureLoaded()
        // Takes no handle; the root depends only on the leaves and the capacity.
        return nativePoolRoot(leavesJson, capacity)
    }

    /**
     * The note nullifier at [position], lowercased.
     */
    fun noteNullifier(handle: Long, position: Long): String {
        ensureLoaded()
        // Lowercased so that nullifiers compare as equal strings whatever hex case the native side
        // uses.
        return nativeNoteNullifier(handle, position).lowercase()
    }

    /** The epoch-scoped nullifier of this wallet's note at [position], lowercased. */
    fun scopedNoteNullifier(handle: Long, position: Long, epoch: Int): String {
        ensureLoaded()
        // Lowercased for the same string comparison as noteNullifier.
        return nativeScopedNoteNullifier(handle, position, epoch).lowercase()
    }

    /** Scopes a raw nullifier hex to [epoch], lowercased. */
    fun scopeNullifier(rawHex: String, epoch: Int): String {
        ensureLoaded()
        // Works only on the hex given and needs no handle; the result is lowercased like the other
        // nullifiers.
        return nativeScopeNullifier(rawHex, epoch).lowercase()
    }

    /**
     * Builds a private send spending [note], which must already have a chain position.
     */
    fun buildPrivateSendFromNote(
        handle: Long,
        note: WalletNote,
        leavesJson: String,
        capacity: Int,
        recipientPkShield: String,
        recipientPkEnc: String,
        amount: String,
        outIndexBase: Long,
    ): PrivateSend {
        ensureLoaded()
        // error throws IllegalStateException before any native work when the note has no chain
        // position yet.
        val pos = note.position ?: error("note has not landed on chain yet")
        // Passes the note's value and blinding directly, so the native side needs no index for the
        // note; this is how received notes, which have no index, can be spent.
        val raw = nativeBuildPrivateSendNote(
            handle, note.value, note.blindingHex, pos,
            leavesJson, capacity, recipientPkShield, recipientPkEnc, amount, outIndexBase,
        )
        val json = JSONObject(raw)
        val body = JSONObject().apply {
            put("anchor", json.getString("anchor"))
            put("nullifier", json.getString("nullifier"))
            put("cm_outs", json.getJSONArray("cm_outs"))
            put("fee", json.getString("fee"))
            put("proof", json.getString("proof"))
            put("note_ciphertexts", json.getJSONArray("note_ciphertexts"))
        }
        val change = if (json.isNull("change_index")) null else json.getLong("change_index")
        // The blinding is stored after the PrivateSend is built, and the next note-based build
        // overwrites it, so read it before starting another build.
        return PrivateSend(body, change, json.getString("change_value")).also {
            // Keep the change note's blinding for the caller to file the note.
            lastChangeBlinding = json.optString("change_blinding_hex", "")
        }
    }

    /**
     * Spends two positioned notes in one build; the body carries extra_nullifiers on top of the
     * single-note fields, and memo and outIndexBase go to the native side.
     */
    fun buildPrivateSend2(
        handle: Long,
        a: WalletNote,
        b: WalletNote,
        leavesJson: String,
        capacity: Int,
        recipientPkShield: String,
        recipientPkEnc: String,
        amount: String,
        memo: String,
        outIndexBase: Long,
    ): PrivateSend {
        ensureLoaded()
        val posA = a.position ?: error("note A has not landed on chain yet")
        val posB = b.position ?: error("note B has not landed on chain yet")
        // Two inputs at the same position would name one note twice, so the pair is rejected
        // before the native call.
        if (posA == posB) error("both inputs name the same note")
        val raw = nativeBuildPrivateSend2(
            handle,
            a.value, a.blindingHex, posA,
            b.value, b.blindingHex, posB,
            leavesJson, capacity, recipientPkShield, recipientPkEnc, amount, memo, outIndexBase,
        )
        val json = JSONObject(raw)
        val body = JSONObject().apply {
            put("anchor", json.getString("anchor"))
            put("nullifier", json.getString("nullifier"))
            put("extra_nullifiers", json.getJSONArray("extra_nullifiers"))
            put("cm_outs", json.getJSONArray("cm_outs"))
            put("fee", json.getString("fee"))
            put("proof", json.getString("proof"))
            put("note_ciphertexts", json.getJSONArray("note_ciphertexts"))
        }
        val change = if (json.isNull("change_index")) null else json.getLong("change_index")
        // When out0_value or out0_blinding_hex is absent, it falls back to "0" or "", matching the
        // PrivateSend defaults.
        return PrivateSend(
            body,
            change,
            json.getString("change_value"),
            out0Value = json.optString("out0_value", "0"),
            out0BlindingHex = json.optString("out0_blinding_hex", ""),
        ).also {
            // Keep the change note's blinding for the caller to file the note.
            lastChangeBlinding = json.optString("change_blinding_hex", "")
        }
    }

    /**
     * The change note's blinding from the most recent note-based send build.
     * Empty when the build reported none or no such send has been built yet.
     */
    @Volatile var lastChangeBlinding: String = ""
        /**
         * The setter is private, so only the note-based builders in this object write the value.
         */
        private set

    /**
     * Verifies a signed manifest natively; the native result is discarded.
     */
    fun verifyManifest(manifestJson: String, sigHex: String) {
        ensureLoaded()
        // Nothing is returned; callers see a failed verification only if the native call throws.
        nativeVerifyManifest(manifestJson, sigHex)
    }

    /**
     * Scans the shielded pool natively and returns the notes it finds.
     *
     * `leavesJson`, when given, is passed straight through; otherwise `leaves` is
     * serialized instead.
     */
    fun scanPool(
        handle: Long,
        known: List<WalletNote>,
        ciphertexts: List<String>,
        leaves: List<String>,
        leavesJson: String? = null,
    ): List<WalletNote> {
        ensureLoaded()
        val knownJson = JSONArray().also { arr ->
            known.forEach { note ->
                arr.put(JSONObject().apply {
                    // index and position are written as JSON null rather than left out, so every
                    // known note carries every key.
                    if (note.index != null) put("index", note.index) else put("index", JSONObject.NULL)
                    // value is sent as a JSON number through toLong, which throws
                    // NumberFormatException for a non-integer string or one beyond the Long range;
                    // for example, "12.5" throws.
                    put("value", note.value.toLong())
                    put("blinding_hex", note.blindingHex)
                    if (note.position != null) put("position", note.position)
                    else put("position", JSONObject.NULL)
                })
            }
        }.toString()
        val ctJson = JSONArray().also { arr -> ciphertexts.forEach { arr.put(it) } }.toString()
        // When leavesJson is non-null, it is used verbatim and leaves is ignored; an empty leaves
        // list serializes to [].
        val leavesForCore = leavesJson ?: JSONArray().also { arr -> leaves.forEach { arr.put(it) } }.toString()
        val out = JSONArray(nativeScanPool(handle, knownJson, ctJson, leavesForCore))
        return (0 until out.length()).map {
            val o = out.getJSONObject(it)
            // Each note's value is read as a Long and turned back into a decimal string. memo
            // becomes null when it is JSON null, missing or empty, and fresh defaults to false.
            WalletNote(
                index = if (o.isNull("index")) null else o.getLong("index"),
                value = o.getLong("value").toString(),
                blindingHex = o.getString("blinding_hex"),
                position = if (o.isNull("position")) null else o.getLong("position"),
                fresh = o.optBoolean("fresh", false),
                memo = if (o.isNull("memo")) null else o.optString("memo").takeIf { s -> s.isNotEmpty() },
            )
        }
    }

    fun shieldedFee(): String {
        ensureLoaded()
        return nativeShieldedFee()
    }

    /** Starts the native miner for [wallet]. */
    fun mineStart(apiBase: String, wallet: String, threads: Int, duty: Int): String {
        ensureLoaded()
        // threads and duty are passed through unchecked; the returned string is whatever the
        // native start reports.
        return nativeMineStart(apiBase, wallet, threads, duty)
    }

    fun mineStop() {
        // Does nothing before load, so stopping never loads the library.
        if (!loaded) return
        nativeMineStop()
    }

    fun mineSetDuty(duty: Int) {
        // Does nothing before load, so a duty change made earlier is not kept for a later start.
        if (!loaded) return
        nativeMineSetDuty(duty)
    }

    /**
     * The fields mirror the JSON from nativeMineStats in camel case; for example, last_solve_ms
     * becomes lastSolveMs and elapsed_s becomes elapsedSec.
     */
    data class MineStats(
        val running: Boolean,
        val threads: Int,
        val duty: Int,
        val attempts: Long,
        val accepted: Long,
        val rejected: Long,
        val errors: Long,
        val lastHeight: Long,
        val lastSolveMs: Double,
        val lastError: String,
        val elapsedSec: Long,
        val sharesPerMin: Double,
        val hps: Double,
    )

    /** Live core-miner counters (zero-valued stats when the library is not loaded). */
    fun mineStats(): MineStats {
        /**
         * Before load, every counter is zero, running is false and lastError is empty; the library
         * is not loaded just to report stats.
         */
        if (!loaded) return MineStats(false, 0, 0, 0, 0, 0, 0, 0, 0.0, "", 0, 0.0, 0.0)
        /**
         * The opt getters give 0, false or "" for missing keys, so partial JSON still produces a
         * full MineStats.
         */
        val json = JSONObject(nativeMineStats())
        return MineStats(
            running = json.optBoolean("running"),
            threads = json.optInt("threads"),
            duty = json.optInt("duty"),
            attempts = json.optLong("attempts"),
            accepted = json.optLong("accepted"),
            rejected = json.optLong("rejected"),
            errors = json.optLong("errors"),
            lastHeight = json.optLong("last_height"),
            lastSolveMs = json.optDouble("last_solve_ms", 0.0),
            lastError = json.optString("last_error"),
            elapsedSec = json.optLong("elapsed_s"),
            sharesPerMin = json.optDouble("shares_per_min", 0.0),
            hps = json.optDouble("hps", 0.0),
        )
    }

    // ── V7 variants ──────────────────────────────────────────────────────────────

    fun generatePhrase(wordlistJson: String): String {
        ensureLoaded()
        // The caller supplies the wordlist as JSON; no wordlist is built or checked here.
        return nativeGeneratePhrase(wordlistJson)
    }

    fun shieldKeysV7(handle: Long): ShieldKeys {
        ensureLoaded()
        // Parsed the same way as in shieldKeys: both keys must be present, or getString throws.
        val json = JSONObject(nativeShieldKeysV7(handle))
        return ShieldKeys(json.getString("pk_shield"), json.getString("pk_encrypt"))
    }

    fun noteCommitmentV7(handle: Long, index: Long, value: String): String {
        ensureLoaded()
        // Like noteCommitment, value goes through as the decimal string given.
        return nativeNoteCommitmentV7(handle, index, value)
    }

    fun noteBlindingV7(handle: Long, index: Long): String {
        ensureLoaded()
        return nativeNoteBlindingV7(handle, index)
    }

    fun sealNoteToSelfV7(handle: Long, index: Long, value: String): String {
        ensureLoaded()
        // Like sealNoteToSelf, this passes the index and the decimal value string straight to the
        // native side.
        return nativeSealNoteToSelfV7(handle, index, value)
    }

    fun noteNullifierV7(handle: Long, position: Long): String {
        ensureLoaded()
        return nativeNoteNullifierV7(handle, position)
    }

    fun scopedNoteNullifierV7(handle: Long, position: Long, epoch: Int): String {
        ensureLoaded()
        return nativeScopedNoteNullifierV7(handle, position, epoch)
    }

    /**
     * Uses the same JSON shapes in and out as scanPool, including the toLong conversion of each
     * known note's value.
     */
    fun scanPoolV7(
        handle: Long,
        known: List<WalletNote>,
        ciphertexts: List<String>,
        leaves: List<String>,
        leavesJson: String? = null,
    ): List<WalletNote> {
        ensureLoaded()
        val knownJson = JSONArray().also { arr ->
            known.forEach { note ->
                arr.put(JSONObject().apply {
                    if (note.index != null) put("index", note.index) else put("index", JSONObject.NULL)
                    // As in scanPool, a value that is not an integer within the Long range throws
                    // here, before the native call.
                    put("value", note.value.toLong())
                    put("blinding_hex", note.blindingHex)
                    if (note.position != null) put("position", note.position)
                    else put("position", JSONObject.NULL)
                })
            }
        }.toString()
        val ctJson = JSONArray().also { arr -> ciphertexts.forEach { arr.put(it) } }.toString()
        // leavesJson takes precedence over leaves, exactly as in scanPool.
        val leavesForCore = leavesJson ?: JSONArray().also { arr -> leaves.forEach { arr.put(it) } }.toString()
        val out = JSONArray(nativeScanPoolV7(handle, knownJson, ctJson, leavesForCore))
        return (0 until out.length()).map {
            val o = out.getJSONObject(it)
            WalletNote(
                index = if (o.isNull("index")) null else o.getLong("index"),
                value = o.getLong("value").toString(),
                blindingHex = o.getString("blinding_hex"),
                position = if (o.isNull("position")) null else o.getLong("position"),
                fresh = o.optBoolean("fresh", false),
                memo = if (o.isNull("memo")) null else o.optString("memo").takeIf { s -> s.isNotEmpty() },
            )
        }
    }

    /**
     * Unlike buildPrivateSendFromNote, it takes a memo and no outIndexBase, and it requires
     * extra_nullifiers in the native result, or getJSONArray throws.
     */
    fun buildPrivateSendV7(
        handle: Long,
        note: WalletNote,
        leavesJson: String,
        capacity: Int,
        recipientPkShield: String,
        recipientPkEnc: String,
        amount: String,
        memo: String,
    ): PrivateSend {
        ensureLoaded()
        // A note without a position fails here with IllegalStateException before any native work.
        val pos = note.position ?: error("note has not landed on chain yet")
        val raw = nativeBuildPrivateSendV7(
            handle, note.value, note.blindingHex, pos,
            leavesJson, capacity, recipientPkShield, recipientPkEnc, amount, memo,
        )
        val json = JSONObject(raw)
        val body = JSONObject().apply {
            put("anchor", json.getString("anchor"))
            put("nullifier", json.getString("nullifier"))
            put("extra_nullifiers", json.getJSONArray("extra_nullifiers"))
            put("cm_outs", json.getJSONArray("cm_outs"))
            put("fee", json.getString("fee"))
            put("proof", json.getString("proof"))
            put("note_ciphertexts", json.getJSONArray("note_ciphertexts"))
        }
        // A null or missing change_index gives a null changeIndex.
        val change = if (json.isNull("change_index")) null else json.getLong("change_index")
        return PrivateSend(body, change, json.getString("change_value")).also {
            // Overwrites the blinding recorded by any earlier note-based build.
            lastChangeBlinding = json.optString("change_blinding_hex", "")
        }
    }

    /**
     * Same checks and result shape as buildPrivateSend2, but no outIndexBase is passed to the
     * native side.
     */
    fun buildPrivateSend2V7(
        handle: Long,
        a: WalletNote,
        b: WalletNote,
        leavesJson: String,
        capacity: Int,
        recipientPkShield: String,
        recipientPkEnc: String,
        amount: String,
        memo: String,
    ): PrivateSend {
        ensureLoaded()
        val posA = a.position ?: error("note A has not landed on chain yet")
        val posB = b.position ?: error("note B has not landed on chain yet")
        // Rejects two inputs at the same position before the native call.
        if (posA == posB) error("both inputs name the same note")
        val raw = nativeBuildPrivateSend2V7(
            handle,
            a.value, a.blindingHex, posA,
            b.value, b.blindingHex, posB,
            leavesJson, capacity, recipientPkShield, recipientPkEnc, amount, memo,
        )
        val json = JSONObject(raw)
        val body = JSONObject().apply {
            put("anchor", json.getString("anchor"))
            put("nullifier", json.getString("nullifier"))
            put("extra_nullifiers", json.getJSONArray("extra_nullifiers"))
            put("cm_outs", json.getJSONArray("cm_outs"))
            put("fee", json.getString("fee"))
            put("proof", json.getString("proof"))
            put("note_ciphertexts", json.getJSONArray("note_ciphertexts"))
        }
        val change = if (json.isNull("change_index")) null else json.getLong("change_index")
        // The out0 fields fall back to "0" and "" when absent, and lastChangeBlinding is replaced
        // as in the other note-based builders.
        return PrivateSend(
            body,
            change,
            json.getString("change_value"),
            out0Value = json.optString("out0_value", "0"),
            out0BlindingHex = json.optString("out0_blinding_hex", ""),
        ).also { lastChangeBlinding = json.optString("change_blinding_hex", "") }
    }

    fun poolRootV7(leavesJson: String, capacity: Int): String {
        ensureLoaded()
        // Like poolRoot, it takes no handle and depends only on the leaves and the capacity.
        return nativePoolRootV7(leavesJson, capacity)
    }

    /**
     * Releases the key from the native core. The result is secret; never log or
     * persist it.
     */
    fun releaseKey(): String {
        ensureLoaded()
        // The secret string goes straight to the caller; nothing in this object stores it.
        return nativeReleaseKey()
    }

    // ── JNI entry points ──

    private external fun nativeVerifyManifest(manifestJson: String, sigHex: String): String
    /**
     * Called by ensureLoaded right after the library loads, before loaded is set.
     */
    private external fun nativeApiVersion(): String
    private external fun nativeAddressFor(phrase: String): String
    private external fun nativeUnlock(phrase: String): Long
    /**
     * Receives the caller's array, which unlock zeroes once this returns or throws.
     */
    private external fun nativeUnlockBytes(phrase: ByteArray): Long
    private external fun nativePinStretch(pin: ByteArray, salt: ByteArray): ByteArray
    private external fun nativeBleEphemeral(): ByteArray
    private external fun nativeBleLinkMaterial(role: Int, mySk: ByteArray, peerEpk: ByteArray): ByteArray
    /**
     * The only entry point that may return a null String.
     */
    private external fun nativeScheme(handle: Long): String?
    private external fun nativeRediscoverSelfNotes(handle: Long, leavesJson: String, maxIndex: Long, gap: Long): String
    private external fun nativeLock(handle: Long)
    private external fun nativeLockAll()
    private external fun nativeAddress(handle: Long): String
    private external fun nativeSignRpc(handle: Long, action: String, fieldsJson: String, nonce: Long): String
    private external fun nativeShieldKeys(handle: Long): String
    private external fun nativeNoteCommitment(handle: Long, index: Long, value: String): String
    private external fun nativeNoteBlinding(handle: Long, index: Long): String
    private external fun nativePoolRoot(leavesJson: String, capacity: Int): String
    private external fun nativeNoteNullifier(handle: Long, position: Long): String
    private external fun nativeScopedNoteNullifier(handle: Long, position: Long, epoch: Int): String
    private external fun nativeScopeNullifier(rawHex: String, epoch: Int): String
    private external fun nativeSealNoteToSelf(handle: Long, index: Long, value: String): String
    /**
     * All three JSON arguments are built by scanPool, or given by the caller as leavesJson.
     */
    private external fun nativeScanPool(handle: Long, knownJson: String, ciphertextsJson: String, leavesJson: String): String
    private external fun nativeShieldedFee(): String
    private external fun nativeMineStart(apiBase: String, wallet: String, threads: Int, duty: Int): String
    private external fun nativeMineStop()
    private external fun nativeMineSetDuty(duty: Int)
    /**
     * Returns the JSON object whose keys mineStats reads with defaults.
     */
    private external fun nativeMineStats(): String
    /**
     * Identifies the note by index, while the Note and two-note variants take value, blinding and
     * position instead.
     */
    private external fun nativeBuildPrivateSend(
        handle: Long, noteIndex: Long, noteValue: String, notePosition: Long,
        leavesJson: String, capacity: Int, recipientPkShield: String, recipientPkEnc: String,
        amount: String, outIndexBase: Long,
    ): String
    private external fun nativeBuildPrivateSendNote(
        handle: Long, noteValue: String, noteBlinding: String, notePosition: Long,
        leavesJson: String, capacity: Int, recipientPkShield: String, recipientPkEnc: String,
        amount: String, outIndexBase: Long,
    ): String
    /**
     * Takes both inputs' value, blinding and position, plus a memo and outIndexBase.
     */
    private external fun nativeBuildPrivateSend2(
        handle: Long, valueA: String, blindingA: String, positionA: Long,
        valueB: String, blindingB: String, positionB: Long,
        leavesJson: String, capacity: Int, recipientPkShield: String, recipientPkEnc: String,
        amount: String, memo: String, outIndexBase: Long,
    ): String

    private external fun nativeGeneratePhrase(wordlistJson: String): String
    private external fun nativeShieldKeysV7(handle: Long): String
    private external fun nativeNoteCommitmentV7(handle: Long, index: Long, value: String): String
    private external fun nativeNoteBlindingV7(handle: Long, index: Long): String
    private external fun nativeSealNoteToSelfV7(handle: Long, index: Long, value: String): String
    private external fun nativeNoteNullifierV7(handle: Long, position: Long): String
    private external fun nativeScopedNoteNullifierV7(handle: Long, position: Long, epoch: Int): String
    private external fun nativeScanPoolV7(handle: Long, knownJson: String, ciphertextsJson: String, leavesJson: String): String
    private external fun nativeBuildPrivateSendV7(
        handle: Long, noteValue: String, noteBlinding: String, notePosition: Long,
        leavesJson: String, capacity: Int, recipientPkShield: String, recipientPkEnc: String,
        amount: String, memo: String,
    ): String
    /**
     * The same inputs as nativeBuildPrivateSend2, without outIndexBase.
     */
    private external fun nativeBuildPrivateSend2V7(
        handle: Long, valueA: String, blindingA: String, positionA: Long,
        valueB: String, blindingB: String, positionB: Long,
        leavesJson: String, capacity: Int, recipientPkShield: String, recipientPkEnc: String,
        amount: String, memo: String,
    ): String

    private external fun nativePoolRootV7(leavesJson: String, capacity: Int): String
    /**
     * Returns the key secret that releaseKey hands back to its caller.
     */
    private external fun nativeReleaseKey(): String
}
