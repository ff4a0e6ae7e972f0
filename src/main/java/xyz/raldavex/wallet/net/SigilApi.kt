package xyz.raldavex.wallet.net

import org.json.JSONArray

internal fun JSONArray?.toHexPrefix(): String {
    if (this == null) return ""
    // At most the first four elements are used, giving up to 8 hex characters. A null array gives
    // an empty string.
    val n = length().coerceAtMost(4)
    val sb = StringBuilder(n * 2)
    // Masked to one byte, so -1 gives "ff" and 256 gives "00".
    for (i in 0 until n) sb.append("%02x".format(optInt(i) and 0xFF))
    return sb.toString()
}

internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}
