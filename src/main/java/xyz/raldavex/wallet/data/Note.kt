/*
 * One notes row; spendable means not spent and already given a pool position.
 */
package xyz.raldavex.wallet.data

data class Note(val index: Long, val value: String, val commitment: String,
                val position: Long?, val epoch: Int?, val spent: Boolean) {
    val spendable get() = !spent && position != null
}
