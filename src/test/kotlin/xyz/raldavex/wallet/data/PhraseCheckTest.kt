/*
 * Feeds PhraseCheck.isShort word counts, prefixes and hex-like strings, and feeds
 * ActivityState.parse known, mixed-case, unknown and null names.
 */
package xyz.raldavex.wallet.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** PhraseCheck and ActivityState.parse: the two small text rules of data/. */
class PhraseCheckTest {
    private fun words(n: Int) = List(n) { "word" }.joinToString(" ")

    /**
     * Eleven words are short, with or without "v1:". Twelve words count as enough however they are
     * spaced. Other prefixes, 64-character hex keys and blank or null input are never flagged,
     * while 63 letters with no spaces are.
     */
    @Test fun flagsOnlyShortMnemonics() {
        assertTrue(PhraseCheck.isShort(words(11)))
        assertFalse(PhraseCheck.isShort(" " + words(12).replace(" ", " \n\t")))
        assertTrue(PhraseCheck.isShort("v1:" + words(11)))
        assertFalse(PhraseCheck.isShort("V1:" + words(12)))
        assertFalse(PhraseCheck.isShort("v2:short"))
        assertFalse(PhraseCheck.isShort("MM2:short"))
        assertFalse(PhraseCheck.isShort("0x" + "a".repeat(64)))
        assertFalse(PhraseCheck.isShort("A".repeat(64)))
        assertTrue(PhraseCheck.isShort("a".repeat(63)))
        assertFalse(PhraseCheck.isShort(null))
        assertFalse(PhraseCheck.isShort("  "))
    }

    @Test fun activityStateParse() {
        assertEquals(ActivityState.CONFIRMED, ActivityState.parse("confirmed"))
        assertEquals(ActivityState.SUBMITTED, ActivityState.parse("Submitted"))
        // Anything not recognised, null included, parses as FAILED.
        assertEquals(ActivityState.FAILED, ActivityState.parse("bogus"))
        assertEquals(ActivityState.FAILED, ActivityState.parse(null))
    }
}
