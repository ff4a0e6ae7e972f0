package xyz.raldavex.wallet.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.util.ArrayDeque

/**
 * The BLE client (wallet side). It scans for sessions advertising the SIGIL service,
 * reports them, and connects to one: negotiate the MTU, discover the service, read
 * INFO, enable notifications on TX, and let a [BleSession] drive everything above the
 * link. Outgoing chunks are written one at a time so the single-outstanding-write rule
 * of the GATT interface is respected.
 *
 * This class is the thin Android-API shell around [BleSession].
 */
class BleCentral(
    private val ctx: Context,
    private val identity: () -> BleIdentity,
    private val listener: Listener,
) {
    /** A scan hit. [device] is what [BleCentral.connect] wants. */
    data class Found(val device: BluetoothDevice, val name: String?, val rssi: Int) {
        /**
         * Falls back to the hardware address when no name was seen.
         */
        val label: String get() = name ?: device.address
    }

    interface Listener {
        /** A session appeared during the current scan. May repeat for one device. */
        fun onFound(found: Found)

        /** The peer's INFO was read and accepted by the session. */
        fun onLinked(ev: BleEvent.PeerHello)

        /** The session produced an event from incoming data. */
        fun onEvent(ev: BleEvent)

        fun onDisconnected(why: String?)

        fun onError(msg: String)
    }

    private val manager = ctx.getSystemService(BluetoothManager::class.java)

    private var scanning = false
    private var gatt: BluetoothGatt? = null
    private var rx: BluetoothGattCharacteristic? = null

    var session: BleSession? = null
        private set

    /** Frames waiting to go out, so at most one GATT write is ever in flight. */
    private val writeQueue = ArrayDeque<ByteArray>()
    @Volatile
    private var writing = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results whose scan record lists no service UUIDs are ignored.
            val uuids = result.scanRecord?.serviceUuids ?: return
            if (uuids.contains(ParcelUuid(SigilBle.SERVICE_UUID))) {
                // The advertised name wins; the device's own name is the fallback, and either may
                // be null.
                val name = result.scanRecord?.deviceName ?: result.device.name
                listener.onFound(Found(result.device, name, result.rssi))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            listener.onError("scan failed (code $errorCode)")
        }
    }

    /**
     * Scan for sessions. Requires the BLE permissions to already be granted.
     * Returns false if permission is missing or Bluetooth is off or unavailable.
     */
    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        val adapter = usableAdapter(ctx, manager, listener::onError) ?: return false
        val scanner = adapter.bluetoothLeScanner ?: run {
            listener.onError("no BLE scanner")
            return false
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No scan filters; results are matched against the SIGIL service in the callback.
        scanner.startScan(null, settings, scanCallback)
        // Reset by onScanFailed if the scan cannot actually start.
        scanning = true
        return true
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        if (!scanning) return
        scanning = false
        // Stopping is best effort; errors from the stack, such as Bluetooth already being off, are
        // swallowed.
        runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    /** Connect to a discovered session. */
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        stopScan()
        // Drops any earlier link and its queued frames so nothing from the old peer is written on
        // the new one.
        disconnect()
        // Every link starts a fresh session at 23 bytes, the default ATT MTU, and only grows once
        // onMtuChanged reports a larger value.
        session = BleSession(SigilBle.ROLE_CENTRAL, identity(), Frame.MIN_MTU)
        gatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        val g = gatt ?: return
        gatt = null
        rx = null
        // Clearing the flag here keeps a stale in-flight write from blocking the next connection's
        // queue.
        synchronized(writeQueue) { writeQueue.clear(); writing = false }
        runCatching {
            g.disconnect()
            g.close()
        }
    }

    /** Queue chunks and start writing them. */
    fun send(chunks: List<ByteArray>) {
        synchronized(writeQueue) { chunks.forEach { writeQueue.addLast(it) } }
        drainWrites()
    }

    @SuppressLint("MissingPermission")
    private fun drainWrites() {
        // Before discovery sets rx, chunks stay queued and go out on a later send or write
        // callback.
        val g = gatt ?: return
        val char = rx ?: return
        // The in-flight flag is checked and set under the same lock that guards the queue, so two
        // callers can never both claim a frame and issue overlapping writes.
        val next: ByteArray = synchronized(writeQueue) {
            if (writing) return
            val polled = writeQueue.pollFirst() ?: return
            writing = true
            polled
        }
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(char, next, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            char.value = next
            @Suppress("DEPRECATION")
            g.writeCharacteristic(char)
        }
        if (!ok) {
            // Nothing came of it. Free the queue rather than stalling behind a
            // write the stack will never report back on.
            synchronized(writeQueue) { writing = false }
            listener.onError("write failed")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // 517 is the largest MTU a client can request. A failed connect is left to the
            // disconnected branch below.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Ask for a big MTU; if the request can't be made, go straight to discovery.
                if (!g.requestMtu(Frame.MAX_MTU)) g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null
                rx = null
                // The dropped link's frames and in-flight write go with it, as in disconnect().
                synchronized(writeQueue) { writeQueue.clear(); writing = false }
                runCatching { g.close() }
                // A null reason means the link closed with GATT_SUCCESS.
                listener.onDisconnected(if (status != BluetoothGatt.GATT_SUCCESS) "GATT status $status" else null)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) session?.mtu = mtu
            // Discovery continues even if the MTU change failed; the session then keeps its
            // previous MTU.
            g.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("service discovery failed ($status)")
                disconnect()
                return
            }
            readInfo(g)
        }

        @Deprecated("pre-33 callback")
        @SuppressLint("MissingPermission")
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // On API 33+ the value overload is called directly, so this only forwards on older
            // releases, with an empty array when the characteristic has no cached value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onCharacteristicRead(g, c, c.value ?: ByteArray(0), status)
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            if (c.uuid == SigilBle.INFO_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                onInfoRead(value)
            } else if (c.uuid == SigilBle.INFO_UUID) {
                listener.onError("INFO read failed ($status)")
                disconnect()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the CCCD write on TX moves the connection forward; other descriptor writes are
            // ignored.
            if (d.uuid == SigilBle.CCCD_UUID) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener.onError("could not subscribe to TX ($status)")
                    disconnect()
                    return
                }
                // Notifications are live; kick off the session.
                val sess = session ?: return
                send(sess.start())
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Even with WRITE_TYPE_NO_RESPONSE, this callback is what frees the slot for the next
            // frame. A failed status is only logged; the queue keeps draining.
            synchronized(writeQueue) { writing = false }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "write status $status")
            }
            drainWrites()
        }

        @Deprecated("pre-33 callback")
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onCharacteristicChanged(g, c, c.value ?: ByteArray(0))
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (c.uuid == SigilBle.TX_UUID) onNotification(value)
        }
    }

    @SuppressLint("MissingPermission")
    private fun readInfo(g: BluetoothGatt) {
        val svc = g.getService(SigilBle.SERVICE_UUID)
        if (svc == null) {
            listener.onError("peer has no SIGIL service")
            return disconnect()
        }
        val info = svc.getCharacteristic(SigilBle.INFO_UUID)
        val r = svc.getCharacteristic(SigilBle.RX_UUID)
        // If a characteristic turns out to be missing, disconnect() clears rx again.
        rx = r
        val t = svc.getCharacteristic(SigilBle.TX_UUID)
        if (info == null || r == null || t == null) {
            listener.onError("peer's SIGIL service is incomplete")
            return disconnect()
        }
        // INFO is read before TX notifications are enabled; the session is started only after the
        // CCCD write succeeds, so no reply can arrive before the client is listening.
        g.readCharacteristic(info)
    }

    @SuppressLint("MissingPermission")
    private fun enableNotify(g: BluetoothGatt) {
        val t = g.getService(SigilBle.SERVICE_UUID)?.getCharacteristic(SigilBle.TX_UUID) ?: return
        // This only routes notifications locally; the CCCD write below is what makes the peer send
        // them.
        g.setCharacteristicNotification(t, true)
        val d = t.getDescriptor(SigilBle.CCCD_UUID) ?: run {
            listener.onError("TX has no CCCD")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION")
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            g.writeDescriptor(d)
        }
    }

    private fun onInfoRead(value: ByteArray) {
        val sess = session ?: return
        // Any exception from onInfo counts as a rejected peer and ends the link.
        val hello = try {
            sess.onInfo(value)
        } catch (e: Exception) {
            listener.onError("hello: ${e.message}")
            return disconnect()
        }
        listener.onLinked(hello)
        // If the link dropped while INFO was being handled, notifications are not enabled.
        enableNotify(gatt ?: return)
    }

    private fun onNotification(value: ByteArray) {
        val sess = session ?: return
        val step = sess.onChunk(value)
        // Replies are queued before events are reported, so a listener that sends cannot get ahead
        // of them.
        if (step.outgoing.isNotEmpty()) send(step.outgoing)
        step.events.forEach(listener::onEvent)
    }

    companion object {
        private const val TAG = "SigilBleCentral"
    }
}
