@file:JvmName("AmountKt")

package xyz.raldavex.wallet.data

import java.math.BigInteger

/**
 * Null, blank or unparseable text all become zero rather than failing.
 */
fun String?.toBigIntegerOrZero(): BigInteger = this?.trim()?.ifEmpty { null }?.toBigIntegerOrNull() ?: BigInteger.ZERO
fun String.toBigIntegerOrNull(): BigInteger? = try { BigInteger(this) } catch (_: Exception) { null }
