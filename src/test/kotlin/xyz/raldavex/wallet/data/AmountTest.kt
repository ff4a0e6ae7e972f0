/*
 * Pins Amount's text rules for values held as integers with ten decimal places. Formatting
 * truncates rather than rounds, drops trailing zeros, and groups the integer part with thin
 * spaces. Parsing accepts a comma or a dot and at most ten significant decimals.
 */
package xyz.raldavex.wallet.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.math.BigInteger

class AmountTest {
    private val t = "\u2009"

    @Test fun formatTruncatesAndStripsZeros() {
        // 12345678901 units is 1.2345678901, and at four places the tail is cut, not rounded.
        assertEquals("1.2345", Amount.format(BigInteger("12345678901"), 4))
        assertEquals("1.2345678901", Amount.format(BigInteger("12345678901")))
        assertEquals("10", Amount.format(BigInteger("100000000000")))
        assertEquals("0", Amount.format(BigInteger.ZERO))
        assertEquals("0.5", Amount.format(" 5000000000 "))
        // Text that is not a number formats as 0.
        assertEquals("0", Amount.format("junk"))
    }

    @Test fun groupsIntegerPartInThrees() {
        assertEquals("1${t}234${t}567.89", Amount.formatGrouped(BigInteger("12345678900000000")))
        // Grouped output keeps at most four decimals, truncated.
        assertEquals("123.0001", Amount.formatGrouped(BigInteger("1230001999999")))
        assertEquals("1${t}234.5678901234", Amount.formatFull(BigInteger("12345678901234")))
        assertEquals("123${t}456.0000000000", Amount.formatFull(BigInteger("1234560000000000")))
        assertEquals("0.0000000000", Amount.formatFull(BigInteger.ZERO))
    }

    @Test fun parseAcceptsTenDecimalsAtMost() {
        assertEquals(BigInteger("5000000000"), Amount.parse(" 0,5 "))
        assertEquals(BigInteger("12340000000000"), Amount.parse("1 234"))
        assertEquals(BigInteger("12340000000000"), Amount.parse("1${t}234"))
        assertEquals(BigInteger.ONE, Amount.parse("0.0000000001"))
        // Decimals beyond the tenth are allowed only when they are zeros.
        assertEquals(BigInteger("1000000000"), Amount.parse("0.10000000000"))
        assertNull(Amount.parse("0.00000000001"))
        assertNull(Amount.parse("-1"))
        assertNull(Amount.parse("  "))
        assertNull(Amount.parse("1.2.3"))
        assertNull(Amount.parse("abc"))
    }
}
