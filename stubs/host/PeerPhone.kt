// Stands in for a second phone nearby (More → Nearby), part of the host's part of the start command. It holds a
// SIGIL wallet of its own, is found by the app's scan (a name and a signal), takes the app's connection with its
// GATT side played over Robolectric's Bluetooth shadows, and runs the project's own BleSession for its side of the
// link. On an action it sends a payment request or a real coin; it prints what the app sends it. Robolectric gives
// no handle on the GATT server the app opens when it is visible, and does not shadow the server's notifications,
// so this phone does not connect to a visible app.
package xyz.raldavex.wallet

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import xyz.raldavex.wallet.ble.BleEvent
import xyz.raldavex.wallet.ble.BleIdentity
import xyz.raldavex.wallet.ble.BleSession
import xyz.raldavex.wallet.ble.Frame
import xyz.raldavex.wallet.ble.SigilBle
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.CoinTag
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.net.SigilApi
import xyz.raldavex.wallet.stubs.NodeStandIn

/** The phone nearby; in range from the start, with this phone's Bluetooth on. */
class PeerPhone(ctx: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val api = SigilApi()
    private val request: PaymentRequest
    private val me: BleIdentity
    private var gatt: BluetoothGatt? = null
    private var session: BleSession? = null

    private val info = BluetoothGattCharacteristic(
        SigilBle.INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
    )
    // The shadow's write puts the written value on the characteristic: that is where this phone hears the app.
    private val rx = object : BluetoothGattCharacteristic(
        SigilBle.RX_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ) {
        @Deprecated("pre-33 API")
        override fun setValue(value: ByteArray?) = super.setValue(value).also { value?.let(::heard) }
    }
    private val tx = BluetoothGattCharacteristic(
        SigilBle.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(
            SigilBle.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        ))
    }
    private val service = BluetoothGattService(SigilBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(info); addCharacteristic(rx); addCharacteristic(tx) }

    init {
        // Its wallet is a key set of the core; the handle is let go at once, as the app may lock every key.
        val h = SigilCore.unlock(CoinTag.newKey())
        val keys = SigilCore.shieldKeysV7(h)
        request = PaymentRequest(SigilCore.address(h), pkShield = keys.pkShield, pkEncrypt = keys.pkEncrypt)
        me = BleIdentity(request.address, keys.pkShield, keys.pkEncrypt, NAME)
        SigilCore.lock(h)

        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setGattConnectionInterceptor(::connected)
        // Its advertisement: flags, the SIGIL service and its name.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SigilBle.SERVICE_UUID.leastSignificantBits).putLong(SigilBle.SERVICE_UUID.mostSignificantBits).array()
        val advert = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((NAME.length + 1).toByte(), 0x09) + NAME.toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert), RSSI, 0))
    }

    /** `request [AMOUNT]` sends the app this phone's payment request; `coin AMOUNT` sends it a coin. */
    fun act(arg: String) {
        val g = gatt
        val s = session?.takeIf { g != null && it.isLinked && shadowOf(g).isConnected }
            ?: error("the peer phone is not linked: find it from More → Nearby")
        val amount = arg.substringAfter(' ', "").takeIf { it.isNotBlank() }
            ?.let { Amount.parse(it) ?: error("not an amount: $it") }
        when (arg.substringBefore(' ')) {
            "request" -> send(s.sendRequest(request.copy(amount = amount).toUri()))
            "coin" -> send(s.sendCoin(mint(amount ?: error("give the coin's amount"))).second)
            else -> error("peer request [AMOUNT] | peer coin AMOUNT")
        }
    }

    /** The app connected: a new link, whose INFO holds this phone's hello. */
    private fun connected(g: BluetoothGatt) {
        gatt = g
        session = BleSession(SigilBle.ROLE_PERIPHERAL, me, Frame.MIN_MTU).also { info.value = it.infoBytes() }
        shadowOf(g).addDiscoverableService(service)
        shadowOf(g).allowCharacteristicNotification(tx)
        // As over the air, the link comes up after connectGatt has returned.
        main.post { shadowOf(g).notifyConnection(ADDRESS) }
    }

    private fun heard(chunk: ByteArray) {
        val s = session ?: return
        val step = s.onChunk(chunk)
        send(step.outgoing)
        for (ev in step.events) when (ev) {
            is BleEvent.PeerHello -> {
                s.mtu = ev.hello.mtu ?: Frame.MIN_MTU
                say("linked with ${ev.hello.name ?: ev.hello.addr}, code ${ev.sas}")
            }
            is BleEvent.CoinReceived -> {
                send(s.ackCoin(ev.id, true))
                say("got a coin of ${ev.coin.amount?.let { Amount.format(it) } ?: "?"} SIGIL, acked: ${ev.coin.toUri()}")
            }
            is BleEvent.CoinAcked -> say(if (ev.ok) "the app has the coin" else "the app did not take the coin: ${ev.err}")
            is BleEvent.RequestReceived -> say("got a payment request: ${ev.uri}")
            else -> say("got $ev")
        }
    }

    /** Notifies [chunks] on TX; they reach the app later, on its main thread, as the radio's callbacks do. */
    private fun send(chunks: List<ByteArray>) {
        val g = gatt ?: return
        if (chunks.isNotEmpty()) main.post { chunks.forEach { shadowOf(g).gattCallback.onCharacteristicChanged(g, tx, it) } }
    }

    /**
     * A real coin: a fresh bearer key whose own address the node funds, and which makes that money private in a
     * note to itself, as Wallet.makePrivate does; sent once the note is in the pool.
     */
    private fun mint(amount: BigInteger): CoinTag {
        val tag = CoinTag(CoinTag.newKey(), amount, CoinTag.CHAIN, CoinTag.GEN_V7)
        val h = SigilCore.unlock(tag.key)
        val value = amount.toString()
        NodeStandIn.fund(SigilCore.address(h), amount, BigInteger.ZERO)
        val txid = try {
            api.submit(SigilCore.signRpc(h, "shield",
                listOf(value, SigilCore.noteCommitmentV7(h, 0, value), SigilCore.sealNoteToSelfV7(h, 0, value)), 1))
        } finally { SigilCore.lock(h) }
        val until = System.currentTimeMillis() + 10_000
        while (api.txStatus(txid).status != "applied") {
            check(System.currentTimeMillis() < until) { "the coin's money did not land" }
            Thread.sleep(200)
        }
        return tag
    }

    private fun say(line: String) = println("peer: $line")

    companion object {
        const val NAME = "Peer phone"
        private const val ADDRESS = "02:5E:E7:00:00:01"
        private const val RSSI = -58
    }
}
