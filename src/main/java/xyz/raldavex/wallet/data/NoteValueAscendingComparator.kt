/*
 * Orders notes by value, smallest first, comparing the values as BigInteger.
 */
package xyz.raldavex.wallet.data

class NoteValueAscendingComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int =
        compareValues(a.value.toBigIntegerOrZero(), b.value.toBigIntegerOrZero())
}
