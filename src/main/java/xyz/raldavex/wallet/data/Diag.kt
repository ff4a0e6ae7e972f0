package xyz.raldavex.wallet.data

import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

// ═════════════════════════════════════════════════════════════════════════
//  DIAGNOSTICS — a tiny in-process ring buffer of the most recent log
//  lines, observable through `recent` and copyable through `dump()`.
//

object Diag {
    private const val CAP = 300
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    val recent = MutableStateFlow<List<String>>(emptyList())

    @Synchronized
    fun log(msg: String) {
        lines.addLast("${fmt.format(Date())} $msg")
        while (lines.size > CAP) lines.removeFirst()
        recent.value = lines.toList()
        Log.i("SigilWallet", msg)
    }

    /** Run [block], log its elapsed time and any failure, rethrow on error. */
    inline fun <T> timed(label: String, block: () -> T): T {
        val t = SystemClock.elapsedRealtime()
        var err = ""
        try {
            return block()
        } catch (e: Throwable) {
            err = "FAILED: ${e.javaClass.simpleName}: ${e.message?.take(160)}"
            throw e
        } finally {
            log("$label: ${SystemClock.elapsedRealtime() - t}ms$err")
        }
    }

    fun dump(): String = synchronized(this) { lines.joinToString("\n") }
}
