package xyz.raldavex.wallet.net

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import xyz.raldavex.wallet.data.Diag

/**
 * Keeps the wallet inside a node's `/events` SSE stream
 * (kinds=balance,note&wallet=) and fans everything into [Listener] callbacks.
 *
 * Reconnect/fallback rules:
 *  • One stream, one host at a time; each failed attempt switches between the
 *    primary base and its fallback.
 *  • Exponential backoff 1s → 30s; after four consecutive failures the stream
 *    waits out one 10-minute REST window, then retries.
 */
class LiveEvents(
    private val wallet: String,
    private val primary: String,
    private val listener: Listener,
    private val log: (String) -> Unit = { Diag.log(it) },
) {
    interface Listener {
        /** A confirmed native-balance snapshot for the active wallet. */
        fun onBalance(balance: BigInteger, height: Long)

        /** A note event at the given height (-1 when absent). */
        fun onNote(height: Long)

        /** The server signalled a lagged stream. */
        fun onLagged()

        /** Whether the stream is currently up. */
        fun onLive(up: Boolean)
    }

    @Volatile
    private var conn: HttpURLConnection? = null

    @Volatile
    private var job: Job? = null

    val running: Boolean get() = job?.isActive == true

    fun start(scope: CoroutineScope) {
        // Calling start while the loop is still active is a no-op, so only one stream runs at a
        // time.
        if (job?.isActive == true) return
        job =
            scope.launch(Dispatchers.IO) {
                var consecutiveFails = 0
                var onFallback = false
                var backoffMs = MIN_BACKOFF_MS
                while (isActive) {
                    // The fallback host is used only when the primary is the built-in node; any
                    // other primary is retried as-is on every attempt.
                    val base =
                        if (onFallback && primary == "https://primary-node.example/v1") {
                            "https://fallback-node.example/v1"
                        } else {
                            primary
                        }
                    val connected =
                        try {
                            // Any exception counts as a failed attempt, even after the stream was
                            // announced up. That includes a read timeout after 20s with no line.
                            readOnce(base)
                        } catch (e: Throwable) {
                            if (isActive) log("live: stream from ${hostOf(base)} ended: ${e.message?.take(120)}")
                            false
                        }
                    // Reported after every attempt, including ones that were up, so listeners
                    // never see a stale "up".
                    listener.onLive(false)
                    // On cancellation the loop exits here, so it neither counts a failure nor
                    // sleeps.
                    if (!isActive) break
                    if (connected) {
                        // A stream that was announced as up earns a fresh budget.
                        consecutiveFails = 0
                        backoffMs = MIN_BACKOFF_MS
                    } else {
                        // The host flips only on failure; after a successful stream the same host
                        // is retried.
                        consecutiveFails++
                        onFallback = !onFallback
                    }
                    // Backoff keeps doubling across the rest window. Four failures wait 1s, 2s, 4s
                    // and then 10 minutes; the next failure waits 16s, then 30s.
                    val wait =
                        if (consecutiveFails >= GIVE_UP_AFTER) {
                            consecutiveFails = 0 // the REST window restarts the ladder
                            REST_MS
                        } else {
                            backoffMs
                        }
                    delay(wait)
                    backoffMs = minOf(backoffMs * 2, MAX_BACKOFF_MS)
                }
            }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Cancelling does not interrupt a blocking readLine, so closing the connection is what
        // ends the read. It runs off the calling thread.
        conn?.let { c -> Thread { runCatching { c.disconnect() } }.start() }
        // Fires even when nothing was running.
        listener.onLive(false)
    }

    private fun readOnce(base: String): Boolean {
        val c =
            (URL("$base/events?kinds=balance,note&wallet=$wallet").openConnection() as HttpURLConnection)
                .apply {
                    connectTimeout = CONNECT_MS
                    readTimeout = READ_MS
                    setRequestProperty("Accept", "text/event-stream")
                    setRequestProperty("Accept-Encoding", "identity")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("User-Agent", "SigilWallet-Android/1.13.8")
                }
        // Published so stop() can close it from another thread.
        conn = c
        try {
            val code = c.responseCode
            val ct = c.contentType.orEmpty()
            // A non-200 answer or a non-SSE content type counts as a failed attempt. A missing
            // content type reads as empty.
            if (code != HttpURLConnection.HTTP_OK || !ct.contains("event-stream", true)) {
                // No event stream here: polling stays in charge.
                log("live: ${hostOf(base)} answered HTTP $code ($ct) — staying on polling")
                return false
            }
            var announced = false
            var dispatchedAny = false
            c.inputStream.bufferedReader().use { reader ->
                val parser = SseParser()
                while (true) {
                    // A clean close returns the announced flag. Ending before the stream was
                    // announced up counts as a failure.
                    val line = reader.readLine() ?: break // server closed — reconnect
                    val comment = line.startsWith(":")
                    val ev = parser.line(line)
                    val dispatched = ev != null && dispatch(ev)
                    if (dispatched) dispatchedAny = true
                    // Announce "up" only after a balance push was applied and the
                    // stream then carried more traffic (a keepalive comment,
                    // another event, or a balance event with an id).
                    if (!announced && dispatchedAny &&
                        (comment || (ev != null && !dispatched) || (dispatched && ev?.id != null))
                    ) {
                        announced = true
                        log("live: stream up via ${hostOf(base)}")
                        listener.onLive(true)
                    }
                }
            }
            return announced
        } finally {
            runCatching { c.disconnect() }
            // A start() after stop() may already have published its own connection.
            if (conn === c) conn = null
        }
    }

    private fun dispatch(ev: SseParser.Event): Boolean {
        when (ev.kind) {
            "lagged" -> listener.onLagged()
            "balance" -> {
                // A malformed JSON payload is dropped without ending the stream.
                val j = runCatching { JSONObject(ev.data) }.getOrNull() ?: return false
                // Ignore events for any other wallet.
                if (!j.optString("wallet").equals(wallet, ignoreCase = true)) return false
                if (j.optString("token") != NATIVE_TOKEN) return false // native token only
                val balance = j.optString("balance").toBigIntegerOrNull() ?: return false
                listener.onBalance(balance, j.optLong("height", -1))
                return true
            }
            "note" -> listener.onNote(runCatching { JSONObject(ev.data) }.getOrNull()?.optLong("height", -1) ?: -1)
        }
        // Lagged, note and rejected balance events return false. In readOnce they still count as
        // later traffic for the "up" announcement.
        return false
    }

    // A base that fails to parse is logged whole.
    private fun hostOf(base: String): String = runCatching { URL(base).host }.getOrElse { base }

    companion object {
        const val NATIVE_TOKEN = "0000000000000000000000000000000000000000000000000000000000000000"
        private const val MIN_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val GIVE_UP_AFTER = 4
        private const val REST_MS = 600_000L // REST window before retrying
        private const val CONNECT_MS = 12_000
        private const val READ_MS = 20_000
    }
}
