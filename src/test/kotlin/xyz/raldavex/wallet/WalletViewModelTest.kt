/*
 * Checks three rules of WalletViewModel under Robolectric: how a payment receipt's steps advance
 * or fail for a given payment id, which stage a new launch reaches from what was stored, and that
 * the maintenance status line clears. The receipt test drives the model directly. The other two
 * launch MainActivity and poll the model's state, idling the main looper between polls.
 */
package xyz.raldavex.wallet

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.raldavex.wallet.WalletViewModel.PayStep
import xyz.raldavex.wallet.WalletViewModel.Receipt
import xyz.raldavex.wallet.WalletViewModel.Stage

/** The view model's own rules: the receipt's steps, the stage gate at start and the maintenance line. */
@RunWith(RobolectricTestRunner::class)
class WalletViewModelTest {
    @get:Rule val compose = composeRule()

    @Test
    fun theReceiptOnlyMovesForwardAndStopsAtAFailure() {
        val vm = WalletViewModel(RuntimeEnvironment.getApplication())
        vm._receipt.value = Receipt(7, "to", BigInteger.ONE)
        // Only payment id 7 is current. A step behind the one reached (PROOF after IN_BLOCK)
        // changes nothing, and neither does any call for id 8, so the receipt keeps txid "t".
        vm.reach(7, PayStep.IN_BLOCK, PayStep.FINAL) { it.copy(txid = "t") }
        vm.reach(7, PayStep.PROOF, PayStep.ACCEPTED) { it.copy(txid = "behind") }
        vm.reach(8, PayStep.FINAL, null) { it.copy(txid = "another payment") }
        vm.failPay(8, "another payment", revertStatus = true)
        assertEquals(Receipt(7, "to", BigInteger.ONE, txid = "t", step = PayStep.IN_BLOCK, active = PayStep.FINAL), vm.receipt.value)

        // Without revertStatus, a failure keeps the step reached, clears the active one and
        // records the error, and the later reach is then ignored.
        vm.failPay(7, "not seen", revertStatus = false)
        vm.reach(7, PayStep.FINAL, null) { it }
        assertEquals(Triple(PayStep.IN_BLOCK, null, "not seen"), vm.receipt.value!!.run { Triple(step, active, error) })
        // With revertStatus, the step reached is dropped as well.
        vm.failPay(7, "refused", revertStatus = true)
        assertEquals(Triple(null, null, "refused"), vm.receipt.value!!.run { Triple(step, active, error) })
    }

    @Test
    fun theStageGateOpensWhatIsStoredAndLocksItBehindThePin() {
        // Each start launches a new activity and waits until the model has left STARTING.
        fun start() = launch().get().model.also { vm -> compose.await { vm.ui.value.stage != Stage.STARTING } }
        val vm = start()
        assertEquals(Stage.NO_WALLET, vm.ui.value.stage)
        vm.openWallet(freshPhrase())
        compose.await { vm.ui.value.stage == Stage.READY }
        // With no PIN set, locking leaves the wallet READY.
        vm.lockNow()
        assertEquals(Stage.READY, vm.ui.value.stage)

        // A second launch reopens the stored wallet at the same address.
        val again = start()
        assertEquals(Stage.READY, again.ui.value.stage)
        assertEquals(vm.ui.value.address, again.ui.value.address)
        again.setPin("1234")
        compose.await { again.ui.value.pinSet }
        // Once a PIN is stored, the next launch stops at LOCKED.
        assertEquals(Stage.LOCKED, start().ui.value.stage)
    }

    @Test
    fun theMaintenanceLineGoesOnceTheMaintenanceHasEnded() {
        val vm = compose.openWallet(launch().get())
        // The maintenance ends while the main thread is held; its steps' lines are shown only after that,
        // and the line must still go.
        Thread.sleep(5_000)
        compose.await { vm.ui.value.line == null }
    }
}
