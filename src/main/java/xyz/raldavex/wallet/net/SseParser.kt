package xyz.raldavex.wallet.net

/**
 * Incremental parser for the `text/event-stream` wire format: blank line ends an event,
 * lines starting with `:` are comments, and multiple `data:` lines are joined with newlines.
 */
internal class SseParser {
    data class Event(val kind: String, val data: String, val id: String?)

    private val data = StringBuilder()
    private var id: String? = null
    private var kind: String? = null
    private var hasData = false

    /** Feeds one line; returns a completed [Event] only on the blank
     * line that terminates it — every other line yields `null`. */
    fun line(raw: String): Event? {
        // Strips the CR left by CRLF line endings.
        val l = raw.removeSuffix("\r")
        if (l.isEmpty()) {
            // A blank line with no data dispatches nothing but still clears the event type; the
            // last id is kept.
            if (!hasData) {
                kind = null
                return null
            }
            val ev = Event(kind ?: "message", data.toString(), id)
            kind = null
            data.setLength(0)
            hasData = false
            return ev
        }
        if (l.startsWith(":")) return null
        val colon = l.indexOf(':')
        val field = if (colon < 0) l else l.substring(0, colon)
        // Only one leading space is dropped, so "data:  x" yields " x".
        val value = if (colon < 0) "" else l.substring(colon + 1).let {
            if (it.startsWith(" ")) it.substring(1) else it
        }
        when (field) {
            "data" -> {
                // Lines "data: a" and "data: b" join as "a\nb", with no trailing newline.
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
            "event" -> kind = value
            "id" -> if (!value.contains('\u0000')) id = value
        }
        return null
    }
}
