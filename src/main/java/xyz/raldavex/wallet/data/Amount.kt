/*
 * Converts between atomic integer amounts and decimal coin strings with ten fractional digits. The
 * format functions cut extra digits toward zero and add thin-space grouping to the integer part.
 * parse reverses the conversion and returns null rather than throwing.
 */
package xyz.raldavex.wallet.data

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

object Amount {
    const val DECIMALS = 10
    val ONE_COIN: BigInteger = BigInteger.TEN.pow(DECIMALS)

    fun format(atomic: BigInteger, maxFractionDigits: Int = DECIMALS): String {
        // Dividing by a power of ten always terminates, so divide needs no MathContext; e.g.
        // 15000000000 gives 1.5.
        val v = BigDecimal(atomic).divide(BigDecimal(ONE_COIN))
        // With maxFractionDigits 2, 1.239 becomes 1.23; toPlainString avoids exponent forms such
        // as 1E+1.
        return v.setScale(maxFractionDigits, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
    }

    fun format(atomic: String, maxFractionDigits: Int = DECIMALS): String =
        format(atomic.toBigIntegerOrZero(), maxFractionDigits)

    fun formatGrouped(atomic: BigInteger, maxFractionDigits: Int = 4): String {
        val s = format(atomic, maxFractionDigits)
        val dot = s.indexOf('.')
        val int = if (dot < 0) s else s.substring(0, dot)
        val frac = if (dot < 0) "" else s.substring(dot)
        // Reversing before chunking makes groups count from the units digit, so "1234567" becomes
        // "1 234 567".
        val grouped = int.reversed().chunked(3).joinToString("\u2009").reversed() // thin space
        return grouped + frac
    }

    // Full-precision display: all 10 decimals, integer part grouped in threes with thin spaces.
    fun formatFull(atomic: BigInteger): String {
        val plain = BigDecimal(atomic).movePointLeft(DECIMALS).setScale(DECIMALS, RoundingMode.DOWN).toPlainString()
        val dot = plain.indexOf('.')
        val int = plain.substring(0, dot).reversed().chunked(3).joinToString("\u2009").reversed()
        return int + plain.substring(dot)   // -> 1<thin>234.5678901234
    }

    // Splits formatFull() into [head] (through the point and the first 2 fraction digits) and [rest].
    fun formatFullParts(atomic: BigInteger): Pair<String, String> {
        val s = formatFull(atomic)
        val splitAt = s.indexOf('.') + 3      // "1<thin>234.5678901234" -> "1<thin>234.56" + "78901234"
        return s.substring(0, splitAt) to s.substring(splitAt)
    }

    // Parse human input into base units; accepts "," or "." decimals, rejects too many fraction digits.
    fun parse(text: String): BigInteger? {
        val t = text.trim().replace(',', '.').replace("\u2009", "").replace(" ", "")
        if (t.isEmpty()) return null
        return try {
            val bd = BigDecimal(t)
            if (bd.signum() < 0) return null
            val scaled = bd.movePointRight(DECIMALS)
            // A fraction left after the shift means the input is finer than one atomic unit, e.g.
            // "0.00000000001" scales to 0.1; trailing zeros like "1.50000000000" still pass.
            if (scaled.stripTrailingZeros().scale() > 0) return null // more than 10 decimals
            scaled.toBigIntegerExact()
        } catch (_: Exception) { null }
    }
}

/**
 * Null, blank or non-numeric text all become zero.
 */
fun String?.toBigIntegerOrZero(): BigInteger = this?.trim()?.ifEmpty { null }?.toBigIntegerOrNull() ?: BigInteger.ZERO
fun String.toBigIntegerOrNull(): BigInteger? = try { BigInteger(this) } catch (_: Exception) { null }
