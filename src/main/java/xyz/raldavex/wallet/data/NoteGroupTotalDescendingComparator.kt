/*
 * Orders note groups by the BigInteger sum of their note values, largest total first; an empty
 * group totals zero.
 */
package xyz.raldavex.wallet.data

import java.math.BigInteger

class NoteGroupTotalDescendingComparator : Comparator<List<Note>> {
    override fun compare(a: List<Note>, b: List<Note>): Int {
        val bv = b.fold(BigInteger.ZERO) { acc, n -> acc.add(n.value.toBigIntegerOrZero()) }
        val av = a.fold(BigInteger.ZERO) { acc, n -> acc.add(n.value.toBigIntegerOrZero()) }
        // Comparing b before a reverses the order: totals 5 and 9 put 9 first.
        return compareValues(bv, av)
    }
}
