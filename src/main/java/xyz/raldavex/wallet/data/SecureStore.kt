package xyz.raldavex.wallet.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * At-rest protection for the wallet's secrets.
 *
 * The *seed phrase* uses two layers, outer→inner:
 *   1. The **outer layer** is sealed with an Android Keystore key, so the
 *      file that results is useless off the device that created it.
 *   2. The optional **PIN layer** is sealed with a key derived from the
 *      user's PIN. The marker byte `1` at the front distinguishes it.
 *
 * A file written without a PIN layer still opens; its outer content is the
 * plaintext phrase, which never starts with the marker.
 *
 * The *sealed blob* uses only a Keystore key (no PIN layer).
 *
 * There is deliberately **no** plaintext route from a PIN-locked wallet to the
 * secret: [loadSeed] with no PIN throws [PinRequired] on a wrapped file.
 */
object SecureStore {
    /**
     * Renaming any alias makes data sealed under the old alias unreadable.
     */
    private const val KEY_ALIAS = "sigil.seed.v1"
    /** Seals app preferences ([sealString] / [openString]). */
    private const val DATA_KEY_ALIAS = "sigil.data.v1"
    /** Seals [sealBytes] blobs. */
    private const val PIN_KEY_ALIAS = "sigil.pin.v1"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val SEED_FILE = "seed.bin"
    private const val GCM_TAG_BITS = 128
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /** Leads the PIN layer; a plaintext phrase never starts with this byte. */
    private const val PIN_LAYER_MARKER: Byte = 1

    fun hasSeed(ctx: Context): Boolean = seedFile(ctx).exists()

    /**
     * Encrypts [phrase] under the Keystore key and commits it to disk
     * via a temp file and a rename. [pinKey], when given, adds the
     * PIN-derived inner layer so the file also cannot be opened
     * without the PIN.
     */
    fun saveSeed(ctx: Context, phrase: String, pinKey: ByteArray? = null) {
        val plain = phrase.toByteArray(Charsets.UTF_8)
        // Inner layer first (PIN-derived), then the hardware-bound outer layer.
        val inner = if (pinKey == null) plain else pinSeal(pinKey, plain)
        val cipher = Cipher.getInstance(TRANSFORM)
        // The cipher chooses a fresh IV on every init, and that IV is written out with the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ct = cipher.doFinal(inner)
        if (pinKey != null) plain.fill(0)
        val iv = cipher.iv
        val out = ByteArray(1 + iv.size + ct.size)
        // The IV length fits in one byte and readers accept 12..16. With a 12-byte IV and a
        // 40-byte ciphertext, the 16-byte tag included, the file is 1 + 12 + 40 = 53 bytes.
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(ct, 0, out, 1 + iv.size, ct.size)
        val target = seedFile(ctx)
        val tmp = File(target.parentFile, "$SEED_FILE.tmp")
        tmp.writeBytes(out)
        // The existing seed file is replaced only after the new bytes are fully written to the
        // temp file, so a failed write leaves the previous wallet readable.
        if (!tmp.renameTo(target)) error("could not commit seed file")
    }

    /**
     * Returns the stored phrase, or null when there is no wallet on-device.
     *
     * [pinKey] must be supplied when the wallet is PIN-wrapped; omitting it on a
     * wrapped file throws [PinRequired] rather than returning plaintext. A
     * corrupt or foreign file throws too — that is never swallowed as
     * "uninitialized".
     */
    fun loadSeed(ctx: Context, pinKey: ByteArray? = null): String? {
        val raw = loadSeedBytes(ctx, pinKey) ?: return null
        return try {
            String(raw, Charsets.UTF_8)
        } finally {
            raw.fill(0)
        }
    }

    /** True when the stored seed is PIN-wrapped. */
    fun isPinWrapped(ctx: Context): Boolean {
        val outer = outerOpen(ctx) ?: return false
        return try {
            // An empty outer layer can only come from an empty phrase saved without a PIN, so it
            // counts as unwrapped.
            outer.isNotEmpty() && outer[0] == PIN_LAYER_MARKER
        } finally {
            outer.fill(0)
        }
    }

    /**
     * Re-seals the stored seed under a new PIN. [oldPinKey] is required when
     * the current file is PIN-wrapped; pass null to move a wallet without a
     * PIN layer under its first PIN. Throws [PinRequired] on a wrapped file
     * opened without a key, and [IllegalStateException] when there is no wallet.
     */
    fun rewrapSeed(ctx: Context, oldPinKey: ByteArray?, newPinKey: ByteArray?) {
        // The seed is read with the old key before anything is written, so a wrong or missing old
        // key leaves the file untouched.
        val phrase = loadSeed(ctx, oldPinKey) ?: error("no wallet on this device")
        // A null newPinKey writes the seed without a PIN layer.
        saveSeed(ctx, phrase, newPinKey)
    }

    /** Decrypts the outer (hardware-bound) layer; returns the remaining bytes, or null when absent. */
    private fun outerOpen(ctx: Context): ByteArray? {
        val f = seedFile(ctx)
        if (!f.exists()) return null
        val blob = f.readBytes()
        // Guarantees blob[0] exists and leaves room for at least a length byte and some payload.
        require(blob.size > 2) { "seed file is truncated" }
        val ivLen = blob[0].toInt()
        require(ivLen in 12..16 && blob.size > 1 + ivLen) { "seed file is malformed" }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(
                GCM_TAG_BITS,
                blob.copyOfRange(1, 1 + ivLen),
            ),
        )
        // A corrupt or foreign file fails GCM authentication and throws; it is never reported as a
        // missing wallet.
        return cipher.doFinal(blob.copyOfRange(1 + ivLen, blob.size))
    }

    /** Wraps [plain] with a PIN-derived AES-GCM key. Layout: `01 ‖ ivLen ‖ iv ‖ ct`. */
    private fun pinSeal(pinKey: ByteArray, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORM)
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(pinKey, "AES"))
        val ct = c.doFinal(plain)
        val iv = c.iv
        val out = ByteArray(2 + iv.size + ct.size)
        out[0] = PIN_LAYER_MARKER
        out[1] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 2, iv.size)
        System.arraycopy(ct, 0, out, 2 + iv.size, ct.size)
        return out
    }

    private fun pinOpen(pinKey: ByteArray, inner: ByteArray): ByteArray {
        // Layout is marker, IV length, IV, ciphertext, so the IV starts at offset 2.
        val ivLen = inner[1].toInt()
        require(ivLen in 12..16 && inner.size > 2 + ivLen) { "seed pin layer is malformed" }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(pinKey, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, inner.copyOfRange(2, 2 + ivLen)),
        )
        return cipher.doFinal(inner.copyOfRange(2 + ivLen, inner.size))
    }

    /** Byte-returning form of [loadSeed]. */
    fun loadSeedBytes(ctx: Context, pinKey: ByteArray? = null): ByteArray? {
        val outer = outerOpen(ctx) ?: return null
        // No PIN layer → already the plaintext seed.
        if (outer.isEmpty() || outer[0] != PIN_LAYER_MARKER) return outer
        return try {
            // Thrown inside the try so the finally block still wipes the decrypted outer bytes.
            val key = pinKey ?: throw PinRequired()
            // A wrong PIN key fails the GCM tag check and throws; pinKey must be 16, 24 or 32
            // bytes for AES.
            pinOpen(key, outer)
        } finally {
            outer.fill(0)
        }
    }

    /** Thrown when the wallet is PIN-locked and no PIN key was given to read the seed. */
    class PinRequired : IllegalStateException("this wallet is locked with a PIN")

    /**
     * Seals [plain] under [PIN_KEY_ALIAS], without a PIN layer.
     * Layout: `ivLen ‖ iv ‖ ct`.
     */
    fun sealBytes(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key(PIN_KEY_ALIAS))
        val ct = cipher.doFinal(plain)
        val iv = cipher.iv
        val out = ByteArray(1 + iv.size + ct.size)
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(ct, 0, out, 1 + iv.size, ct.size)
        return out
    }

    /** Opens a [sealBytes] blob. */
    fun openBytes(blob: ByteArray): ByteArray {
        val ivLen = blob[0].toInt()
        require(ivLen in 12..16 && blob.size > 1 + ivLen) { "sealed blob is malformed" }
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(PIN_KEY_ALIAS),
            GCMParameterSpec(GCM_TAG_BITS, blob.copyOfRange(1, 1 + ivLen)),
        )
        return cipher.doFinal(blob.copyOfRange(1 + ivLen, blob.size))
    }

    /** The receive address, cached in plain preferences. Not a secret. */
    private const val PREFS = "sigil.public"

    fun rememberAddress(ctx: Context, address: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("address", address).apply()
    }

    fun rememberedAddress(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("address", null)

    // -- sealed app preferences ---------------------------------------------
    //
    // Values are sealed under the Keystore data key and tagged with a prefix,
    // so an already-sealed value can be recognized and left alone.

    private const val SEALED_PREFIX = "enc:"

    /** Seals [plain] for storage: `enc:` ‖ base64(ivLen ‖ iv ‖ ciphertext). */
    fun sealString(ctx: Context, plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key(DATA_KEY_ALIAS))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        val out = ByteArray(1 + iv.size + ct.size)
        out[0] = iv.size.toByte()
        System.arraycopy(iv, 0, out, 1, iv.size)
        System.arraycopy(ct, 0, out, 1 + iv.size, ct.size)
        return SEALED_PREFIX + Base64.encodeToString(out, Base64.NO_WRAP)
    }

    /**
     * Opens a stored value. A value that is not sealed is returned as-is. A
     * decryption failure is logged and the stored value is returned unchanged;
     * it is never deleted.
     */
    fun openString(ctx: Context, stored: String?): String? {
        // Null and unprefixed values pass through, so values stored before sealing still read.
        if (stored == null || !stored.startsWith(SEALED_PREFIX)) return stored
        // On any failure the caller receives the sealed "enc:" text itself; isSealed tells the two
        // cases apart.
        return runCatching {
            val blob = Base64.decode(stored.removePrefix(SEALED_PREFIX), Base64.NO_WRAP)
            val ivLen = blob[0].toInt()
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(DATA_KEY_ALIAS),
                GCMParameterSpec(GCM_TAG_BITS, blob.copyOfRange(1, 1 + ivLen)),
            )
            String(cipher.doFinal(blob.copyOfRange(1 + ivLen, blob.size)), Charsets.UTF_8)
        }.onFailure { Log.e("SigilWallet", "sealed value could not be opened", it) }.getOrDefault(stored)
    }

    /**
     * Checks only the prefix; it does not prove the value can be opened.
     */
    fun isSealed(stored: String?): Boolean = stored != null && stored.startsWith(SEALED_PREFIX)

    /** Wipes the wallet, its preferences and all of its Keystore keys. */
    fun clear(ctx: Context) {
        // Cached keys are dropped first so later calls do not reuse keys deleted below.
        keyCache.clear()
        seedFile(ctx).delete()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // Keystore errors are ignored; the seed file and preferences are removed regardless.
        runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            ks.deleteEntry(KEY_ALIAS)
            ks.deleteEntry(DATA_KEY_ALIAS)
            ks.deleteEntry(PIN_KEY_ALIAS)
        }
    }

    private fun seedFile(ctx: Context) = File(ctx.filesDir, SEED_FILE)

    // Each key is resolved once per process per alias.
    private val keyCache = ConcurrentHashMap<String, SecretKey>()

    /**
     * Synchronized so two threads cannot both generate a key for one alias; a second generation
     * could replace the Keystore entry and leave data sealed under the first key unreadable.
     */
    @Synchronized
    private fun key(alias: String = KEY_ALIAS): SecretKey =
        keyCache[alias] ?: loadOrCreateKey(alias).also { keyCache[alias] = it }

    private fun loadOrCreateKey(alias: String): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Returns the stored key when one exists, so data sealed earlier under this alias stays
        // readable.
        val existing = ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        // No key under this alias yet: create an AES-256-GCM key in the Keystore.
        val spec = KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }
}
