/*
 * Drives BleCentral against Robolectric's Bluetooth shadows to show that a link dropped before its
 * queued frame went out leaves nothing for the next phone. The first device disconnects with a
 * frame still queued. The second device exposes the service with INFO, RX and TX characteristics.
 * A peripheral-role BleSession plays its far side by reading every RX write the central makes. The
 * test checks that the stale frame never reached RX and that both ends agree on one SAS.
 */
package xyz.raldavex.wallet.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleCentralTest {
    @Test
    fun aPhoneFoundAfterALinkDroppedGetsOnlyItsOwnSessionsFrames() {
        val app = RuntimeEnvironment.getApplication()
        // The central needs these permissions and an enabled adapter before it connects.
        shadowOf(app).grantPermissions(*BlePermissions.needed)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val linked = mutableListOf<BleEvent.PeerHello>()
        // Only onLinked is recorded, and the other callbacks are ignored.
        val central = BleCentral(app, { BleIdentity("sgl1finder") }, object : BleCentral.Listener {
            override fun onFound(found: BleCentral.Found) {}
            override fun onLinked(ev: BleEvent.PeerHello) { linked += ev }
            override fun onEvent(ev: BleEvent) {}
            override fun onDisconnected(why: String?) {}
            override fun onError(msg: String) {}
        })

        // The first phone drops the link while a frame still waits to go out to it.
        val first = adapter.getRemoteDevice("00:11:22:33:44:55")
        central.connect(first)
        val stale = byteArrayOf(7, 7, 7)
        central.send(listOf(stale))
        val g1 = shadowOf(first).bluetoothGatts.single()
        // The shadow's GATT callback reports a disconnect with status 8 while the frame is still
        // queued.
        shadowOf(g1).gattCallback.onConnectionStateChange(g1, 8, BluetoothProfile.STATE_DISCONNECTED)

        // The second phone's session hears what the central writes on RX.
        val peer = BleSession(SigilBle.ROLE_PERIPHERAL, BleIdentity("sgl1visible", name = "Bo"), Frame.MIN_MTU)
        val wrote = mutableListOf<ByteArray>()
        val heard = mutableListOf<BleEvent>()
        // Writes from the central land in setValue. Overriding it records each chunk and feeds it
        // straight into the peer session, and the peer's replies are not fed back.
        val rx = object : BluetoothGattCharacteristic(
            SigilBle.RX_UUID, PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE,
        ) {
            @Deprecated("pre-33 API")
            override fun setValue(value: ByteArray?) = super.setValue(value).also {
                wrote += value!!
                heard += peer.onChunk(value).events
            }
        }
        // INFO holds the peer's info bytes, which the central reads to begin linking.
        val info = BluetoothGattCharacteristic(SigilBle.INFO_UUID, PROPERTY_READ, PERMISSION_READ)
            .apply { value = peer.infoBytes() }
        // TX carries the CCCD descriptor so the central can turn on notifications.
        val tx = BluetoothGattCharacteristic(SigilBle.TX_UUID, PROPERTY_NOTIFY, PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(SigilBle.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        val second = adapter.getRemoteDevice("00:11:22:33:44:66")
        central.connect(second)
        val g2 = shadowOf(second).bluetoothGatts.single()
        shadowOf(g2).addDiscoverableService(
            BluetoothGattService(SigilBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(info); addCharacteristic(rx); addCharacteristic(tx) },
        )
        shadowOf(g2).allowCharacteristicNotification(tx)
        // Reporting the connection lets the central discover the service above and link through
        // it.
        shadowOf(g2).notifyConnection(second.address)

        // No RX write matches the three-byte frame sent to the first phone.
        assertTrue(wrote.none { it.contentEquals(stale) })
        assertEquals("Bo", linked.single().hello.name)
        assertTrue(peer.isLinked)
        // The peer heard exactly one event, its hello, and that hello's SAS matches the central's.
        assertEquals(linked.single().sas, (heard.single() as BleEvent.PeerHello).sas)
    }
}
