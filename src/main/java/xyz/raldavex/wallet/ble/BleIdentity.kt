package xyz.raldavex.wallet.ble

/** Identity of a wallet peer over BLE. */
data class BleIdentity(
    val addr: String,
    val pkShield: String? = null,
    val pkEnc: String? = null,
    val name: String? = null,
    val caps: List<String> = listOf(SigilBle.CAP_COIN, SigilBle.CAP_REQUEST, SigilBle.CAP_RELAY),
)
