package xyz.raldavex.wallet.ble

import java.util.UUID

/**
 * Sigil-G2 BLE UUID plan and shared constants.
 *
 * Link shape:
 *   - SERVICE (`...0001`): the GATT service
 *   - INFO (`...0002`)
 *   - RX (`...0003`)
 *   - TX (`...0004`)
 */
object SigilBle {
    /** Sigil-G2 GATT service. */
    val SERVICE_UUID: UUID = UUID.fromString("53494749-4c42-4c45-a000-000000000001")

    /** INFO characteristic. */
    val INFO_UUID: UUID = UUID.fromString("53494749-4c42-4c45-a000-000000000002")

    /** RX characteristic. */
    val RX_UUID: UUID = UUID.fromString("53494749-4c42-4c45-a000-000000000003")

    /** TX characteristic. */
    val TX_UUID: UUID = UUID.fromString("53494749-4c42-4c45-a000-000000000004")

    /** The Client Characteristic Configuration Descriptor UUID.
     *  BLE convention; not a Sigil-specific UUID. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Capability names. */
    const val CAP_RELAY = "relay"
    /**
     * These names are carried in Hello.caps.
     */
    const val CAP_REQUEST = "request"
    const val CAP_COIN = "coin"

    /** Network id. */
    const val NETWORK = "sigil-g2"

    /** Protocol version. */
    const val PROTOCOL_VERSION: Int = 1

    /** Link roles. */
    const val ROLE_CENTRAL: Int = 0
    /**
     * Roles are plain ints: 0 for central, 1 for peripheral.
     */
    const val ROLE_PERIPHERAL: Int = 1

    /** Hex-encode a ByteArray (lowercase, two chars per byte). */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** Parse a lowercase/uppercase hex string into bytes. Throws on odd length or non-hex chars. */
    fun unhex(s: String): ByteArray {
        // An odd length is rejected here; a non-hex pair makes toInt throw NumberFormatException.
        require(s.length % 2 == 0) { "odd hex" }
        // Pairs above 0x7f wrap to negative Byte values, e.g. "ff" gives -1.
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
