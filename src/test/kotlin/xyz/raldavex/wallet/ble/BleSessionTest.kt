/*
 * Links a central-role and a peripheral-role BleSession directly, with no Bluetooth in between,
 * and runs the message exchange end to end. The central reads the peripheral's info and sends its
 * hello, and both sides derive one six-character SAS. A coin, its ack, a refused coin, a request
 * and a bye then travel in turn, and neither session ends up dead.
 */
package xyz.raldavex.wallet.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.raldavex.wallet.data.CoinTag
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class BleSessionTest {
    /** Hands every chunk to [to] and returns the events of the last one. */
    private fun deliver(chunks: List<ByteArray>, to: BleSession): BleStep = chunks.map { to.onChunk(it) }.last()

    @Test
    fun linksBothRolesToOneSasAndCarriesCoinRequestAndBye() {
        val central = BleSession(SigilBle.ROLE_CENTRAL, BleIdentity("sgl1central"), Frame.MIN_MTU)
        // The sides use different MTUs and still link and carry every message.
        val peripheral = BleSession(SigilBle.ROLE_PERIPHERAL, BleIdentity("sgl1peripheral", name = "Bo"), 185)

        // The central reads the peripheral's INFO, then writes its own hello.
        val seen = central.onInfo(peripheral.infoBytes())
        val hello = deliver(central.start(), peripheral).events.single() as BleEvent.PeerHello
        assertEquals("Bo", seen.hello.name)
        assertEquals("sgl1central", hello.hello.addr)
        assertEquals(6, seen.sas.length)
        assertEquals(seen.sas, hello.sas)
        assertEquals(central.sas, peripheral.sas)

        val coin = CoinTag(CoinTag.newKey(), BigInteger("5000000"), CoinTag.NETWORK)
        val (id, frames) = central.sendCoin(coin, "lunch")
        assertEquals(BleEvent.CoinReceived(id, coin, "lunch"), deliver(frames, peripheral).events.single())
        assertEquals(BleEvent.CoinAcked(id, true, null), deliver(peripheral.ackCoin(id, true), central).events.single())

        // A coin that does not parse is refused on the wire, back to the sender.
        val (bad, badFrames) = peripheral.sendCoin(CoinTag("not-a-key", null, CoinTag.NETWORK))
        // The central answers with a CoinRefused event and outgoing frames that carry the refusal
        // back as a failed ack.
        val refused = deliver(badFrames, central)
        assertEquals(BleEvent.CoinRefused(bad, "not a coin"), refused.events.single())
        assertEquals(BleEvent.CoinAcked(bad, false, "not a coin"), deliver(refused.outgoing, peripheral).events.single())

        val uri = "sigil:pay?to=sgl1peripheral&amount=1.5"
        assertEquals(BleEvent.RequestReceived(uri), deliver(peripheral.sendRequest(uri), central).events.single())
        assertEquals(BleEvent.Bye, deliver(central.bye(), peripheral).events.single())
        // The elvis makes this assert that both dead values are null.
        assertNull(central.dead ?: peripheral.dead)
    }

}
