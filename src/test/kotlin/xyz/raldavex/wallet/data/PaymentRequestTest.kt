/*
 * Checks the URI form of PaymentRequest: toUri and parse round-trip. parse forgives case,
 * whitespace, unknown parameters and bad escapes. It rejects a bad amount, address or scheme, and
 * drops malformed keys.
 */
package xyz.raldavex.wallet.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger

class PaymentRequestTest {
    private val a = "ab".repeat(32)
    private val s = "cd".repeat(32)
    private val e = "ef".repeat(32)

    @Test fun roundTripsThroughUri() {
        // With both 64-character keys present the request is self-contained. The text fields hold
        // characters that a URI must escape.
        val r = PaymentRequest(a, BigInteger("5000000000"), "Café & co", "a=b&c d%", "ref 1", s, e)
        assertTrue(r.isSelfContained)
        assertEquals(r, PaymentRequest.parse(r.toUri()))
        assertEquals("sigil:$a", PaymentRequest(a).toUri())
        assertEquals(PaymentRequest(a), PaymentRequest.parse(" ${a.uppercase()} "))
        assertEquals(
            PaymentRequest(a, label = "x", message = "hi", pkShield = s),
            PaymentRequest.parse("SIGIL://${a.uppercase()}?LABEL=x&message=hi&S=${s.uppercase()}&foo=1&noeq"),
        )
        assertEquals("%zz", PaymentRequest.parse("sigil:$a?label=%zz")!!.label)
        // A 99-character label is cut to 80 characters.
        assertEquals(80, PaymentRequest.parse("sigil:$a?label=${"x".repeat(99)}")!!.label!!.length)
    }

    @Test fun badAmountRejectsButBadKeysDrop() {
        assertNull(PaymentRequest.parse("sigil:$a?amount=1.5"))
        assertNull(PaymentRequest.parse("sigil:$a?label=x&amount="))
        // The malformed s key and the e key that is one character short are dropped rather than
        // fatal, so the request is no longer self-contained.
        val r = PaymentRequest.parse("sigil:$a?amount=7&s=xyz&e=${e.dropLast(1)}")!!
        assertEquals(BigInteger("7"), r.amount)
        assertNull(r.pkShield)
        assertNull(r.pkEncrypt)
        assertFalse(r.isSelfContained)
        assertNull(PaymentRequest.parse("sigil:${a.drop(1)}"))
        assertNull(PaymentRequest.parse("other:$a"))
        assertNull(PaymentRequest.parse(null))
    }
}
