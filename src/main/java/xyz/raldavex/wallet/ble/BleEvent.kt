/*
 * Models what a BLE session can report as a sealed hierarchy of handshake, coin, request, relay
 * and closing events, so a when over BleEvent can match every case exhaustively.
 */
package xyz.raldavex.wallet.ble

import org.json.JSONObject
import xyz.raldavex.wallet.data.CoinTag

/** Events reported by a BLE session. */
sealed class BleEvent {
    data class PeerHello(val hello: Hello, val sas: String) : BleEvent()

    data class CoinReceived(val id: String, val coin: CoinTag, val memo: String?) : BleEvent()
    data class CoinAcked(val id: String, val ok: Boolean, val err: String?) : BleEvent()
    data class CoinRefused(val id: String, val reason: String) : BleEvent()

    data class RequestReceived(val uri: String) : BleEvent()

    data class RelayReceived(val id: String, val body: JSONObject) : BleEvent()
    data class RelayAcked(val id: String, val ok: Boolean, val txid: String?, val err: String?) : BleEvent()

    /**
     * A data object, so there is a single Bye instance and it carries no fields.
     */
    data object Bye : BleEvent()
    data class Fatal(val why: String) : BleEvent()
}
