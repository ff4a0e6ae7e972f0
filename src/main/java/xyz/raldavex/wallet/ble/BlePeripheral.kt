package xyz.raldavex.wallet.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.util.ArrayDeque

/**
 * The BLE server (the visible side). It opens a GATT server holding the SIGIL service, advertises
 * it so that a [BleCentral] finds it, and serves one central at a time: INFO answers reads with
 * our hello, RX takes the central's writes, TX notifies it. A [BleSession] in the peripheral role
 * drives everything above the link. Outgoing chunks are notified one at a time, each after the
 * stack reports the one before it sent.
 *
 * This class is the thin Android-API shell around [BleSession], as [BleCentral] is on the other side.
 */
class BlePeripheral(
    private val ctx: Context,
    private val identity: () -> BleIdentity,
    private val listener: Listener,
) {
    interface Listener {
        /** The central's hello arrived on RX and was accepted by the session. */
        fun onLinked(ev: BleEvent.PeerHello)

        /** The session produced an event from incoming data. */
        fun onEvent(ev: BleEvent)

        fun onDisconnected(why: String?)

        fun onError(msg: String)
    }

    private val manager = ctx.getSystemService(BluetoothManager::class.java)

    private var advertising = false
    private var server: BluetoothGattServer? = null

    /** The central being served: the first to read INFO. Others are turned away until it leaves. */
    @Volatile
    private var peer: BluetoothDevice? = null
    /** Our hello as INFO holds it for [peer]; a long read takes it in parts. */
    private var info = ByteArray(0)
    /** Whether [peer] enabled TX notifications. */
    private var subscribed = false

    /** The session staged for the next central, or serving [peer]. */
    var session: BleSession? = null
        private set

    /** Frames waiting to go out, so at most one notification is ever in flight. */
    private val notifyQueue = ArrayDeque<ByteArray>()
    @Volatile
    private var notifying = false

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            advertising = false
            listener.onError("advertising failed (code $errorCode)")
        }
    }

    /**
     * Open the GATT server and advertise the SIGIL service. Requires the BLE permissions to
     * already be granted. Returns false if permission is missing or Bluetooth is off or unavailable.
     */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        val adapter = usableAdapter(ctx, manager, listener::onError) ?: return false
        val advertiser = adapter.bluetoothLeAdvertiser ?: run {
            listener.onError("this phone cannot advertise over BLE")
            return false
        }
        stop()
        val s = manager?.openGattServer(ctx, serverCallback) ?: run {
            listener.onError("could not open the GATT server")
            return false
        }
        s.addService(service())
        server = s
        stage()
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .build()
        // The 128-bit service UUID fills most of the advertisement, so the name goes in the scan
        // response, where BleCentral reads it first.
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SigilBle.SERVICE_UUID)).build()
        val scanResponse = AdvertiseData.Builder().setIncludeDeviceName(true).build()
        advertiser.startAdvertising(settings, data, scanResponse, advertiseCallback)
        // Reset by onStartFailure if advertising cannot actually start.
        advertising = true
        return true
    }

    /** Stop advertising, let the central go and close the server. */
    @SuppressLint("MissingPermission")
    fun stop() {
        if (advertising) {
            advertising = false
            runCatching { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        }
        val s = server ?: return
        server = null
        peer?.let { d -> runCatching { s.cancelConnection(d) } }
        drop()
        session = null
        runCatching { s.close() }
    }

    /** Let the central go; the server stays visible for the next one. */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        val d = peer ?: return
        stage()
        runCatching { server?.cancelConnection(d) }
    }

    /** Queue chunks and start notifying them. */
    fun send(chunks: List<ByteArray>) {
        synchronized(notifyQueue) { chunks.forEach { notifyQueue.addLast(it) } }
        drainNotifications()
    }

    /** A fresh session for the next central, with nothing of the last one left. */
    private fun stage() {
        drop()
        // Every link starts at 23 bytes, the default ATT MTU, and grows once onMtuChanged says so.
        session = BleSession(SigilBle.ROLE_PERIPHERAL, identity(), Frame.MIN_MTU)
    }

    private fun drop() {
        synchronized(notifyQueue) { notifyQueue.clear(); notifying = false }
        peer = null
        subscribed = false
        info = ByteArray(0)
    }

    /** The SIGIL service as SigilBle plans it: INFO to read, RX to write, TX to subscribe to. */
    private fun service(): BluetoothGattService {
        val svc = BluetoothGattService(SigilBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(BluetoothGattCharacteristic(
            SigilBle.INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
        ))
        // BleCentral writes without response; plain writes are taken too.
        svc.addCharacteristic(BluetoothGattCharacteristic(
            SigilBle.RX_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ))
        val tx = BluetoothGattCharacteristic(
            SigilBle.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
        )
        tx.addDescriptor(BluetoothGattDescriptor(
            SigilBle.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        ))
        svc.addCharacteristic(tx)
        return svc
    }

    @SuppressLint("MissingPermission")
    private fun drainNotifications() {
        // Before the central subscribes, chunks stay queued and go out once it does.
        val s = server ?: return
        val d = peer ?: return
        if (!subscribed) return
        val tx = s.getService(SigilBle.SERVICE_UUID)?.getCharacteristic(SigilBle.TX_UUID) ?: return
        // The in-flight flag is checked and set under the queue's lock, as in BleCentral.
        val next: ByteArray = synchronized(notifyQueue) {
            if (notifying) return
            val polled = notifyQueue.pollFirst() ?: return
            notifying = true
            polled
        }
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            s.notifyCharacteristicChanged(d, tx, false, next) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            tx.value = next
            @Suppress("DEPRECATION")
            s.notifyCharacteristicChanged(d, tx, false)
        }
        if (!ok) {
            // No onNotificationSent will follow; free the queue rather than stall behind it.
            synchronized(notifyQueue) { notifying = false }
            listener.onError("notify failed")
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Only the served central's leaving matters; the stack reports other LE links here too.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device == peer) {
                stage()
                // A null reason means the link closed with GATT_SUCCESS.
                listener.onDisconnected(if (status != BluetoothGatt.GATT_SUCCESS) "GATT status $status" else null)
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // The central asks for its MTU before it reads INFO, so the hello carries the new one.
            if (peer == null || device == peer) session?.mtu = mtu
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            c: BluetoothGattCharacteristic,
        ) {
            val s = server ?: return
            val sess = session
            if (c.uuid != SigilBle.INFO_UUID || sess == null || (peer != null && device != peer)) {
                s.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
                return
            }
            // The first read makes this central the one served; later parts of a long read go on
            // from the offset of the hello staged then.
            peer = device
            if (offset == 0) info = sess.infoBytes()
            if (offset > info.size) {
                s.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
                return
            }
            s.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, info.copyOfRange(offset, info.size))
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            c: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            val ok = c.uuid == SigilBle.RX_UUID && device == peer
            if (responseNeeded) {
                server?.sendResponse(device, requestId, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, offset, null)
            }
            if (ok) onRx(value)
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            d: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            val ok = d.uuid == SigilBle.CCCD_UUID && device == peer
            if (responseNeeded) {
                server?.sendResponse(device, requestId, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, offset, null)
            }
            if (!ok) return
            // Notifications are live; anything queued meanwhile goes out now.
            subscribed = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            drainNotifications()
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // This callback frees the slot for the next frame. A failed status is only logged; the
            // queue keeps draining.
            synchronized(notifyQueue) { notifying = false }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "notify status $status")
            }
            drainNotifications()
        }
    }

    private fun onRx(value: ByteArray) {
        val sess = session ?: return
        val step = sess.onChunk(value)
        // Replies are queued before events are reported, so a listener that sends cannot get ahead
        // of them.
        if (step.outgoing.isNotEmpty()) send(step.outgoing)
        // The central's hello comes on RX, so the link is made here rather than by an INFO read.
        step.events.forEach { if (it is BleEvent.PeerHello) listener.onLinked(it) else listener.onEvent(it) }
    }

    companion object {
        private const val TAG = "SigilBlePeripheral"
    }
}
