/*
 * Supplies the view model's BLE identity on demand as a no-argument function object.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.ble.BleIdentity

class NearbyReceiveBleIdentity(private val receiver: WalletViewModel) : Function0<BleIdentity> {
    override fun invoke(): BleIdentity {
        return receiver.bleIdentity()
    }
}
