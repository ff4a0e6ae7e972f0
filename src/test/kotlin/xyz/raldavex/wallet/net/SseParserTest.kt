package xyz.raldavex.wallet.net

import org.junit.Assert.assertEquals
import org.junit.Test

class SseParserTest {
    @Test fun assemblesEventsLineByLine() {
        val p = SseParser()
        fun feed(vararg lines: String) = lines.map { p.line(it) }
        assertEquals(
            listOf(null, null, null, null, null, SseParser.Event("balance", "a\n b", "7")),
            feed(": comment", "event: balance", "id: 7", "data: a", "data:  b\r", "\r"),
        )
        // Default kind, last id kept.
        assertEquals(SseParser.Event("message", "x", "7"), feed("data:x", "").last())
        // A blank line without data dispatches nothing but clears the kind; a bare "data" is empty data.
        assertEquals(listOf(null, null, null, SseParser.Event("message", "", "7")), feed("event: ping", "", "data", ""))
        // An id holding NUL is ignored.
        assertEquals(SseParser.Event("message", "y", "7"), feed("id: a\u0000b", "data: y", "").last())
    }
}
