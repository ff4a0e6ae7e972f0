/*
 * Pins CoinTag's text forms: the sigil URI, the web link with its accepted heads, and search
 * within text, across versions and generations. Parsing ignores case and surrounding spaces and
 * skips unknown parameters. It returns null for a wrong path, a missing or short key, a
 * non-numeric amount, or an unknown version or generation.
 */
package xyz.raldavex.wallet.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger

class CoinTagTest {
    /**
     * The key is 64 hex characters.
     */
    private val k = "0f".repeat(32)
    private val v1 = CoinTag(k, BigInteger("5000000"), CoinTag.CHAIN)

    @Test fun parsesUriAndLinkForms() {
        assertEquals("sigil:coin?v=1&k=$k&a=5000000&n=sigil-g3", v1.toUri())
        assertEquals(v1, CoinTag.parse(v1.toUri()))
        assertEquals(v1, CoinTag.parse(" SIGIL://coin?v=1&k=${k.uppercase()}&a=5000000&n=sigil-g3&future=x "))
        // With no v or n, the tag defaults to NETWORK and GEN_V1 and has no amount.
        assertEquals(CoinTag(k, null, CoinTag.NETWORK, CoinTag.GEN_V1), CoinTag.parse("sigil:coin?k=$k"))
        assertNull(CoinTag.parse("sigil:other?k=$k"))
        assertNull(CoinTag.parse("sigil:coin?v=1&a=5"))
        assertNull(CoinTag.parse("sigil:coin?k=${k.drop(2)}"))
        assertNull(CoinTag.parse("sigil:coin?k=$k&a=lots"))
    }

    @Test fun acceptsEveryLinkHead() {
        assertTrue(v1.toLink().startsWith(CoinTag.LINK_PREFIX))
        assertEquals(v1, CoinTag.parse(v1.toLink()))
        val q = "v=1&k=$k&a=5000000&n=sigil-g3"
        for (head in listOf("https://raldavex.org/claim.html#", "HTTP://raldavex.org/claim.html#", "raldavex.org/claim.html#"))
            assertEquals(head, v1, CoinTag.parse(head + q))
        // Only the known host is accepted.
        assertNull(CoinTag.parse("https://example.org/claim.html#$q"))
        // find pulls the link out of prose and stops before the closing parenthesis.
        assertEquals(v1, CoinTag.find("tap ${v1.toLink()}), then wait"))
        assertNull(CoinTag.find("no coin here"))
    }

    @Test fun versionsAndGenerations() {
        val v7 = CoinTag(k, null, CoinTag.CHAIN, CoinTag.GEN_V7)
        assertTrue(v7.isV7)
        // A generation-7 tag writes v=2 and g=7, and omits a because it has no amount.
        assertEquals("sigil:coin?v=2&k=$k&n=sigil-g3&g=7", v7.toUri())
        assertEquals(v7, CoinTag.parse(v7.toUri()))
        assertEquals(v7, CoinTag.parse(v7.toLink()))
        assertEquals(CoinTag.GEN_V1, CoinTag.parse("sigil:coin?v=2&k=$k&g=1")!!.generation)
        assertNull(CoinTag.parse("sigil:coin?v=3&k=$k"))
        assertNull(CoinTag.parse("sigil:coin?v=x&k=$k"))
        assertNull(CoinTag.parse("sigil:coin?k=$k&g=3"))
    }
}
