package xyz.raldavex.wallet.data

// One entry of the activity ledger; `wallet` partitions entries per wallet.
data class ActivityEntry(
    val id: Long = 0,
    val wallet: String,
    val kind: String,
    val direction: String,
    val amount: String,
    val counterparty: String? = null,
    val memo: String? = null,
    val state: ActivityState,
    val detail: String? = null,
    val txid: String? = null,
    val createdAt: Long = 0,
    val nullifier: String? = null,
    val ref: String? = null
)
