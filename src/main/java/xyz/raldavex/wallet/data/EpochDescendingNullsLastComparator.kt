/*
 * Orders epochs newest first; a null epoch counts as -1, so it sorts after every non-negative
 * epoch.
 */
package xyz.raldavex.wallet.data

class EpochDescendingNullsLastComparator : Comparator<Int?> {
    override fun compare(a: Int?, b: Int?): Int = compareValues(b ?: -1, a ?: -1)
}
