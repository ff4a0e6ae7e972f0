/*
 * Encodes and decodes a closed set of message variants, each serialised as a JSON object whose "t"
 * field names the variant, then as UTF-8 bytes. toBytes goes through toJson, and fromBytes parses
 * the bytes and dispatches on "t" to rebuild the matching variant. HelloMsg hands both directions
 * to Hello's own JSON methods.
 */
package xyz.raldavex.wallet.ble

import org.json.JSONException
import org.json.JSONObject

sealed class BleMsg {
    data class HelloMsg(val hello: Hello) : BleMsg()
    data class Coin(val id: String, val uri: String, val memo: String?) : BleMsg()
    data class CoinAck(val id: String, val ok: Boolean, val err: String?) : BleMsg()
    data object Bye : BleMsg()
    data class Relay(val id: String, val body: JSONObject) : BleMsg()
    data class RelayAck(val id: String, val ok: Boolean, val txid: String?, val err: String?) : BleMsg()
    data class Request(val uri: String) : BleMsg()

    fun toBytes(): ByteArray = toJson().toString().toByteArray(Charsets.UTF_8)

    /**
     * Optional fields that are null are left out rather than written as JSON null, but an empty
     * string is still written: Coin("1", uri, "") carries "memo":"" and yet decodes with memo
     * null.
     */
    fun toJson(): JSONObject = when (this) {
        is HelloMsg -> hello.toJson()
        is Coin -> JSONObject().put("t", "coin").put("id", id).put("uri", uri).also { if (memo != null) it.put("memo", memo) }
        is CoinAck -> JSONObject().put("t", "coin_ack").put("id", id).put("ok", ok).also { if (err != null) it.put("err", err) }
        Bye -> JSONObject().put("t", "bye")
        is Relay -> JSONObject().put("t", "relay").put("id", id).put("body", body)
        is RelayAck -> JSONObject()
            .put("t", "relay_ack")
            .put("id", id)
            .put("ok", ok)
            .also { if (txid != null) it.put("txid", txid) }
            .also { if (err != null) it.put("err", err) }
        is Request -> JSONObject().put("t", "request").put("uri", uri)
    }

    companion object {
        // Optional fields that are absent or empty are read back as null.
        @Throws(JSONException::class)
        fun fromBytes(b: ByteArray): BleMsg {
            // Malformed JSON, a missing "t" or a missing required field throws JSONException,
            // while an unrecognised "t" throws IllegalArgumentException, so callers must handle
            // both.
            val j = JSONObject(String(b, Charsets.UTF_8))
            return when (val t = j.getString("t")) {
                "hello" -> HelloMsg(Hello.fromJson(j))
                "coin" -> Coin(j.getString("id"), j.getString("uri"), j.optString("memo").ifEmpty { null })
                "coin_ack" -> CoinAck(j.getString("id"), j.getBoolean("ok"), j.optString("err").ifEmpty { null })
                "bye" -> Bye
                "relay" -> Relay(j.getString("id"), j.getJSONObject("body"))
                "relay_ack" -> RelayAck(j.getString("id"), j.getBoolean("ok"), j.optString("txid").ifEmpty { null }, j.optString("err").ifEmpty { null })
                "request" -> Request(j.getString("uri"))
                else -> throw IllegalArgumentException("unknown message type $t")
            }
        }
    }
}
