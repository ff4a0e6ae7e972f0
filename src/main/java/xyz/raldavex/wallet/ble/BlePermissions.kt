package xyz.raldavex.wallet.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** The Bluetooth runtime permissions that this device's API level asks for. */
object BlePermissions {
    /** Scan, connect and advertise from API 31; location below it. */
    val needed: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun granted(ctx: Context): Boolean =
        needed.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

/** The adapter when Bluetooth may be used now; otherwise null, after telling [onError] why. */
internal fun usableAdapter(ctx: Context, manager: BluetoothManager?, onError: (String) -> Unit): BluetoothAdapter? {
    if (!BlePermissions.granted(ctx)) return null.also { onError("Bluetooth permission not granted") }
    val adapter = manager?.adapter ?: return null.also { onError("no Bluetooth adapter") }
    if (!adapter.isEnabled) return null.also { onError("Bluetooth is off") }
    return adapter
}
