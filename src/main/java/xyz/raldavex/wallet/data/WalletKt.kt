@file:JvmName("WalletKt")

package xyz.raldavex.wallet.data

const val META_NETWORK = "network"
const val META_V7_EPOCH = "v7_epoch"

/**
 * A v7 note: its commitment carries the `v7:` or `recv7:` marker.
 */
fun Note.isV7(): Boolean = commitment.startsWith("v7:") || commitment.startsWith("recv7:")

/**
 * A note this wallet received: its commitment carries the `recv:` or
 * `recv7:` marker.
 */
fun Note.isReceived(): Boolean = commitment.startsWith("recv:") || commitment.startsWith("recv7:")

/**
 * The blinding a received note's `recv7:<blinding>` or `recv:<blinding>`
 * commitment carries. Null for any other note.
 */
fun Note.receivedBlinding(): String? = when {
    // "recv7:" never starts with "recv:", so the two branches cannot overlap. For example,
    // "recv7:ab12" gives "ab12".
    commitment.startsWith("recv7:") -> commitment.removePrefix("recv7:")
    commitment.startsWith("recv:") -> commitment.removePrefix("recv:")
    else -> null
}

/** The commitment with its `v7:` marker stripped. */
fun Note.bareCommitment(): String = commitment.removePrefix("v7:")

/** 16 hex digits followed by 48 zeros. */
val V1_SHAPED = Regex("^[0-9a-fA-F]{16}0{48}$")
