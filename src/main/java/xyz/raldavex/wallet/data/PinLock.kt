package xyz.raldavex.wallet.data

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import xyz.raldavex.wallet.core.SigilCore

/**
 * The spending PIN: a 4-digit code.
 *
 *  - the digits are never stored. One stretch via SigilCore derives the key that wraps the seed,
 *    and an HMAC over a fixed label and the salt, keyed with that key, is kept to check entries.
 *  - wrong guesses back off and, if the owner asked for it, wipe the wallet after [WIPE_AFTER].
 *    The counter persists, so killing the process buys nothing.
 */
object PinLock {
    /**
     * Changing this also changes which PINs set() and verify() accept, so existing PINs must still
     * match it.
     */
    const val LENGTH = 4

    private const val FILE = "pin.bin"
    /**
     * The verifier is keyed with the stretched key over this label, so changing it makes every
     * stored PIN fail to verify.
     */
    private const val VERIFY_LABEL = "sigil-pin-verify-v1"

    /** Wrong tries allowed before the seed is erased, when the owner has opted in. */
    const val WIPE_AFTER = 10

    data class Settings(
        /** Auto-lock delay, in ms. */
        val autoLockMs: Long = 60_000L,
        /** Ask for the PIN before a payment. */
        val requireForPay: Boolean = true,
        /** Erase the wallet after [WIPE_AFTER] wrong PINs. */
        val wipeAfterTen: Boolean = false,
    )

    class Wrong(val attemptsLeftBeforeWipe: Int?) : Exception("Wrong PIN")
    class LockedOut(val remainingMs: Long) : Exception("Too many wrong PINs")
    class Wiped : Exception("Too many wrong PINs — this wallet has been erased from the phone")

    private class State(
        val salt: ByteArray,
        val verifier: ByteArray,
        var attempts: Int,
        var lockedUntil: Long, // elapsedRealtime
        var settings: Settings,
    )

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    fun isSet(ctx: Context) = file(ctx).exists()

    /**
     * Null when no PIN is set or the file cannot be read.
     */
    fun settings(ctx: Context): Settings? = runCatching { load(ctx)?.settings }.getOrNull()

    /** Ms left on the current lockout, 0 if none. Survives process death. */
    fun lockRemainingMs(ctx: Context): Long =
        runCatching { load(ctx) }.getOrNull()
            ?.let { (it.lockedUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0) } ?: 0

    fun attempts(ctx: Context): Int = runCatching { load(ctx)?.attempts }.getOrNull() ?: 0

    /** Set a new PIN and wrap the seed under it. Returns the new seed key. */
    fun set(ctx: Context, pin: String, settings: Settings = Settings()): ByteArray {
        require(pin.length == LENGTH && pin.all { it.isDigit() }) { "a PIN is exactly $LENGTH digits" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val raw = stretch(pin, salt)
        // A new PIN starts with no wrong attempts and no lockout.
        val state = State(salt, verifierFor(raw, salt), 0, 0, settings)
        // wrap the seed under the stretched pin FIRST: if that throws we must not leave a PIN file
        // pointing at a seed that is still under the old key
        SecureStore.rewrapSeed(ctx, null, raw)
        save(ctx, state)
        return raw
    }

    /**
     * Check a PIN. On success, returns the seed key for this session.
     * A wrong PIN throws [Wrong], [LockedOut], or — if the owner opted in — [Wiped].
     */
    fun verify(ctx: Context, pin: String): ByteArray {
        val state = load(ctx) ?: error("no PIN is set")
        val now = SystemClock.elapsedRealtime()
        // Checked before stretching, so tries during a lockout cost no stretch and do not count as
        // attempts.
        if (state.lockedUntil > now) throw LockedOut(state.lockedUntil - now)
        // A malformed entry counts as a wrong attempt. fail() never returns, so the stretch below
        // is not reached.
        if (pin.length != LENGTH || !pin.all { it.isDigit() }) fail(ctx, state)
        val raw = stretch(pin, state.salt)
        // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
        if (!MessageDigest.isEqual(verifierFor(raw, state.salt), state.verifier)) {
            raw.fill(0)
            fail(ctx, state)
        }
        // success clears the count and the lockout
        if (state.attempts != 0 || state.lockedUntil != 0L) {
            state.attempts = 0
            state.lockedUntil = 0
            save(ctx, state)
        }
        // The caller owns this key. It is zeroed here only on a mismatch.
        return raw
    }

    /** Change the digits; this re-wraps the seed under the new key. */
    fun change(ctx: Context, currentKey: ByteArray, newPin: String): ByteArray {
        require(newPin.length == LENGTH && newPin.all { it.isDigit() }) { "a PIN is exactly $LENGTH digits" }
        val state = load(ctx) ?: error("no PIN is set")
        // A fresh salt means the same digits still give a new key and verifier.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val raw = stretch(newPin, salt)
        SecureStore.rewrapSeed(ctx, currentKey, raw)
        // The count and lockout reset, but the settings carry over.
        save(ctx, State(salt, verifierFor(raw, salt), 0, 0, state.settings))
        return raw
    }

    /** Remove the PIN. Needs the current seed key to unwrap the seed. */
    fun remove(ctx: Context, currentKey: ByteArray) {
        // If this throws, the PIN file stays, so the seed and the PIN state still agree.
        SecureStore.rewrapSeed(ctx, currentKey, null)
        file(ctx).delete()
    }

    fun updateSettings(ctx: Context, settings: Settings) {
        val state = load(ctx) ?: return
        state.settings = settings
        save(ctx, state)
    }

    fun clear(ctx: Context) {
        // Deletes only the PIN state. The seed stays as SecureStore holds it.
        file(ctx).delete()
    }

    private fun stretch(pin: String, salt: ByteArray): ByteArray =
        SigilCore.pinStretch(pin.toByteArray(Charsets.US_ASCII), salt)

    private fun verifierFor(key: ByteArray, salt: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(VERIFY_LABEL.toByteArray(Charsets.US_ASCII) + salt)
    }

    // ---------- backoff and wipe --------------------------------------------------------------
    //
    // the first two wrong PINs cost nothing; from the third on, each further try waits longer.

    private fun lockoutFor(attempts: Int): Long = when {
        // For example, the 3rd wrong try waits 30 s, the 5th 2 min, the 7th 10 min, and the 10th
        // onward 1 h.
        attempts < 3 -> 0
        attempts < 5 -> 30_000
        attempts < 7 -> 2 * 60_000
        attempts < 10 -> 10 * 60_000
        else -> 60 * 60_000
    }

    private fun fail(ctx: Context, state: State): Nothing {
        state.attempts += 1
        // Without opt-in the count keeps rising past WIPE_AFTER and each try costs an hour.
        if (state.settings.wipeAfterTen && state.attempts >= WIPE_AFTER) {
            // erase BEFORE reporting. a crash between the two must still leave the phone wiped.
            file(ctx).delete()
            SecureStore.clear(ctx)
            throw Wiped()
        }
        val lockout = lockoutFor(state.attempts)
        // The lockout runs from now. elapsedRealtime is not moved by wall-clock changes.
        if (lockout > 0) state.lockedUntil = SystemClock.elapsedRealtime() + lockout
        // Saved before throwing, so the count persists even if the caller crashes.
        save(ctx, state)
        if (lockout > 0) throw LockedOut(lockout)
        // Only tries 1 and 2 get here. With opt-in this reports 9 or 8 left.
        throw Wrong(if (state.settings.wipeAfterTen) WIPE_AFTER - state.attempts else null)
    }

    // ---------- persistence -------------------------------------------------------------------

    private fun load(ctx: Context): State? {
        val f = file(ctx)
        if (!f.exists()) return null
        // The file is sealed by SecureStore. Corrupt contents throw here, and the runCatching
        // readers above map that to a default.
        val o = JSONObject(String(SecureStore.openBytes(f.readBytes()), Charsets.UTF_8))
        val attempts = o.optInt("attempts", 0)
        // elapsedRealtime starts again at boot, so an end further off than one whole lockout was saved
        // before a reboot: that lockout runs from boot instead.
        val lockedUntil = o.optLong("locked_until", 0)
            .let { if (it - SystemClock.elapsedRealtime() > lockoutFor(attempts)) lockoutFor(attempts) else it }
        return State(
            salt = Base64.decode(o.getString("salt"), Base64.NO_WRAP),
            verifier = Base64.decode(o.getString("verifier"), Base64.NO_WRAP),
            attempts = attempts,
            lockedUntil = lockedUntil,
            settings = Settings(
                autoLockMs = o.optLong("auto_lock_ms", Settings().autoLockMs),
                requireForPay = o.optBoolean("require_for_pay", true),
                wipeAfterTen = o.optBoolean("wipe_after_ten", false),
            ),
        )
    }

    private fun save(ctx: Context, state: State) {
        val json = JSONObject()
            .put("salt", Base64.encodeToString(state.salt, Base64.NO_WRAP))
            .put("verifier", Base64.encodeToString(state.verifier, Base64.NO_WRAP))
            .put("attempts", state.attempts)
            .put("locked_until", state.lockedUntil)
            .put("auto_lock_ms", state.settings.autoLockMs)
            .put("require_for_pay", state.settings.requireForPay)
            .put("wipe_after_ten", state.settings.wipeAfterTen)
        val f = file(ctx)
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeBytes(SecureStore.sealBytes(json.toString().toByteArray(Charsets.UTF_8)))
        // Writing a temp file and then renaming keeps the old state intact if the write is cut
        // short.
        if (!tmp.renameTo(f)) error("could not commit PIN state")
    }
}
