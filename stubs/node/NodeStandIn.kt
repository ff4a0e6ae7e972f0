// Stands in for the SIGIL node (https://primary-node.example/v1 and its fallback host) and the release host
// (https://wallet-releases.example/downloads/): one HTTPS server on 127.0.0.1 with real chain state.
package xyz.raldavex.wallet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The node and release-host stand-in. In-process: [start] (a second call while running reuses the running node),
 * [fund], [stop]. On its own: [main]. The key store is the `keystore` argument of [start], by default the system
 * property `sigil.node.keystore`, else `target/node-keystore.p12` (store and key password "standin").
 * A genesis file is `{"accounts":{"<address>":{"balance":"<atomic>","usds":"<atomic>"}}}`. Signed requests, proofs
 * and pool roots are checked with the core stand-in's own rules ([CoreWallet]).
 */
object NodeStandIn {
    const val FINALITY = 2
    private const val CAPACITY = 1024
    private val MIN_FEE = BigInteger.valueOf(1000)
    /** A share's hash, as hex, is at most this: its first 18 bits are zero. */
    private val SHARE_TARGET = "00003" + "f".repeat(59)
    private const val NATIVE = "0000000000000000000000000000000000000000000000000000000000000000"

    private class Account { var balance = BigInteger.ZERO; var usds = BigInteger.ZERO; var nonce = 0L }
    /** A queued transaction: the leaves it appends and, for a private send, its body. */
    private class Tx(val txid: String, val cms: List<String>, val cts: List<String>, val send: JSONObject?)
    /** [height] null while queued; a shield is applied at inclusion, a send once FINALITY deep. */
    private class Verdict(val height: Long? = null, val reason: String? = null, val shield: Boolean = false)
    private class Miner(val wallet: String, val rig: String, var hps: Double, var seen: Long)
    private class Stream(val wallet: String, val out: OutputStream) { val done = CountDownLatch(1) }
    private class Bad(val code: Int, msg: String) : Exception(msg)

    private val accounts = HashMap<String, Account>()
    private var height = 0L
    private val blocks = ArrayList<Pair<Long, Int>>() // (height, merge parents), the last 32
    private val mempool = ArrayList<Tx>()
    private val leaves = ArrayList<String>()
    private val ciphertexts = ArrayList<String>()
    private val roots = HashSet<String>()
    private val nullifiers = HashMap<String, Long>()
    private val shieldKeys = HashMap<String, JSONObject>()
    private val verdicts = HashMap<String, Verdict>()
    private val miners = LinkedHashMap<String, Miner>()
    private val streams = ArrayList<Stream>()
    private val seq = AtomicLong()

    private var server: HttpsServer? = null
    private var ticker: ScheduledExecutorService? = null
    private var manifest = ""
    private var apk = ByteArray(0)
    private var apkPath = ""

    /** Starts the node on 127.0.0.1:[port] with one block every [tickMs]; reuses a node already running. */
    @Synchronized
    fun start(
        port: Int = 443,
        tickMs: Long = 1000,
        versionCode: Int = 81,
        genesis: File? = null,
        keystore: String = System.getProperty("sigil.node.keystore", "target/node-keystore.p12"),
    ) {
        if (server != null) return
        genesis?.let { f ->
            val all = JSONObject(f.readText()).getJSONObject("accounts")
            for (a in all.keys()) all.getJSONObject(a).let {
                fund(a, BigInteger(it.optString("balance", "0")), BigInteger(it.optString("usds", "0")))
            }
        }
        if (roots.isEmpty()) roots += root()
        release(versionCode)
        val pass = "standin".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, pass) } }
        // TLS from the first provider (Conscrypt in a Robolectric sandbox, where the JDK's TLS breaks).
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val daemon = ThreadFactory { r -> Thread(r, "node-stand-in").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool(daemon)
            createContext("/") { handle(it) }
            start()
        }
        ticker = Executors.newSingleThreadScheduledExecutor(daemon).apply {
            scheduleAtFixedRate({ block() }, tickMs, tickMs, TimeUnit.MILLISECONDS)
            scheduleAtFixedRate({ broadcast(null, ": keepalive\n\n") }, 5, 5, TimeUnit.SECONDS)
        }
    }

    /** Stops serving and ends the event streams; the chain state stays for a later [start]. */
    @Synchronized
    fun stop() {
        ticker?.shutdownNow(); ticker = null
        streams.forEach { it.done.countDown() }; streams.clear()
        server?.stop(0); server = null
    }

    /** Adds [native] and [usds] atomic units to [address]. */
    @Synchronized
    fun fund(address: String, native: BigInteger, usds: BigInteger) {
        val a = account(address)
        a.balance += native; a.usds += usds
        if (native.signum() != 0) balanceEvent(address)
    }

    /** `main [--port N] [--tick MS] [--version-code N] [--genesis FILE] [--keystore FILE]` */
    @JvmStatic
    fun main(args: Array<String>) {
        val o = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
        start(
            port = o["--port"]?.toInt() ?: 443,
            tickMs = o["--tick"]?.toLong() ?: 1000,
            versionCode = o["--version-code"]?.toInt() ?: 81,
            genesis = o["--genesis"]?.let(::File),
            keystore = o["--keystore"] ?: System.getProperty("sigil.node.keystore", "target/node-keystore.p12"),
        )
        println("node stand-in on 127.0.0.1:${o["--port"] ?: 443}")
        Thread.currentThread().join()
    }

    private fun hash(vararg parts: Any) = hex(MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString("|").toByteArray()))

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun root() = CoreWallet.poolRoot(leaves, CAPACITY)

    private fun account(addr: String) = accounts.getOrPut(addr.lowercase()) { Account() }

    private fun strings(a: JSONArray?) = List(a?.length() ?: 0) { a!!.get(it).toString() }

    /** Signs the served manifest; a test may swap in a wrong signer to see a bad signature refused. */
    @Volatile var signRelease: (String) -> String = CoreStandIn::signManifest

    /** The release: a small zip as the APK, its manifest, served with the manifest's signature. */
    private fun release(versionCode: Int) {
        val version = "1.13.${versionCode - 72}"
        apk = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("classes.dex"))
                z.write(ByteArray(200_000).also { Random(versionCode.toLong()).nextBytes(it) })
            }
        }.toByteArray()
        apkPath = "/downloads/sigil-wallet-$version.apk"
        manifest = JSONObject().put("version", version).put("versionCode", versionCode)
            .put("url", "https://wallet-releases.example$apkPath")
            .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))).put("size", apk.size)
            .put("notes", "Stand-in release $version.").put("minSdk", 26).toString()
    }

    /** One block: includes or rejects every queued transaction. */
    private fun block() {
        val note = synchronized(this) {
            height++
            var included = 0
            val before = leaves.size
            for (tx in mempool) {
                val reason = tx.send?.let { rejection(it) }
                if (reason != null) { verdicts[tx.txid] = Verdict(reason = reason); continue }
                tx.send?.let { s -> (listOf(s.optString("nullifier")) + strings(s.optJSONArray("extra_nullifiers")))
                    .forEach { nullifiers[it] = height } }
                leaves += tx.cms; ciphertexts += tx.cts
                verdicts[tx.txid] = Verdict(height, shield = tx.send == null)
                included++
            }
            mempool.clear()
            roots += root()
            blocks += height to maxOf(1, included)
            if (blocks.size > 32) blocks.removeAt(0)
            if (leaves.size > before) "event: note\ndata: ${JSONObject().put("height", height)}\n\n" else null
        }
        note?.let { broadcast(null, it) }
    }

    /** Why a private send is refused, or null when it may be included. */
    private fun rejection(s: JSONObject): String? {
        val anchor = s.optString("anchor")
        val nf = s.optString("nullifier")
        val extra = strings(s.optJSONArray("extra_nullifiers"))
        val fee = s.optString("fee")
        if (anchor !in roots) return "unknown anchor"
        if (s.optString("proof") != CoreWallet.proofBinding(anchor, nf, extra, strings(s.optJSONArray("cm_outs")), fee)) {
            return "bad proof binding"
        }
        if ((fee.toBigIntegerOrNull() ?: BigInteger.ZERO) < MIN_FEE) return "fee too low"
        val seen = HashSet<String>()
        for (n in listOf(nf) + extra) if (n in nullifiers || !seen.add(n)) return "nullifier already spent: $n"
        return null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = ex.requestBody.readBytes()
            when {
                path == "/downloads/sigil-wallet-latest.json" -> reply(ex, 200, manifest.toByteArray(), "application/json")
                path == "/downloads/sigil-wallet-latest.json.sig2" ->
                    reply(ex, 200, signRelease(manifest).toByteArray(), "text/plain")
                path == apkPath -> reply(ex, 200, apk, "application/vnd.android.package-archive")
                path == "/v1/events" -> events(ex, query["wallet"].orEmpty().lowercase())
                else -> reply(ex, 200, synchronized(this) { api(ex.requestMethod, path.removePrefix("/v1"), query, body,
                    ex.requestHeaders.getFirst("Content-Type").orEmpty()) })
            }
        } catch (e: Bad) {
            reply(ex, e.code, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            reply(ex, 400, JSONObject().put("error", e.message ?: e.javaClass.simpleName))
        } finally {
            ex.close()
        }
    }

    private fun api(method: String, path: String, q: Map<String, String>, body: ByteArray, type: String): JSONObject {
        val seg = path.split("/").drop(1)
        val arg = seg.lastOrNull().orEmpty()
        return when {
            method == "GET" && path == "/tip" -> JSONObject().put("height", height)
            method == "GET" && seg.size == 2 && seg[0] == "account" -> accounts[arg.lowercase()].let {
                JSONObject().put("balance", (it?.balance ?: 0).toString()).put("usds", (it?.usds ?: 0).toString())
                    .put("usds_decimals", 6).put("nonce", it?.nonce ?: 0)
            }
            method == "POST" && path == "/tx" -> tx(String(body, Charsets.UTF_8))
            method == "GET" && seg.size == 3 && path.startsWith("/shielded/address/") ->
                shieldKeys[arg.lowercase()] ?: throw Bad(404, "no shield keys")
            method == "GET" && path == "/shielded/anchor" ->
                JSONObject().put("root", root()).put("notes", leaves.size).put("capacity", CAPACITY).put("epoch", 0)
            method == "GET" && path == "/shielded/leaves" -> {
                val from = (q["from"]?.toInt() ?: 0).coerceIn(0, leaves.size)
                JSONObject().put("from", from).put("leaves", JSONArray(leaves.subList(from, leaves.size)))
                    .put("ciphertexts", JSONArray(ciphertexts.subList(from, leaves.size))).put("total", leaves.size)
            }
            method == "GET" && seg.size == 3 && path.startsWith("/shielded/nullifier/") -> {
                // Reads as spent once its block is final, as a settled spend does on the node.
                val at = nullifiers[arg]?.takeIf { it + FINALITY <= height }
                JSONObject().put("spent", at != null).put("height", at ?: JSONObject.NULL)
            }
            method == "POST" && path == "/shielded/send" -> send(body, type)
            method == "GET" && seg.size == 3 && path.startsWith("/shielded/tx/") -> status(arg)
            method == "GET" && path == "/mining" -> mining()
            method == "POST" && path == "/mining/share" -> {
                // A share: SHA-256 of "wallet|rig|height|nonce" at or below the target, on one of the recent blocks.
                val s = JSONObject(String(body, Charsets.UTF_8))
                val (wallet, rig, at) = Triple(s.getString("wallet"), s.getString("rig"), s.getLong("height"))
                if (at !in height - blocks.size..height) throw Bad(400, "not on a recent block: height $at, tip $height")
                if (hash(wallet, rig, at, s.getLong("nonce")) > SHARE_TARGET) throw Bad(400, "share above the target")
                miners.getOrPut("$wallet/$rig") { Miner(wallet, rig, 0.0, 0) }
                    .apply { hps = s.getDouble("hps"); seen = System.currentTimeMillis() }
                mining()
            }
            method == "GET" && path == "/mesh" -> JSONObject().put("peer_count", streams.size)
            method == "GET" && path == "/dag/recent" -> JSONObject().put("blocks", JSONArray(blocks.reversed().map {
                JSONObject().put("height", it.first).put("is_blue", true).put("merge_parents", it.second)
            }))
            else -> throw Bad(404, "not found")
        }
    }

    /** The rigs, their reported rates, and the work: the height to mine on and the share target. */
    private fun mining(): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("height", height).put("target", SHARE_TARGET)
            .put("net_hps", miners.values.sumOf { it.hps }).put("miners", JSONArray(miners.values.map {
                JSONObject().put("rig", it.rig).put("hash_rate", it.hps)
                    .put("last_seen_secs_ago", (now - it.seen) / 1000).put("kind", "cpu").put("wallet", it.wallet)
            }))
    }

    /** Checks a signed request (signature by its address, nonce above the last one, then stored). */
    private fun signed(text: String, vararg actions: String): Triple<String, String, List<String>> {
        val r = JSONObject(text)
        val action = r.getString("action")
        val fields = strings(r.getJSONArray("fields"))
        val nonce = r.getLong("nonce")
        val addr = r.getString("address").lowercase()
        if (!CoreWallet.verifyRpc(text)) throw Bad(400, "bad signature")
        if (action !in actions) throw Bad(400, "unknown action: $action")
        val a = account(addr)
        if (nonce <= a.nonce) throw Bad(400, "stale nonce")
        a.nonce = nonce
        return Triple(addr, action, fields)
    }

    private fun tx(text: String): JSONObject {
        val (addr, action, f) = signed(text, "publish_keys", "shield")
        val txid = hash("tx", text)
        if (action == "publish_keys") {
            shieldKeys[addr] = JSONObject().put("pk_shield", f[0]).put("pk_encrypt", f[1])
        } else {
            val amount = f[0].toBigInteger()
            val a = account(addr)
            if (amount.signum() <= 0) throw Bad(400, "bad amount")
            if (amount > a.balance) throw Bad(400, "insufficient balance")
            a.balance -= amount
            balanceEvent(addr)
            mempool += Tx(txid, listOf(f[1]), listOf(f[2]), null)
            verdicts[txid] = Verdict()
        }
        return JSONObject().put("txid", txid)
    }

    /** A private send, as an SGP1 frame (magic, LE length, metadata, raw proof) or as JSON. */
    private fun send(body: ByteArray, type: String): JSONObject {
        val s = if (type.startsWith("application/octet-stream")) {
            if (body.size < 8 || String(body, 0, 4) != "SGP1") throw Bad(400, "binary upload: not an SGP1 frame")
            val len = (0..3).sumOf { (body[4 + it].toInt() and 0xff) shl (8 * it) }
            if (len < 0 || 8 + len > body.size) throw Bad(400, "binary upload: metadata length out of range")
            JSONObject(String(body, 8, len, Charsets.UTF_8)).put("proof", hex(body.copyOfRange(8 + len, body.size)))
        } else JSONObject(String(body, Charsets.UTF_8))
        val outs = strings(s.getJSONArray("cm_outs"))
        val cts = strings(s.getJSONArray("note_ciphertexts"))
        if (cts.size != outs.size) throw Bad(400, "note_ciphertexts do not match cm_outs")
        val txid = hash("tx", s.getString("nullifier"), outs.joinToString(","))
        // Admission refuses what it can see now, as a node's mempool does; inclusion checks again.
        if (txid !in verdicts) verdicts[txid] = rejection(s)?.let { Verdict(reason = it) }
            ?: Verdict().also { mempool += Tx(txid, outs, cts, s) }
        return JSONObject().put("txid", txid)
    }

    private fun status(txid: String): JSONObject {
        val v = verdicts[txid] ?: return JSONObject().put("status", "unknown")
        val o = JSONObject()
        return when {
            v.reason != null -> o.put("status", "rejected").put("reason", v.reason)
            v.height == null -> o.put("status", "pending").put("reason", "queued")
            v.shield || height >= v.height + FINALITY -> o.put("status", "applied").put("height", v.height)
            else -> o.put("status", "pending").put("reason", "in block ${v.height}, awaiting finality").put("height", v.height)
        }
    }

    private fun balanceEvent(addr: String) = broadcast(addr.lowercase(), balanceText(addr))

    private fun balanceText(addr: String): String {
        val data = JSONObject().put("wallet", addr.lowercase()).put("token", NATIVE)
            .put("balance", (accounts[addr.lowercase()]?.balance ?: BigInteger.ZERO).toString()).put("height", height)
        return "event: balance\nid: ${seq.incrementAndGet()}\ndata: $data\n\n"
    }

    /** Writes [text] to every open stream, or only to those of [wallet]; drops streams that fail. */
    private fun broadcast(wallet: String?, text: String) = synchronized(this) {
        streams.removeAll { s ->
            (wallet == null || s.wallet == wallet) && runCatching { s.out.write(text.toByteArray()); s.out.flush() }
                .onFailure { s.done.countDown() }.isFailure
        }
    }

    private fun events(ex: HttpExchange, wallet: String) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val s = Stream(wallet, ex.responseBody)
        synchronized(this) {
            s.out.write((": keepalive\n\n" + balanceText(wallet)).toByteArray()); s.out.flush()
            streams += s
        }
        s.done.await()
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) =
        reply(ex, code, json.toString().toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
