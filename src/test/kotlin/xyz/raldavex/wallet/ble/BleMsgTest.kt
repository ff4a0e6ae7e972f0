/*
 * Round-trips the BleMsg variants and Hello through bytes and JSON. It also pins the decoding
 * rules: which Hello keys may be absent, which must be present, and what an unknown or missing
 * message type throws.
 */
package xyz.raldavex.wallet.ble

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BleMsg and Hello wire round trips, on android-all's org.json. */
@RunWith(RobolectricTestRunner::class)
class BleMsgTest {
    private val full = Hello(1, "sigil-g3", "ab", "cd", "ef", "01", "Ann", listOf("coin", "relay"), 185)
    /**
     * bare leaves every optional Hello field null or empty.
     */
    private val bare = Hello(1, "sigil-g3", "ab", null, null, "01", null, emptyList(), null)

    private fun roundTrip(m: BleMsg) = BleMsg.fromBytes(m.toBytes())

    @Test fun messagesRoundTrip() {
        listOf(
            BleMsg.HelloMsg(full), BleMsg.HelloMsg(bare),
            BleMsg.Coin("1", "sigil:coin?v=1", "gift"), BleMsg.Coin("2", "u", null),
            BleMsg.CoinAck("1", true, null), BleMsg.CoinAck("1", false, "spent"),
            BleMsg.Bye, BleMsg.Request("sigil:ab?amount=5"),
            BleMsg.RelayAck("r", true, "tx1", null), BleMsg.RelayAck("r", false, null, "bad"),
        ).forEach { assertEquals(it, roundTrip(it)) }
        // Relay is checked field by field, because its JSONObject body compares by identity.
        val relay = roundTrip(BleMsg.Relay("r", JSONObject().put("k", 1))) as BleMsg.Relay
        assertEquals("r", relay.id)
        assertEquals("""{"k":1}""", relay.body.toString())
        // An empty memo comes back as null.
        assertEquals(BleMsg.Coin("3", "u", null), roundTrip(BleMsg.Coin("3", "u", "")))
    }

    @Test fun helloOmitsNullsAndNeedsItsRequiredKeys() {
        val j = bare.toJson()
        // Null fields are left out of the JSON rather than written as null.
        listOf("pk_shield", "pk_enc", "name", "mtu").forEach { assertFalse(it, j.has(it)) }
        // A missing caps key decodes to an empty list, but a missing epk throws.
        assertEquals(bare, Hello.fromJson(j.apply { remove("caps") }))
        assertThrows(JSONException::class.java) { Hello.fromJson(full.toJson().apply { remove("epk") }) }
        // An unknown t throws IllegalArgumentException, while a message with no t key throws
        // JSONException.
        assertThrows(IllegalArgumentException::class.java) { BleMsg.fromBytes("""{"t":"nope"}""".toByteArray()) }
        assertThrows(JSONException::class.java) { BleMsg.fromBytes("""{"id":"1"}""".toByteArray()) }
    }
}
