/*
 * Robolectric tests that drive MainActivity by its visible texts, tabs and content descriptions
 * through the compose rule, then check the WalletViewModel's ui state. Each test starts the
 * activity with launch(), reads the view model from the activity, acts as a user would, and waits
 * on text or state before asserting, because wallet work finishes after the tap. Funds come from
 * NodeStandIn.fund, and recipient addresses and keys come from SigilCore on phrases no activity
 * has opened.
 */
package xyz.raldavex.wallet

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.math.BigInteger
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.raldavex.wallet.WalletViewModel.PayStep
import xyz.raldavex.wallet.WalletViewModel.Stage
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.SecureStore
import xyz.raldavex.wallet.stubs.NodeStandIn

/** The app's jobs, each walked through MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Every helper below (tap, type, awaitText, await, tab, openWallet) goes through this rule, so
     * it must be built before any test body runs.
     */
    @get:Rule val compose = composeRule()

    @Test
    fun createsAWalletAndShowsTheBalanceTab() {
        // The view model is read from the activity, so the assertions check the state behind the
        // screen and not just its text.
        val vm = launch().get().model
        compose.awaitText("Create a new wallet")
        compose.tap("Create a new wallet")
        compose.awaitText("I have written them down")
        // The phrase is taken while the backup screen shows; the last checks compare it with the
        // stored phrase and with the address SigilCore derives from it.
        val phrase = vm.ui.value.newPhrase!!
        // onNode fails unless exactly one node matches, so the backup screen must hold a single
        // toggle; it is scrolled into view before the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.tap("Open my wallet")
        compose.awaitText("Private")
        compose.onNode(hasText("Balance") and isSelectable()).assertIsSelected()
        assertEquals(12, phrase.split(" ").size)
        assertEquals(phrase, vm.recoveryPhrase())
        assertEquals(SigilCore.addressFor(phrase).address, vm.ui.value.address)
    }

    @Test
    fun importsAPhraseAndWarnsWhenItIsShort() {
        val vm = launch().get().model
        // Only six words: import still accepts them and warns, the home screen then offers a
        // 12-word wallet, and the address is derived from the six words.
        val phrase = freshPhrase().split(" ").take(6).joinToString(" ")
        compose.awaitText("Create a new wallet")
        compose.tap("I already have a recovery phrase")
        compose.type("Recovery phrase", phrase)
        compose.awaitText("It still opens your wallet")
        compose.tap("Open wallet")
        compose.awaitText("Create a 12-word wallet")
        assertEquals(SigilCore.addressFor(phrase).address, vm.ui.value.address)
    }

    @Test
    fun locksAndUnlocksWithThePinAndRefusesAWrongOne() {
        // The controller is kept for the pause, stop, start and resume steps at the end.
        val c = launch()
        val vm = compose.openWallet(c.get())
        compose.tab("More")
        compose.tap("Set a PIN")
        compose.type("New PIN (4 digits)", "1234")
        compose.type("New PIN again", "1234")
        compose.tap("OK")
        compose.awaitText("PIN set.")
        compose.tap("Lock now")
        compose.awaitText("Enter your PIN")
        "1235".forEach { compose.tap("$it") }
        compose.awaitText("Wrong PIN.")
        // The third wrong PIN locks the pad for 30 s; once they have passed, no lockout text is left.
        repeat(2) { compose.await { vm.ui.value.busy == null }; "1235".forEach { compose.tap("$it") } }
        compose.awaitText("Too many wrong PINs.")
        // Advances the main looper's clock by 30 s, which runs the delayed task that ends the
        // lockout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        compose.await { !compose.seen("Too many") }
        // The lockout ending leaves the wallet locked; only the right PIN below opens it.
        assertEquals(Stage.LOCKED, vm.ui.value.stage)
        "1234".forEach { compose.tap("$it") }
        compose.awaitText("Private")
        assertEquals(Stage.READY, vm.ui.value.stage)
        // Away longer than the auto-lock delay (60 s), the wallet is locked on coming back.
        c.pause().stop()
        // 61 s is one second past the 60 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        c.start().resume()
        compose.awaitText("Enter your PIN")
    }

    @Test
    fun receiveShowsThePaymentCode() {
        val a = launch().get()
        val vm = compose.openWallet(a)
        // The keys come later than the address, so the copied code would lack them without this
        // wait.
        compose.await { vm.ui.value.pkShield != null }
        compose.tab("Receive")
        compose.onNodeWithContentDescription("Payment code").assertExists()
        compose.tap("Copy payment code")
        // The clipboard text is parsed back; each !! fails the test when the clip is empty or does
        // not parse.
        val code = PaymentRequest.parse(a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())!!
        assertEquals(vm.ui.value.address, code.address)
        assertEquals(vm.ui.value.pkShield, code.pkShield)
        assertEquals(vm.ui.value.pkEncrypt, code.pkEncrypt)
    }

    @Test
    fun paysASecondWalletAndTheReceiptReachesFinal() {
        // A second wallet is opened only to build a request carrying its address and keys; its
        // handle is locked at once.
        val h = SigilCore.unlock(freshPhrase())
        val keys = SigilCore.shieldKeysV7(h)
        val to = PaymentRequest(SigilCore.address(h), pkShield = keys.pkShield, pkEncrypt = keys.pkEncrypt)
        SigilCore.lock(h)
        val phrase = freshPhrase()
        // Two coins go to the payer's public balance before its wallet opens.
        NodeStandIn.fund(SigilCore.addressFor(phrase).address, Amount.ONE_COIN * BigInteger.TWO, BigInteger.ZERO)
        val vm = compose.openWallet(launch().get(), phrase)
        compose.tab("More")
        // Waiting for a funded public balance and the end of sync makes the tap below act on that
        // balance.
        compose.await { vm.ui.value.publicBalance?.signum() == 1 && !vm.ui.value.syncing }
        // Counts the auto-private diagnostics; the check below requires that no new one appears
        // during the run.
        val autoFailed = { Diag.recent.value.count { "auto-private:" in it } }
        val failedBefore = autoFailed()
        compose.tap("Make my public balance private")
        // With auto-private on, a balance event's call during the run starts no shielding beside it. It is set once
        // the run has begun: a live balance event before the tap would start an auto-private run of its own.
        vm.wallet.db.setMeta(vm.ui.value.address, "auto_private", "1")
        vm.maybeAutoPrivate()
        // At least one coin ready is enough for the 0.5 payment and its fee.
        compose.await { vm.ui.value.busy == null && (vm.ui.value.ready ?: BigInteger.ZERO) >= Amount.ONE_COIN }
        // One pair assertion shows both the error and the failure count when it fails.
        assertEquals(null to failedBefore, vm.ui.value.error to autoFailed())
        compose.tab("Pay")
        compose.type("Paste a payment code or address", to.toUri())
        // The Continue button has only an icon, so it is found by content description.
        compose.onNodeWithContentDescription("Continue").performClick()
        compose.type("Amount", "0.5")
        compose.tap("Pay")
        compose.awaitText("Paid 0.5 SIGIL")
        assertEquals(PayStep.FINAL, vm.receipt.value?.step)
        assertEquals(to.address, vm.receipt.value?.to)
    }

    @Test
    fun aSigilLinkOpensPayWithTheRequest() {
        val c = launch()
        val vm = compose.openWallet(c.get())
        // A fresh address, one coin and the note Lunch; the link is the request's own URI.
        val req = PaymentRequest(SigilCore.addressFor(freshPhrase()).address, amount = Amount.ONE_COIN, message = "Lunch")
        // The link arrives as a new intent to the running activity, which selects Pay and stores
        // the request as the proposal.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(req.toUri())))
        compose.awaitText("“Lunch”")
        compose.onNode(hasText("Pay") and isSelectable()).assertIsSelected()
        assertEquals(req, vm.ui.value.proposal)
    }

    @Test
    fun addsAndDeletesAContact() {
        val vm = compose.openWallet(launch().get())
        // A fresh phrase gives a valid address that no wallet here owns.
        val address = SigilCore.addressFor(freshPhrase()).address
        compose.tab("More")
        compose.tap("Add")
        compose.type("Name", "Alice")
        compose.type("Address", address)
        compose.tap("Save")
        compose.awaitText("Alice")
        assertEquals(listOf("Alice" to address), vm.ui.value.contacts.map { it.label to it.address })
        // Each contact's delete icon is described with the contact's name.
        compose.onNodeWithContentDescription("Delete Alice").performClick()
        compose.awaitText("No contacts yet.")
        assertEquals(emptyList<Any>(), vm.ui.value.contacts)
    }

    @Test
    fun removesTheWallet() {
        val a = launch().get()
        val vm = compose.openWallet(a)
        compose.tab("More")
        compose.tap("Remove this wallet from the phone")
        compose.tap("Remove")
        compose.awaitText("Create a new wallet")
        assertEquals(Stage.NO_WALLET, vm.ui.value.stage)
        // Besides the stage change, the seed must be gone from SecureStore.
        assertFalse(SecureStore.hasSeed(a))
    }
}
