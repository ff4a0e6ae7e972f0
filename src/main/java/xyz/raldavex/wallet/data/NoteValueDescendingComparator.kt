/*
 * Orders notes by value, largest first, comparing b's BigInteger value before a's.
 */
package xyz.raldavex.wallet.data

class NoteValueDescendingComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int =
        compareValues(b.value.toBigIntegerOrZero(), a.value.toBigIntegerOrZero())
}
