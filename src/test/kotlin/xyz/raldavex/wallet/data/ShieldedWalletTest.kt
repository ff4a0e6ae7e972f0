/*
 * Runs the shielded side of Wallet end to end against the shared node: making coins private,
 * paying a published payee, combining notes and rescanning. Each test funds fresh wallets and
 * acts. It then waits through awaitSettlement and compares balances and activity rows. Amounts are
 * traced in cents of a coin, with one FEE per transaction.
 */
package xyz.raldavex.wallet.data

import java.io.IOException
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShieldedWalletTest {
    @Before fun setUp() = startNode()

    @After fun tearDown() = closeWallets()

    /**
     * Waits on the payment's own activity id, nullifier and txid, and ignores progress messages.
     */
    private fun Wallet.settle(p: Wallet.PayOutcome) = awaitSettlement(p.activityId, p.nullifier, p.txid) {}

    private fun Wallet.row(id: Long) = db.activity(address).first { it.id == id }

    @Test fun makePrivateShieldsIntoNotesThatLand() {
        val w = newWallet(coins = 2)
        val steps = mutableListOf<String>()
        // With the count left at Int.MAX_VALUE, one coin still comes out as 4 notes. The callback
        // receives done, total and a label.
        assertEquals(4, w.makePrivate(Amount.ONE_COIN, Wallet.MIN_NOTE, Int.MAX_VALUE) { d, t, l -> steps += "$l $d/$t" }.getOrThrow())
        assertEquals("Made private 4/4", steps.last())
        // The coin leaves the public balance at once, but counts as pending until confirmDeposits
        // lands it.
        assertEquals(Amount.ONE_COIN, w.transparentBalance())
        assertEquals(Amount.ONE_COIN, w.pendingShieldValue())
        w.confirmDeposits(10_000)
        assertEquals(BigInteger.ZERO, w.pendingShieldValue())
        assertEquals(Amount.ONE_COIN, w.syncPool())
        assertEquals(List(4) { ActivityState.CONFIRMED }, w.db.activity(w.address).map { it.state })
        val f = w.localFigures(w.db.notes(w.address, includeSpent = false))
        assertEquals(Wallet.Figures(Amount.ONE_COIN, Amount.ONE_COIN, cents(25) - FEE, cents(50) - FEE, BigInteger.ZERO), f)

        assertEquals(1, w.makePrivate(cents(50), cents(50), 1) { _, _, _ -> }.getOrThrow())
        assertEquals(cents(50), w.localFigures(w.db.notes(w.address, includeSpent = false)).settling)
        // Two coins, less one coin, less 50 cents, leaves 50 cents public. That is too little for
        // another coin, so the Result holds an IOException.
        assertTrue(w.makePrivate(Amount.ONE_COIN, Wallet.MIN_NOTE, 1) { _, _, _ -> }.exceptionOrNull() is IOException)
    }

    @Test fun payAPublishedPayeeWhoFindsTheNoteAndMemoWhileTheChangeComesBack() {
        val payer = newWallet(coins = 1).shielded(1, 1)
        val payee = newWallet()
        val req = PaymentRequest(payee.address, message = "lunch")
        assertEquals("the payee has not published a private address",
            assertThrows(IllegalStateException::class.java) { payer.pay(req, cents(30)) {} }.message)
        payee.ensurePublished()

        val progress = mutableListOf<String>()
        val paid = payer.pay(req, cents(30)) { progress += it }
        assertEquals(listOf("Proving…", "Sending…"), progress)
        assertEquals(ActivityState.SUBMITTED, payer.row(paid.activityId).state)
        val events = mutableListOf<String>()
        assertEquals(Wallet.SettleResult(true, false, null), payer.awaitSettlement(paid.activityId, paid.nullifier, paid.txid) { events += it })
        assertEquals(listOf("In a block — becoming final."), events)
        assertEquals(ActivityState.CONFIRMED, payer.row(paid.activityId).state)

        // The payee gets the full 30 cents and one Incoming with the memo, handed out only once.
        // The payer's change is 100 - 30 cents less FEE, and it is not reported as incoming.
        assertEquals(cents(30), payee.syncPoolFast())
        assertEquals(listOf(Wallet.Incoming(cents(30), "lunch")), payee.takeIncoming())
        assertEquals(emptyList<Wallet.Incoming>(), payee.takeIncoming())
        val change = cents(70) - FEE
        assertEquals(change, payer.syncPoolFast())
        assertEquals(change, payer.localFigures(payer.db.notes(payer.address, includeSpent = false)).ready)
        assertEquals(emptyList<Wallet.Incoming>(), payer.takeIncoming())
        // A second payment of 70 cents fails, since only 70 cents less FEE remains.
        assertThrows(IllegalStateException::class.java) { payer.pay(req, cents(70)) {} }
    }

    @Test fun aRefusalNamingAStaleInputRetiresItAndRestoresTheRest() {
        val payer = newWallet(coins = 1).shielded(1, 1)
        val payee = newWallet().apply { ensurePublished() }
        val req = PaymentRequest(payee.address)
        val note = payer.db.notes(payer.address).single()
        assertTrue(payer.settle(payer.pay(req, cents(60)) {}).settled)
        // The first payment spent this note. Marking it unspent makes the next payment pick it
        // again.
        payer.db.markUnspent(payer.address, note.index)   // a note spent elsewhere, still live here

        val again = payer.pay(req, cents(60)) {}
        val result = payer.settle(again)
        assertFalse(result.settled)
        assertTrue(result.staleNoteRetired)
        assertTrue(payer.db.notes(payer.address).first { it.index == note.index }.spent)
        assertEquals(ActivityState.FAILED, payer.row(again.activityId).state)
        // Only the first payment's change is left shielded: 100 - 60 cents, less FEE.
        assertEquals(cents(40) - FEE, payer.localFigures(payer.db.notes(payer.address, includeSpent = false)).shielded)
    }

    @Test fun aSpendTheNodeNeverSawIsLostAndItsNoteFreedUntilFoundSpent() {
        val payer = newWallet(coins = 1).shielded(1, 1)
        val payee = newWallet().apply { ensurePublished() }
        val paid = payer.pay(PaymentRequest(payee.address), cents(30)) {}
        // The wait is given a nullifier and txid other than the payment's own, so it ends with the
        // lost message.
        val lost = payer.awaitSettlement(paid.activityId, "00".repeat(32), "ff".repeat(32)) {}
        assertEquals(Wallet.SettleResult(false, false, "The network lost this payment; its notes are free again."), lost)
        assertEquals(ActivityState.FAILED, payer.row(paid.activityId).state)
        assertEquals(listOf(Amount.ONE_COIN.toString() to false), payer.db.notes(payer.address).map { it.value to it.spent })
        // retireSpentElsewhere then retires the one note that was freed above.
        assertEquals(1, payer.retireSpentElsewhere())
    }

    @Test fun combineNotesMergesTheTwoLargest() {
        val w = newWallet(coins = 1).shielded(1, 4)
        // With four 25-cent notes, tidyOnce returns false. consolidateOnce merges two notes into
        // one worth 50 cents less FEE.
        assertFalse(w.tidyOnce())
        assertEquals(cents(50) - FEE, w.consolidateOnce())
        val merge = w.db.activity(w.address).first { it.kind == "consolidate" }
        assertTrue(w.awaitSettlement(merge.id, merge.nullifier!!, merge.txid) {}.settled)
        val f = w.localFigures(w.db.notes(w.address, includeSpent = false))
        // After the merge, ready is 100 cents less the one FEE. maxSingle is the merged 50 cents
        // less FEE, less FEE once more.
        assertEquals(Amount.ONE_COIN - FEE, f.ready)
        assertEquals(cents(50) - FEE - FEE, f.maxSingle)
        assertEquals(emptyList<Wallet.Incoming>(), w.takeIncoming())
    }

    @Test fun rescanAfterWipingLocalNotesFindsThemAgain() {
        val payer = newWallet(coins = 1).shielded(1, 2)
        val payee = newWallet().apply { ensurePublished() }
        assertTrue(payer.settle(payer.pay(PaymentRequest(payee.address), cents(10)) {}).settled)
        val before = payer.db.notes(payer.address).map { it.value to it.spent }.toSet()
        payer.db.writableDatabase.delete("notes", null, null)

        // With the notes table emptied, syncPool returns only the change: 50 - 10 cents, less FEE.
        // The two notes made by shielding come back through rescanSelfNotes, and the one the
        // payment spent is retired again.
        assertEquals(cents(40) - FEE, payer.syncPool())
        assertEquals(2, payer.rescanSelfNotes())
        assertEquals(1, payer.retireSpentElsewhere())
        assertEquals(before, payer.db.notes(payer.address).map { it.value to it.spent }.toSet())
        assertTrue(payer.db.notes(payer.address).all { it.position != null })
    }
}
