package xyz.raldavex.wallet

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import xyz.raldavex.wallet.data.CoinTag
import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.Wallet
import xyz.raldavex.wallet.stubs.NodeStandIn
import java.math.BigInteger
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CoinTapTest {
    @Test
    fun aTappedTagHoldingACoinIsClaimedOnceTheWalletIsOpen() {
        AndroidKeyStoreStandIn.install()
        NodeStandIn.start(tickMs = 250)
        Wallet(RuntimeEnvironment.getApplication()).createOrImport(List(12) { UUID.randomUUID().toString().take(6) }.joinToString(" "), null)
        // A coin no one minted: the claim reaches the node and finds no money landed for it.
        val coin = CoinTag(CoinTag.newKey(), BigInteger("50000000"), CoinTag.CHAIN, CoinTag.GEN_V7)
        val tap = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createUri(coin.toUri()))))
        val started = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val vm = ViewModelProvider(started.get())[WalletViewModel::class.java]
        val until = System.currentTimeMillis() + 30_000
        while (vm.ui.value.error == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertEquals("This money has not landed yet. Try again in a moment.", vm.ui.value.error)
        assertEquals(PurseCoin.IN, vm.purse.value.single { it.uri == coin.toUri() }.direction)
        started.pause().stop().destroy()
    }
}
