// Stands in for the wallet half of the native core libsigilcore: sigilcore.c hands the key, note and private-send
// natives of core/SigilCore.kt here (protocol.md section 1); the node stand-in checks with the same helpers.
package xyz.raldavex.wallet.stubs

import org.json.JSONArray
import org.json.JSONObject
import xyz.raldavex.wallet.stubs.CoreStandIn.hex
import xyz.raldavex.wallet.stubs.CoreStandIn.unhex
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CoreWallet {
    /** The JDK's providers: Robolectric puts Conscrypt first, which reads none of these key specs. */
    private const val EC = "SunEC"
    private const val JCE = "SunJCE"
    private const val FEE = 1000L
    /** The DER heads of X.509 Ed25519 and X25519 public keys; the raw 32 bytes follow them. */
    private val ED25519_SPKI = unhex("302a300506032b6570032100")
    private val X25519_SPKI = unhex("302a300506032b656e032100")

    /** One wallet's keys, all from the seed of its phrase. */
    private class Keys(phrase: String) {
        val seed = hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512", JCE).generateSecret(PBEKeySpec(
            phrase.trim().split(Regex("\\s+")).joinToString(" ").toCharArray(), "sigil-seed".toByteArray(), 2048, 512,
        )).encoded)
        val sign = pair("Ed25519", sha("sign|$seed".toByteArray()))
        val enc = pair("X25519", sha("enc|$seed".toByteArray()))
        val address = raw(sign.public.encoded)
        val pkEncrypt = raw(enc.public.encoded)
        val pkShield = hash("shield", seed)
        val nk = hash("nk", seed)
        fun blinding(index: Long) = hash("blind", seed, index)
    }

    private val unlocked = ConcurrentHashMap<Long, Keys>()
    private val handles = AtomicLong()

    private fun keys(handle: Long) = unlocked[handle] ?: throw IllegalStateException("locked")

    @JvmStatic fun nativeAddressFor(phrase: String): String =
        JSONObject().put("address", Keys(phrase).address).put("scheme", "ed25519").toString()

    @JvmStatic fun nativeUnlock(phrase: String): Long = handles.incrementAndGet().also { unlocked[it] = Keys(phrase) }
    @JvmStatic fun nativeLock(handle: Long) { unlocked.remove(handle) }
    @JvmStatic fun nativeLockAll() = unlocked.clear()
    @JvmStatic fun nativeAddress(handle: Long): String = keys(handle).address
    @JvmStatic fun nativeScheme(handle: Long): String? = unlocked[handle]?.let { "ed25519" }

    /** The signed request: Ed25519 over action, fields and nonce, one a line. */
    @JvmStatic fun nativeSignRpc(handle: Long, action: String, fieldsJson: String, nonce: Long): String {
        val k = keys(handle)
        val fields = JSONArray(fieldsJson)
        val sig = Signature.getInstance("Ed25519", EC).run {
            initSign(k.sign.private)
            update(rpcMessage(action, fields, nonce))
            sign()
        }
        return JSONObject().put("action", action).put("fields", fields).put("nonce", nonce)
            .put("address", k.address).put("sig", hex(sig)).toString()
    }

    @JvmStatic fun nativeShieldKeysV7(handle: Long): String =
        keys(handle).let { JSONObject().put("pk_shield", it.pkShield).put("pk_encrypt", it.pkEncrypt).toString() }

    @JvmStatic fun nativeNoteBlindingV7(handle: Long, index: Long) = keys(handle).blinding(index)

    @JvmStatic fun nativeNoteCommitmentV7(handle: Long, index: Long, value: String) =
        keys(handle).let { cm(it.pkShield, value, it.blinding(index)) }

    @JvmStatic fun nativeSealNoteToSelfV7(handle: Long, index: Long, value: String) =
        keys(handle).let { seal(it.pkEncrypt, value, it.blinding(index), index, "") }

    @JvmStatic fun nativeNoteNullifierV7(handle: Long, position: Long) = hash("nf", keys(handle).nk, position)

    @JvmStatic fun nativePoolRootV7(leavesJson: String, capacity: Int) = poolRoot(strings(JSONArray(leavesJson)), capacity)

    @JvmStatic fun nativeShieldedFee() = "$FEE"

    /** Every note among the ciphertexts that opens with the wallet's key, placed by its commitment in the leaves. */
    @JvmStatic fun nativeScanPoolV7(handle: Long, knownJson: String, ciphertextsJson: String, leavesJson: String): String {
        val k = keys(handle)
        val known = JSONArray(knownJson).let { a -> List(a.length()) { a.getJSONObject(it).getString("blinding_hex") } }
        val leaves = strings(JSONArray(leavesJson))
        val found = JSONArray()
        for (ct in strings(JSONArray(ciphertextsJson))) {
            val note = open(k, ct) ?: continue
            val blinding = note.getString("blinding")
            val position = leaves.indexOf(cm(k.pkShield, note.getString("value"), blinding))
            found.put(JSONObject().put("index", note.get("index")).put("value", note.getString("value").toLong())
                .put("blinding_hex", blinding).put("position", if (position < 0) JSONObject.NULL else position)
                .put("fresh", blinding !in known).put("memo", note.get("memo")))
        }
        return found.toString()
    }

    @JvmStatic fun nativeBuildPrivateSendV7(
        handle: Long, noteValue: String, noteBlinding: String, notePosition: Long,
        leavesJson: String, capacity: Int, pkShield: String, pkEnc: String, amount: String, memo: String,
    ) = send(keys(handle), listOf(Triple(noteValue, noteBlinding, notePosition)), leavesJson, capacity, pkShield, pkEnc, amount, memo)

    @JvmStatic fun nativeBuildPrivateSend2V7(
        handle: Long, valueA: String, blindingA: String, positionA: Long, valueB: String, blindingB: String, positionB: Long,
        leavesJson: String, capacity: Int, pkShield: String, pkEnc: String, amount: String, memo: String,
    ) = send(
        keys(handle), listOf(Triple(valueA, blindingA, positionA), Triple(valueB, blindingB, positionB)),
        leavesJson, capacity, pkShield, pkEnc, amount, memo,
    )

    /** Spends the inputs (value, blinding, position) into an output for the recipient and a change note to self. */
    private fun send(
        k: Keys, inputs: List<Triple<String, String, Long>>, leavesJson: String, capacity: Int,
        pkShield: String, pkEnc: String, amount: String, memo: String,
    ): String {
        val leaves = strings(JSONArray(leavesJson))
        val change = inputs.sumOf { BigInteger(it.first) } - BigInteger(amount) - BigInteger.valueOf(FEE)
        require(change.signum() >= 0) { "insufficient note value" }
        val nullifiers = inputs.map { (value, blinding, position) ->
            require(leaves.getOrNull(position.toInt()) == cm(k.pkShield, value, blinding)) { "note not in pool" }
            hash("nf", k.nk, position)
        }
        val r0 = hex(random(32))
        val rc = hex(random(32))
        val cmOuts = listOf(cm(pkShield, amount, r0), cm(k.pkShield, "$change", rc))
        val anchor = poolRoot(leaves, capacity)
        val extra = nullifiers.drop(1)
        return JSONObject().put("anchor", anchor).put("nullifier", nullifiers[0]).put("extra_nullifiers", JSONArray(extra))
            .put("cm_outs", JSONArray(cmOuts)).put("fee", "$FEE")
            .put("proof", proofBinding(anchor, nullifiers[0], extra, cmOuts, "$FEE"))
            .put("note_ciphertexts", JSONArray(listOf(seal(pkEnc, amount, r0, null, memo), seal(k.pkEncrypt, "$change", rc, null, ""))))
            .put("change_index", JSONObject.NULL).put("change_value", "$change").put("change_blinding_hex", rc)
            .put("out0_value", amount).put("out0_blinding_hex", r0).toString()
    }

    // ── for the node stand-in: the same rules on the chain side ──

    /** True when the signed request's sig is the Ed25519 signature of its address over its canonical message. */
    fun verifyRpc(signedJson: String): Boolean = runCatching {
        val o = JSONObject(signedJson)
        val pub = KeyFactory.getInstance("Ed25519", EC).generatePublic(X509EncodedKeySpec(ED25519_SPKI + unhex(o.getString("address"))))
        Signature.getInstance("Ed25519", EC).run {
            initVerify(pub)
            update(rpcMessage(o.getString("action"), o.getJSONArray("fields"), o.getLong("nonce")))
            verify(unhex(o.getString("sig")))
        }
    }.getOrDefault(false)

    /** The stand-in's proof: a hash binding a send's public inputs. */
    fun proofBinding(anchor: String, nullifier: String, extraNullifiers: List<String>, cmOuts: List<String>, fee: String) =
        hash("proof", anchor, nullifier, extraNullifiers.joinToString(","), cmOuts.joinToString(","), fee)

    fun poolRoot(leaves: List<String>, capacity: Int) = hash("root", capacity, *leaves.toTypedArray())

    // ── helpers ──

    private fun rpcMessage(action: String, fields: JSONArray, nonce: Long) =
        "$action\n${strings(fields).joinToString("\n")}\n$nonce".toByteArray()

    private fun cm(pkShield: String, value: String, blinding: String) = hash("cm", pkShield, value, blinding)

    /** epk ‖ iv ‖ AES-256-GCM of the note's JSON under SHA-256(X25519(esk, pkEnc) ‖ epk ‖ pkEnc). */
    private fun seal(pkEnc: String, value: String, blinding: String, index: Long?, memo: String): String {
        val note = JSONObject().put("value", value).put("blinding", blinding).put("index", index ?: JSONObject.NULL).put("memo", memo)
        val eph = KeyPairGenerator.getInstance("X25519", EC).generateKeyPair()
        val epk = unhex(raw(eph.public.encoded))
        val iv = random(12)
        val key = sha(x25519(eph.private, unhex(pkEnc)) + epk + unhex(pkEnc))
        return hex(epk + iv + gcm(Cipher.ENCRYPT_MODE, key, iv).doFinal(note.toString().toByteArray()))
    }

    /** The sealed note's JSON, or null when it is not the wallet's. */
    private fun open(k: Keys, ct: String): JSONObject? = runCatching {
        val b = unhex(ct)
        val epk = b.copyOf(32)
        val key = sha(x25519(k.enc.private, epk) + epk + unhex(k.pkEncrypt))
        JSONObject(String(gcm(Cipher.DECRYPT_MODE, key, b.copyOfRange(32, 44)).doFinal(b, 44, b.size - 44)))
    }.getOrNull()

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding", JCE).apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }

    private fun x25519(sk: PrivateKey, pk: ByteArray): ByteArray = KeyAgreement.getInstance("X25519", EC).run {
        init(sk)
        doPhase(KeyFactory.getInstance("X25519", EC).generatePublic(X509EncodedKeySpec(X25519_SPKI + pk)), true)
        generateSecret()
    }

    /** The key pair whose private key is [secret]: the generator takes its 32 random bytes as the key. */
    private fun pair(alg: String, secret: ByteArray): KeyPair = KeyPairGenerator.getInstance(alg, EC).run {
        initialize(NamedParameterSpec(alg), object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) { secret.copyInto(bytes) }
        })
        generateKeyPair()
    }

    /** The raw 32-byte key at the end of an X.509 encoding, hex. */
    private fun raw(x509: ByteArray) = hex(x509.copyOfRange(x509.size - 32, x509.size))

    private fun hash(vararg parts: Any) = hex(sha(parts.joinToString("|").toByteArray()))
    private fun sha(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    private fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }
}
