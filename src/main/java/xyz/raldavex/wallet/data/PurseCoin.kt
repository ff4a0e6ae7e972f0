package xyz.raldavex.wallet.data

/**
 * One entry in the purse.
 *
 * [uri] is the whole coin claim, so it is bearer material and must not reach logs.
 */
data class PurseCoin(
    val id: Long = 0,
    val wallet: String,
    val direction: String, // IN | OUT
    val uri: String,
    val amount: String?,
    val counterparty: String? = null, // who gave it to us / who we gave it to
    val status: String,
    val txid: String? = null,
    val createdAt: Long = 0,
) {
    /**
     * Parsed from uri on every access, never cached.
     */
    val tag: CoinTag? get() = CoinTag.parse(uri)

    companion object {
        // directions
        const val IN = "in"
        const val OUT = "out"

        // statuses
        const val HELD = "held"
        const val MINTED = "minted"
        const val GIVEN = "given"
        const val CLAIMED = "claimed"
        const val PENDING = "pending"
        const val SPENT_ELSEWHERE = "spent_elsewhere"
    }
}
