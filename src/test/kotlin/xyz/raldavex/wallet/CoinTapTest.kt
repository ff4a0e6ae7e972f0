/*
 * Robolectric test of a coin carried on an NFC tag: a wallet is made and its funds made private
 * through Wallet directly, then MainActivity is launched with a tag intent carrying a coin URI.
 * The claim must fail with the not-landed message while the purse keeps the coin as incoming; then
 * minting one coin from two 0.5 notes must be refused.
 */
package xyz.raldavex.wallet

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNfcAdapter
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.CoinTag
import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.Wallet
import xyz.raldavex.wallet.stubs.NodeStandIn
import java.math.BigInteger
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CoinTapTest {
    @get:Rule val compose = composeRule()

    @Test
    fun aTappedTagHoldingACoinIsClaimedOnceTheWalletIsOpenAndAMintIsCappedAsOnePayment() {
        // Installed before the Wallet below is built, so the wallet uses it.
        AndroidKeyStoreStandIn.install()
        NodeStandIn.start(tickMs = 250)
        Wallet(RuntimeEnvironment.getApplication()).apply {
            // Twelve random six-character words serve as the phrase.
            createOrImport(List(12) { UUID.randomUUID().toString().take(6) }.joinToString(" "), null)
            NodeStandIn.fund(address, Amount.ONE_COIN, BigInteger.ZERO)
            // One coin made private as two notes of 0.5; progress is ignored and getOrThrow fails
            // the test if it does not succeed.
            makePrivate(Amount.ONE_COIN, Amount.ONE_COIN / BigInteger.TWO, 2) { _, _, _ -> }.getOrThrow()
            confirmDeposits(10_000)
        }
        // A coin no one minted: the claim reaches the node and finds no money landed for it.
        val coin = CoinTag(CoinTag.newKey(), BigInteger("50000000"), CoinTag.CHAIN, CoinTag.GEN_V7)
        // The tag intent carries a mock tag and an NDEF message with the coin URI as a URI record.
        val tap = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createUri(coin.toUri()))))
        val vm = launch(tap).get().model
        // Waits up to 30 000 for the claim to report an error.
        compose.await(30_000) { vm.ui.value.error != null }
        assertEquals("This money has not landed yet. Try again in a moment.", vm.ui.value.error)
        // single fails unless the purse holds exactly one entry for this coin; after the failed
        // claim it is still incoming.
        assertEquals(PurseCoin.IN, vm.purse.value.single { it.uri == coin.toUri() }.direction)

        // A coin is capped as one payment is: two notes of 0.5 cannot carry 1 and the fee.
        compose.await { vm.ui.value.ceiling != null }
        compose.tab("More")
        // One coin per coin, more than either 0.5 note can carry with the fee.
        compose.type("SIGIL per coin", "1")
        // Matching on click action as well picks the button over any plain text reading the same.
        compose.onNode(hasText("Mint a coin") and hasClickAction()).assertIsNotEnabled()
    }
}
