package xyz.raldavex.wallet.net

import java.math.BigInteger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.closeWallets
import xyz.raldavex.wallet.data.newWallet
import xyz.raldavex.wallet.stubs.NodeStandIn

@RunWith(RobolectricTestRunner::class)
class LiveEventsTest {
    @After fun tearDown() = closeWallets()

    @Test fun aFundedBalanceChangeIsPushedOverTheStream() {
        val w = newWallet()
        // Listener calls come from the IO scope's threads, so a blocking queue carries them to the
        // test thread; poll returns null after ten seconds, which fails the assertion.
        val seen = LinkedBlockingQueue<String>()
        val live = LiveEvents(w.address, "https://primary-node.example/v1", object : LiveEvents.Listener {
            override fun onBalance(balance: BigInteger, height: Long) { seen += "balance $balance" }
            override fun onNote(height: Long) {}
            override fun onLagged() {}
            override fun onLive(up: Boolean) { if (up) seen += "up" }
        })
        live.start(CoroutineScope(Dispatchers.IO))
        try {
            assertEquals("balance 0", seen.poll(10, TimeUnit.SECONDS))
            assertEquals("up", seen.poll(10, TimeUnit.SECONDS))
            NodeStandIn.fund(w.address, Amount.ONE_COIN, BigInteger.ZERO)
            assertEquals("balance ${Amount.ONE_COIN}", seen.poll(10, TimeUnit.SECONDS))
        } finally {
            // Stopping in finally keeps the stream from running on after a failed assertion.
            live.stop()
        }
    }
}
