/*
 * Runs BlePeripheral against Robolectric's Bluetooth shadows from both sides. It must advertise
 * once, serve its hello through INFO, and feed chunks written to RX into a peripheral-role session
 * whose events reach the listener. A central-role BleSession plays the phone: it reads INFO and
 * writes its frames through the shadow server. After the phone disconnects, INFO must hold a
 * different hello for the next session.
 */
package xyz.raldavex.wallet.ble

import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.raldavex.wallet.data.CoinTag
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class BlePeripheralTest {
    @Test
    fun advertisesStagesItsHelloInInfoAndFeedsRxWritesToAPeripheralSession() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*BlePermissions.needed)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val heard = mutableListOf<Any?>()
        val peripheral = BlePeripheral(app, { BleIdentity("sgl1visible", name = "Bo") }, object : BlePeripheral.Listener {
            override fun onLinked(ev: BleEvent.PeerHello) { heard += ev }
            override fun onEvent(ev: BleEvent) { heard += ev }
            override fun onDisconnected(why: String?) { heard += "gone" }
            override fun onError(msg: String) { heard += msg }
        })
        // start reports success, and idling the main looper lets the advertisement request go out.
        // Nothing reaches the listener before a central arrives.
        assertTrue(peripheral.start())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertEquals(emptyList<Any>(), heard)

        // The stack's side: the server the peripheral opened, and a central phone on it.
        val server = BlePeripheral::class.java.getDeclaredField("server").apply { isAccessible = true }.get(peripheral) as BluetoothGattServer
        val stack = shadowOf(server)
        val svc = server.getService(SigilBle.SERVICE_UUID)
        val phone = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Each read request is answered through the shadow, and its latest response holds the INFO
        // bytes.
        fun readInfo(): ByteArray {
            stack.gattServerCallback.onCharacteristicReadRequest(phone, 1, 0, svc.getCharacteristic(SigilBle.INFO_UUID))
            return stack.responses.last()
        }
        // Every chunk goes in as its own RX write request from the same phone.
        fun write(chunks: List<ByteArray>) = chunks.forEach {
            stack.notifyOnCharacteristicWriteRequest(phone, 2, svc.getCharacteristic(SigilBle.RX_UUID), false, false, 0, it)
        }

        val central = BleSession(SigilBle.ROLE_CENTRAL, BleIdentity("sgl1finder"), Frame.MIN_MTU)
        val info = readInfo()
        val seen = central.onInfo(info)
        assertEquals("Bo", seen.hello.name)
        write(central.start())
        // The central's start frames link the peripheral. The only event so far is its hello,
        // carrying the same SAS the central computed.
        assertEquals(seen.sas, (heard.single() as BleEvent.PeerHello).sas)
        val coin = CoinTag(CoinTag.newKey(), BigInteger("5000000"), CoinTag.NETWORK)
        val (id, frames) = central.sendCoin(coin)
        write(frames)
        assertEquals(BleEvent.CoinReceived(id, coin, null), heard.last())

        // When the central leaves, the next one gets a new session: a new hello in INFO.
        stack.gattServerCallback.onConnectionStateChange(phone, 0, BluetoothProfile.STATE_DISCONNECTED)
        // The disconnect reaches the listener through onDisconnected.
        assertEquals("gone", heard.last())
        // Compared as strings, the next INFO read differs from the first.
        assertNotEquals(String(info), String(readInfo()))
        peripheral.stop()
    }
}
