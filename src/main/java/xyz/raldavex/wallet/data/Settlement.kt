package xyz.raldavex.wallet.data

/**
 * The fate of a submitted spend, derived from whether its nullifier has been
 * seen and from the node's verdict for it.
 */
enum class SettlementVerdict {
    /** Nullifier seen, or the node reports the spend applied. */
    SETTLED,
    /** Pending and awaiting finality. */
    IN_FLIGHT,
    /** Pending, not yet known long enough to count as lost, or no verdict available. */
    QUEUED,
    /** The node rejected the spend. */
    REFUSED,
    /** Unknown to the node for [Settlement.LOST_AFTER_UNKNOWNS] consecutive reads. */
    LOST,
}

object Settlement {
    /**
     * How many consecutive `unknown` reads make a queued spend LOST.
     */
    const val LOST_AFTER_UNKNOWNS = 12

    /**
     * Fold the nullifier check and the node's verdict into one settlement answer.
     *
     * @param nullifierSeen whether the spend's nullifier has been seen.
     * @param status this spend's probe verdict
     *   (applied/pending/unknown/rejected), or null when there is none.
     * @param reason the node's explanation accompanying the verdict, or null.
     * @param unknownStreak consecutive unknown reads for this send, see
     *   [LOST_AFTER_UNKNOWNS].
     */
    fun verdict(
        nullifierSeen: Boolean,
        status: String?,
        reason: String?,
        unknownStreak: Int,
    ): SettlementVerdict = when {
        // Rejection is checked first, so a spend the node rejected stays REFUSED even when its
        // nullifier has been seen.
        status == "rejected" -> SettlementVerdict.REFUSED
        // A seen nullifier outranks any pending or unknown verdict.
        nullifierSeen -> SettlementVerdict.SETTLED
        status == "applied" -> SettlementVerdict.SETTLED
        status == "pending" ->
            if (reason?.contains("awaiting finality") == true) SettlementVerdict.IN_FLIGHT
            else SettlementVerdict.QUEUED
        // With the threshold at 12, a streak of 11 stays QUEUED and a streak of 12 becomes LOST.
        status == "unknown" ->
            if (unknownStreak >= LOST_AFTER_UNKNOWNS) SettlementVerdict.LOST
            else SettlementVerdict.QUEUED
        // No verdict, or one not recognised: an unseen spend stays QUEUED,
        // never LOST.
        else -> SettlementVerdict.QUEUED
    }

    /**
     * Whether a rejection reason says the note is already spent.
     */
    fun isAlreadySpent(reason: String?): Boolean {
        // A null reason never counts as already spent.
        val r = reason ?: return false
        return r.contains("already spent", ignoreCase = true) ||
            r.contains("double-spend", ignoreCase = true) ||
            r.contains("NullifierAlreadySpent", ignoreCase = true)
    }

    /**
     * The first 64-hex value a rejection reason carries, lowercased, or null.
     */
    fun refusedNullifier(reason: String?): String? =
        reason?.let { Regex("\\b[0-9a-fA-F]{64}\\b").find(it)?.value }?.lowercase()

    /**
     * The 0-based indices of the declared inputs whose nullifier the
     * rejection reason names. Empty when the reason names none.
     */
    fun inputsNamedBy(reason: String?, inputNullifiers: List<String>): List<Int> {
        val named = refusedNullifier(reason) ?: return emptyList()
        // The match ignores case. Every index whose nullifier matches is returned, so a nullifier
        // declared twice yields both indices.
        return inputNullifiers.mapIndexedNotNull { i, n ->
            i.takeIf { n.lowercase() == named }
        }
    }

    /**
     * Whether a rejection message mentions a recorded position.
     */
    fun isPositionMismatch(message: String?): Boolean =
        message?.contains("recorded position", ignoreCase = true) == true

    /**
     * The epoch whose tree holds [cm] at leaf [pos], preferring the
     * [labeled] epoch and otherwise trying the other epochs in ascending
     * order. Null when no epoch holds it there.
     */
    fun trueEpoch(
        cm: String,
        pos: Long,
        labeled: Int,
        leaves: Map<Int, List<String>>,
    ): Int? {
        val needle = cm.lowercase()
        // A missing epoch, or a position outside that epoch's leaf list, counts as not holding the
        // commitment.
        fun holds(epoch: Int) = leaves[epoch]?.getOrNull(pos.toInt())?.lowercase() == needle
        if (holds(labeled)) return labeled
        // The labeled epoch was already tested, so it is skipped here.
        return leaves.keys.sorted().firstOrNull { it != labeled && holds(it) }
    }

    /**
     * The epochs to search: just the note's own epoch when it is known,
     * otherwise every epoch from 0 through the live one.
     */
    fun candidateEpochs(noteEpoch: Int?, liveEpoch: Int): List<Int> = when {
        // A negative live epoch still yields epoch 0 alone.
        noteEpoch != null -> listOf(noteEpoch)
        else -> (0..maxOf(liveEpoch, 0)).toList()
    }

    // --- the restore ref ---------------------------------------------------

    /**
     * A parsed restore ref: the spent input indices, the change commitment,
     * the output commitments and this wallet's own output index.
     */
    data class Restore(
        val inputIndices: List<Long>,
        val changeCommitment: String?,
        val outputCms: List<String> = emptyList(),
        val selfOutputIndex: Long? = null,
    )

    // Format: inputs:<i,...>[;change:<cm>][;outs:<cm,...>][;selfout:<n>]
    fun encodeRestore(
        inputIndices: List<Long>,
        changeCommitment: String?,
        outputCms: List<String> = emptyList(),
        selfOutputIndex: Long? = null,
    ): String {
        val inputs = inputIndices.joinToString(",")
        val change = changeCommitment?.let { ";change:$it" }.orEmpty()
        /**
         * An empty output list writes no `outs:` field, and decoding turns a missing field back
         * into an empty list.
         */
        val outs = outputCms.takeIf { it.isNotEmpty() }?.let { ";outs:${it.joinToString(",")}" }.orEmpty()
        val selfOut = selfOutputIndex?.let { ";selfout:$it" }.orEmpty()
        return "inputs:$inputs$change$outs$selfOut"
    }

    /**
     * Returns null for a null ref or one not starting with "inputs:". For example,
     * "inputs:3,5;change:ab" decodes to Restore([3, 5], "ab", [], null).
     */
    fun decodeRestore(ref: String?): Restore? {
        if (ref == null || !ref.startsWith("inputs:")) return null
        // Fields are split on ';' and lists on ',', so no commitment may contain either character.
        val parts = ref.split(";")
        // Entries that are not valid longs are dropped without error, so "inputs:3,x,5" gives [3,
        // 5].
        val inputs = parts[0].removePrefix("inputs:")
            .split(",").filter { it.isNotBlank() }.mapNotNull { it.toLongOrNull() }
        val change = parts.firstOrNull { it.startsWith("change:") }
            ?.removePrefix("change:")?.takeIf { it.isNotBlank() }
        val outs = parts.firstOrNull { it.startsWith("outs:") }
            ?.removePrefix("outs:")?.split(",")?.filter { it.isNotBlank() }.orEmpty()
        val selfOut = parts.firstOrNull { it.startsWith("selfout:") }
            ?.removePrefix("selfout:")?.toLongOrNull()
        return Restore(inputs, change, outs, selfOut)
    }

    /**
     * True when there are declared outputs and [present] reports every one
     * of them.
     */
    fun landedDespiteRefusal(
        outputCms: List<String>,
        present: (String) -> Boolean,
    ): Boolean = outputCms.isNotEmpty() && outputCms.all(present)
}
