package xyz.raldavex.wallet.ble

import org.json.JSONArray
import org.json.JSONObject

/**
 * The `hello` handshake message — a plaintext capability advert.
 *
 * The JSON keys and the tag name (`t`) are fixed.
 */
data class Hello(
    val v: Int,
    val net: String,
    val addr: String,
    val pkShield: String?,
    val pkEnc: String?,
    val epk: String,
    val name: String?,
    val caps: List<String>,
    val mtu: Int?,
) {
    /** Serialise into the wire JSON. Null optional fields are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("t", "hello")
        put("v", v)
        put("net", net)
        put("addr", addr)
        // Null optionals are left out rather than written as JSON null; fromJson reads an absent
        // key back as null.
        if (pkShield != null) put("pk_shield", pkShield)
        if (pkEnc != null) put("pk_enc", pkEnc)
        put("epk", epk)
        if (name != null) put("name", name)
        put("caps", JSONArray(caps))
        if (mtu != null) put("mtu", mtu)
    }

    /**
     * Missing v, net, addr or epk makes org.json throw JSONException. An empty-string optional
     * field comes back as null, so "" does not survive a round trip.
     */
    companion object {
        /** Parse a hello out of a peer's JSON. Missing or empty optional fields are null; missing caps
         *  are an empty list. */
        fun fromJson(o: JSONObject): Hello = Hello(
            v = o.getInt("v"),
            net = o.getString("net"),
            addr = o.getString("addr"),
            pkShield = o.optString("pk_shield").takeIf { it.isNotEmpty() },
            pkEnc = o.optString("pk_enc").takeIf { it.isNotEmpty() },
            epk = o.getString("epk"),
            name = o.optString("name").takeIf { it.isNotEmpty() },
            caps = o.optJSONArray("caps")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList(),
            mtu = if (o.has("mtu")) o.getInt("mtu") else null,
        )
    }
}
