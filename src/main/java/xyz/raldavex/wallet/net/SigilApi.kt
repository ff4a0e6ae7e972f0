package xyz.raldavex.wallet.net

import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import xyz.raldavex.wallet.core.SigilCore

internal fun JSONArray?.toHexPrefix(): String {
    if (this == null) return ""
    // At most the first four elements are used, giving up to 8 hex characters. A null array gives
    // an empty string.
    val n = length().coerceAtMost(4)
    val sb = StringBuilder(n * 2)
    // Masked to one byte, so -1 gives "ff" and 256 gives "00".
    for (i in 0 until n) sb.append("%02x".format(optInt(i) and 0xFF))
    return sb.toString()
}

internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}

/**
 * The node client. Every call blocks; an HTTP error answer throws [IOException] carrying the
 * node's `error` text.
 */
class SigilApi(private val base: String = debugOverrideBase() ?: "https://primary-node.example/v1") {
    data class Account(val balance: BigInteger, val usds: BigInteger, val usdsDecimals: Int, val nonce: Long)
    data class Anchor(val root: String, val notes: Int, val capacity: Int, val epoch: Int)
    data class Leaves(val leaves: List<String>, val ciphertexts: List<String>, val total: Int)
    data class TxStatus(val status: String, val reason: String?, val height: Long?)
    data class Miner(val rig: String, val hashRate: Double, val lastSeenSecsAgo: Long, val kind: String, val wallet: String)
    data class MiningView(val height: Long, val netHps: Double, val miners: List<Miner>)
    data class Mesh(val peerCount: Int)
    data class DagBlock(val height: Long, val isBlue: Boolean, val mergeParents: Int)

    /** The chain tip height, or null when the node cannot be reached. */
    fun tipHeight(): Long? = runCatching { get("/tip").getLong("height") }.getOrNull()

    fun account(addr: String): Account = get("/account/$addr").let {
        Account(BigInteger(it.getString("balance")), BigInteger(it.getString("usds")),
            it.optInt("usds_decimals", 6), it.optLong("nonce"))
    }

    /** Posts a signed request; returns its txid. */
    fun submit(signedJson: String): String =
        ok(call("POST", "/tx", signedJson.toByteArray(Charsets.UTF_8), JSON)).getString("txid")

    /** The published shield keys of [addr], or null when none are published. */
    fun shieldedAddress(addr: String): SigilCore.ShieldKeys? {
        val r = call("GET", "/shielded/address/$addr")
        if (r.first == HttpURLConnection.HTTP_NOT_FOUND) return null
        return ok(r).let { SigilCore.ShieldKeys(it.getString("pk_shield"), it.getString("pk_encrypt")) }
    }

    fun shieldedAnchor(): Anchor = get("/shielded/anchor").let {
        Anchor(it.getString("root"), it.getInt("notes"), it.getInt("capacity"), it.optInt("epoch"))
    }

    /** Leaves and their note ciphertexts from leaf [from] on. */
    fun leaves(from: Int): Leaves = get("/shielded/leaves?from=$from").let {
        Leaves(it.getJSONArray("leaves").toStringList(), it.getJSONArray("ciphertexts").toStringList(), it.getInt("total"))
    }

    /** Whether [nf] is in the node's nullifier set. */
    fun nullifier(nf: String): Boolean = get("/shielded/nullifier/$nf").getBoolean("spent")

    /**
     * Uploads a built private send as the SGP1 frame of [ProofUpload]; when there is no frame or the
     * node refuses the framing, the JSON body is posted instead. Returns the txid.
     */
    fun sendPrivate(body: JSONObject): String {
        ProofUpload.frame(body)?.let { frame ->
            val r = call("POST", "/shielded/send", frame, ProofUpload.CONTENT_TYPE)
            if (r.first < 400) return JSONObject(r.second).getString("txid")
            val error = errorOf(r)
            if (!ProofUpload.isFramingRefusal(error)) throw IOException(error)
        }
        return ok(call("POST", "/shielded/send", body.toString().toByteArray(Charsets.UTF_8), JSON)).getString("txid")
    }

    fun txStatus(txid: String): TxStatus = get("/shielded/tx/$txid").let {
        TxStatus(it.getString("status"), if (it.isNull("reason")) null else it.getString("reason"),
            if (it.isNull("height")) null else it.getLong("height"))
    }

    fun miningView(): MiningView = get("/mining").let { o ->
        val miners = o.optJSONArray("miners") ?: JSONArray()
        MiningView(o.getLong("height"), o.optDouble("net_hps", 0.0), (0 until miners.length()).map {
            val m = miners.getJSONObject(it)
            Miner(m.getString("rig"), m.optDouble("hash_rate", 0.0), m.optLong("last_seen_secs_ago"),
                m.optString("kind"), m.optString("wallet"))
        })
    }

    fun mesh(): Mesh = Mesh(get("/mesh").getInt("peer_count"))

    /** Recent blocks, newest first. */
    fun dagRecent(): List<DagBlock> = get("/dag/recent").getJSONArray("blocks").let { a ->
        (0 until a.length()).map {
            val b = a.getJSONObject(it)
            DagBlock(b.getLong("height"), b.getBoolean("is_blue"), b.getInt("merge_parents"))
        }
    }

    private fun get(path: String): JSONObject = ok(call("GET", path))

    private fun ok(r: Pair<Int, String>): JSONObject =
        if (r.first < 400) JSONObject(r.second) else throw IOException(errorOf(r))

    private fun errorOf(r: Pair<Int, String>): String =
        runCatching { JSONObject(r.second).getString("error") }.getOrElse { "HTTP ${r.first}" }

    /** One request: the status code and the body text (the error body on a 4xx/5xx answer). */
    private fun call(method: String, path: String, body: ByteArray? = null, type: String = JSON): Pair<Int, String> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = CONNECT_MS
            c.readTimeout = READ_MS
            c.setRequestProperty("Accept", JSON)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return code to text
        } finally {
            c.disconnect()
        }
    }

    private companion object {
        const val JSON = "application/json"
        const val CONNECT_MS = 12_000
        const val READ_MS = 20_000
    }
}
