/*
 * Orders epochs newest first; a null epoch counts as Int.MAX_VALUE, so it sorts first.
 */
package xyz.raldavex.wallet.data

class EpochDescendingNullsFirstComparator : Comparator<Int?> {
    override fun compare(a: Int?, b: Int?): Int = compareValues(b ?: Int.MAX_VALUE, a ?: Int.MAX_VALUE)
}
