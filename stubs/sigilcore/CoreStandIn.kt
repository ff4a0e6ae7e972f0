// Stands in for the native core libsigilcore (sigil-mobile-core/1): sigilcore.c hands each native of
// core/SigilCore.kt to the method of the same name here, which does the work with JDK crypto.
package xyz.raldavex.wallet.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.XECPrivateKey
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Arrays
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CoreStandIn {
    /** The JDK's curve provider: Robolectric puts Conscrypt first, which reads none of these key specs. */
    private const val EC = "SunEC"
    private const val PIN_ITERATIONS = 200_000
    /** The DER head of an X.509 X25519 public key; the raw 32 bytes follow it. */
    private val X25519_SPKI = unhex("302a300506032b656e032100")

    /** The stand-in release key: an Ed25519 pair whose private key is this fixed seed. */
    private val RELEASE_SEED = MessageDigest.getInstance("SHA-256").digest("sigil stand-in release key".toByteArray())
    private val releaseKey = KeyPairGenerator.getInstance("Ed25519", EC).run {
        initialize(NamedParameterSpec.ED25519, object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) { RELEASE_SEED.copyInto(bytes) }
        })
        generateKeyPair()
    }

    @JvmStatic fun nativeApiVersion() = "sigil-mobile-core/1"

    /** PBKDF2-HMAC-SHA256 of the PIN's text, 32 bytes. */
    @JvmStatic fun nativePinStretch(pin: ByteArray, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(String(pin, Charsets.ISO_8859_1).toCharArray(), salt, PIN_ITERATIONS, 256))
            .encoded

    /** A fresh X25519 pair: the 32-byte secret scalar ‖ the 32-byte public u, both little-endian. */
    @JvmStatic fun nativeBleEphemeral(): ByteArray {
        val pair = KeyPairGenerator.getInstance("X25519", EC).generateKeyPair()
        val pub = pair.public.encoded
        return (pair.private as XECPrivateKey).scalar.get() + pub.copyOfRange(pub.size - 32, pub.size)
    }

    /**
     * X25519 agreement, then HKDF-SHA256 over both public keys in sorted order into the
     * central→peripheral key, the peripheral→central key and the six-digit SAS seed. Returns send key ‖
     * receive key ‖ this side's direction byte (the role) ‖ SAS seed, as ble/Link.kt reads it.
     */
    @JvmStatic fun nativeBleLinkMaterial(role: Int, mySk: ByteArray, peerEpk: ByteArray): ByteArray {
        require(role == 0 || role == 1) { "unknown link role $role" }
        require(mySk.size == 32 && peerEpk.size == 32) { "X25519 keys are 32 bytes" }
        val sk = KeyFactory.getInstance("X25519", EC).generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, mySk))
        // The own public key is the agreement with the base point u = 9.
        val myEpk = x25519(sk, XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)).let {
            KeyFactory.getInstance("X25519", EC).generatePublic(it)
        })
        val shared = x25519(sk, KeyFactory.getInstance("X25519", EC).generatePublic(X509EncodedKeySpec(X25519_SPKI + peerEpk)))
        val (lo, hi) = listOf(myEpk, peerEpk).sortedWith { a, b -> Arrays.compareUnsigned(a, b) }
        val okm = hkdf(shared, "sigil-ble-link-v1".toByteArray(), lo + hi, 68)
        val c2p = okm.copyOfRange(0, 32)
        val p2c = okm.copyOfRange(32, 64)
        val keys = if (role == 0) c2p + p2c else p2c + c2p
        // Link shows the seed as "%06d": reduced to six digits, big-endian.
        val sas = (ByteBuffer.wrap(okm, 64, 4).int.toLong() and 0xFFFFFFFFL) % 1_000_000
        return keys + byteArrayOf(role.toByte()) + ByteBuffer.allocate(4).putInt(sas.toInt()).array()
    }

    /** Checks an Ed25519 signature (hex) over the manifest text with the release key; throws when it fails. */
    @JvmStatic fun nativeVerifyManifest(manifestJson: String, sigHex: String): String {
        val ok = Signature.getInstance("Ed25519", EC).run {
            initVerify(releaseKey.public)
            update(manifestJson.toByteArray(Charsets.UTF_8))
            verify(unhex(sigHex))
        }
        if (!ok) throw SecurityException("manifest signature does not verify")
        return "ok"
    }

    /** Signs a release manifest with the stand-in release key, for the release host's stand-in. */
    @JvmStatic fun signManifest(text: String): String = Signature.getInstance("Ed25519", EC).run {
        initSign(releaseKey.private)
        update(text.toByteArray(Charsets.UTF_8))
        hex(sign())
    }

    /** A 12-word BIP-39 phrase: 128 random bits and a 4-bit SHA-256 checksum, 11 bits a word. */
    @JvmStatic fun nativeGeneratePhrase(wordlistJson: String): String {
        val words = JSONArray(wordlistJson)
        require(words.length() == 2048) { "a word list has 2048 words" }
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val bits = BigInteger(1, entropy + MessageDigest.getInstance("SHA-256").digest(entropy)[0]).shiftRight(4)
        return (11 downTo 0).joinToString(" ") { words.getString(bits.shiftRight(11 * it).toInt() and 0x7FF) }
    }

    // ── the miner: threads hashing SHA-256 for duty% of each 100 ms slice, submitting shares to the node ──

    /** The node's work: the height to mine on and the share target a hash must not exceed. */
    private class Work(val height: Long, val target: ByteArray)

    @Volatile private var mining: List<Thread> = emptyList()
    @Volatile private var duty = 0
    @Volatile private var work: Work? = null
    private val attempts = AtomicLong()
    private val accepted = AtomicLong()
    private val rejected = AtomicLong()
    private val errors = AtomicLong()
    @Volatile private var lastHeight = 0L
    @Volatile private var lastSolveMs = 0.0
    @Volatile private var lastError = ""
    @Volatile private var startedAt = 0L
    @Volatile private var stoppedAt = 0L
    /** This device's rig name on the node. */
    private val rig = "phone-" + hex(ByteArray(3).also { SecureRandom().nextBytes(it) })

    /** Starts [threads] workers at [duty] percent, mining for [wallet] on the work of the node at [apiBase]. */
    @JvmStatic @Synchronized
    fun nativeMineStart(apiBase: String, wallet: String, threads: Int, duty: Int): String {
        nativeMineStop()
        this.duty = duty.coerceIn(0, 100)
        listOf(attempts, accepted, rejected, errors).forEach { it.set(0) }
        work = null; lastHeight = 0L; lastSolveMs = 0.0; lastError = ""
        startedAt = System.nanoTime()
        stoppedAt = 0L
        mining = List(threads.coerceAtLeast(1)) { n ->
            Thread({ mine(apiBase, wallet) }, "miner-$n").apply { isDaemon = true }
        }
        mining.forEach { it.start() }
        return JSONObject().put("started", true).put("threads", mining.size).put("duty", this.duty).toString()
    }

    /** Hashes "wallet|rig|height|nonce"; a hash at or below the target is a share, posted to the node. */
    private fun mine(apiBase: String, wallet: String) {
        val sha = MessageDigest.getInstance("SHA-256")
        var nonce = SecureRandom().nextLong()
        var since = System.nanoTime()
        val me = Thread.currentThread()
        while (me in mining) {
            val sliceEnd = System.nanoTime() + duty * 1_000_000L
            while (System.nanoTime() < sliceEnd) {
                val w = work ?: node(apiBase, null) ?: break
                val n = nonce++
                attempts.incrementAndGet()
                val hash = sha.digest("$wallet|$rig|${w.height}|$n".toByteArray())
                if (Arrays.compareUnsigned(hash, w.target) > 0) continue
                lastSolveMs = (System.nanoTime() - since) / 1e6
                since = System.nanoTime()
                node(apiBase, JSONObject().put("wallet", wallet).put("rig", rig).put("height", w.height)
                    .put("nonce", n).put("hps", hps()))
            }
            Thread.sleep((100L - duty).coerceAtLeast(0))
        }
    }

    /**
     * Posts [share] to the node's /mining/share, or reads its /mining when null, and takes the work of the answer;
     * counts the share accepted or rejected (with the node's reason), or the call as an error.
     */
    private fun node(apiBase: String, share: JSONObject?): Work? {
        work = try {
            val c = URL(apiBase + (if (share == null) "/mining" else "/mining/share")).openConnection()
                as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 10_000
            if (share != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(share.toString().toByteArray()) }
            }
            val ok = c.responseCode < 400
            val answer = JSONObject(String((if (ok) c.inputStream else c.errorStream).use { it.readBytes() }))
            if (share != null) (if (ok) accepted else rejected).incrementAndGet()
            if (ok) {
                if (share != null) lastHeight = share.getLong("height")
                Work(answer.getLong("height"), unhex(answer.getString("target")))
            } else {
                lastError = answer.optString("error")
                null
            }
        } catch (e: Exception) {
            errors.incrementAndGet()
            lastError = e.toString()
            Thread.sleep(1000)
            null
        }
        return work
    }

    @JvmStatic @Synchronized
    fun nativeMineStop() {
        val stopping = mining
        mining = emptyList()
        stopping.forEach { it.join() }
        if (stopping.isNotEmpty()) stoppedAt = System.nanoTime()
    }

    @JvmStatic fun nativeMineSetDuty(duty: Int) { this.duty = duty.coerceIn(0, 100) }

    private fun secs() =
        if (startedAt == 0L) 0.0 else ((if (mining.isNotEmpty()) System.nanoTime() else stoppedAt) - startedAt) / 1e9

    private fun hps() = secs().let { if (mining.isNotEmpty() && it > 0) attempts.get() / it else 0.0 }

    @JvmStatic fun nativeMineStats(): String {
        val secs = secs()
        return JSONObject()
            .put("running", mining.isNotEmpty()).put("threads", mining.size).put("duty", duty)
            .put("attempts", attempts.get()).put("elapsed_s", secs.toLong()).put("hps", hps())
            .put("accepted", accepted.get()).put("rejected", rejected.get()).put("errors", errors.get())
            .put("last_height", lastHeight).put("last_solve_ms", lastSolveMs).put("last_error", lastError)
            .put("shares_per_min", if (secs > 0) accepted.get() * 60 / secs else 0.0)
            .toString()
    }

    private fun x25519(sk: PrivateKey, pk: PublicKey): ByteArray =
        KeyAgreement.getInstance("X25519", EC).run { init(sk); doPhase(pk, true); generateSecret() }

    /** HKDF-SHA256 (RFC 5869), extract and expand. */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"))
        var t = ByteArray(0)
        var out = ByteArray(0)
        var i = 1
        while (out.size < len) {
            t = mac.doFinal(t + info + i++.toByte())
            out += t
        }
        return out.copyOf(len)
    }

    internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    internal fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
