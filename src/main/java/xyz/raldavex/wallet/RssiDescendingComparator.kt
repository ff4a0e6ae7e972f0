/*
 * Swapped compareValues arguments sort found devices by rssi descending: -40 before -70.
 */
package xyz.raldavex.wallet

import xyz.raldavex.wallet.ble.BleCentral

class RssiDescendingComparator : Comparator<BleCentral.Found> {
    override fun compare(a: BleCentral.Found, b: BleCentral.Found): Int = compareValues(b.rssi, a.rssi)
}
