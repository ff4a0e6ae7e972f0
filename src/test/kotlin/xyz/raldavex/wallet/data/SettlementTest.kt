/*
 * Pins down the pure helpers of Settlement. These are how a transaction status maps to a
 * SettlementVerdict, the text format of a restore reference, and how an epoch is chosen for a
 * commitment.
 */
package xyz.raldavex.wallet.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import xyz.raldavex.wallet.data.SettlementVerdict.IN_FLIGHT
import xyz.raldavex.wallet.data.SettlementVerdict.LOST
import xyz.raldavex.wallet.data.SettlementVerdict.QUEUED
import xyz.raldavex.wallet.data.SettlementVerdict.REFUSED
import xyz.raldavex.wallet.data.SettlementVerdict.SETTLED

class SettlementTest {
    private fun v(seen: Boolean, status: String?, reason: String? = null, streak: Int = 0) =
        Settlement.verdict(seen, status, reason, streak)

    @Test fun verdictOrder() {
        // Once seen, only "rejected" is REFUSED and any other status is SETTLED. Unseen, "applied"
        // settles, and "pending" is IN_FLIGHT with a finality reason and QUEUED without one.
        // "unknown" turns LOST at a streak of 12, and other or null statuses stay QUEUED.
        assertEquals(REFUSED, v(true, "rejected"))
        assertEquals(SETTLED, v(true, "pending", "awaiting finality"))
        assertEquals(SETTLED, v(true, "unknown", streak = 99))
        assertEquals(SETTLED, v(false, "applied"))
        assertEquals(IN_FLIGHT, v(false, "pending", "block 4 awaiting finality"))
        assertEquals(QUEUED, v(false, "pending", null))
        assertEquals(QUEUED, v(false, "unknown", streak = 11))
        assertEquals(LOST, v(false, "unknown", streak = 12))
        assertEquals(QUEUED, v(false, null, streak = 99))
        assertEquals(QUEUED, v(false, "odd", streak = 99))
    }

    @Test fun restoreRefEncodesAndDecodes() {
        val ref = Settlement.encodeRestore(listOf(3, 5), "ab", listOf("c1", "c2"), 1)
        assertEquals("inputs:3,5;change:ab;outs:c1,c2;selfout:1", ref)
        assertEquals(Settlement.Restore(listOf(3, 5), "ab", listOf("c1", "c2"), 1), Settlement.decodeRestore(ref))
        assertEquals("inputs:7", Settlement.encodeRestore(listOf(7), null))
        assertEquals(Settlement.Restore(listOf(7), null), Settlement.decodeRestore("inputs:7"))
        // The non-numeric input x is skipped and an empty change reads as null. With no inputs
        // part, the reference is rejected.
        assertEquals(Settlement.Restore(listOf(3, 5), null), Settlement.decodeRestore("inputs:3,x,5;change:"))
        assertNull(Settlement.decodeRestore("outs:c1"))
        assertNull(Settlement.decodeRestore(null))
    }

    @Test fun trueEpochPrefersLabelThenAscending() {
        val leaves = mapOf(2 to listOf("x", "CM"), 1 to listOf("y", "cm"), 0 to listOf("cm"))
        // Only epochs 1 and 2 hold the commitment at index 1, compared without case. The label 2
        // is taken, while labels 0 and 9 fall back to the lowest match, 1. Index 5 matches
        // nowhere.
        assertEquals(2, Settlement.trueEpoch("cm", 1, 2, leaves))
        assertEquals(1, Settlement.trueEpoch("Cm", 1, 0, leaves))
        assertEquals(1, Settlement.trueEpoch("cm", 1, 9, leaves))
        assertNull(Settlement.trueEpoch("cm", 5, 0, leaves))
    }

    @Test fun candidateEpochs() {
        assertEquals(listOf(3), Settlement.candidateEpochs(3, 7))
        // With no label, every epoch from 0 to the last is a candidate. A negative last still
        // gives epoch 0.
        assertEquals(listOf(0, 1, 2), Settlement.candidateEpochs(null, 2))
        assertEquals(listOf(0), Settlement.candidateEpochs(null, -1))
    }
}
