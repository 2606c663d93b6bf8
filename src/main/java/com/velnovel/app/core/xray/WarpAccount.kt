package com.velnovel.app.core.xray

import org.json.JSONArray
import org.json.JSONObject

/** A registered Cloudflare WARP account: the WireGuard keys, peer and addresses the WARP
 *  outbound is built from. Stored as JSON in `settings.warpAccountJSON`. */
data class WarpAccount(
    val secretKey: String,
    val peerPublicKey: String,
    val endpoint: String,
    val addressV4: String,
    val addressV6: String?,
    val reserved: List<Int>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("secretKey", secretKey).put("peerPublicKey", peerPublicKey).put("endpoint", endpoint)
        .put("addressV4", addressV4).put("addressV6", addressV6 ?: "").put("reserved", JSONArray(reserved))

    companion object {
        /** The account stored in [json]; null when it is absent or does not parse. */
        fun fromJson(json: String?): WarpAccount? = runCatching {
            val o = JSONObject(json ?: return null)
            val r = o.optJSONArray("reserved") ?: JSONArray()
            WarpAccount(
                o.getString("secretKey"), o.getString("peerPublicKey"), o.getString("endpoint"),
                o.getString("addressV4"), o.optString("addressV6").takeIf { it.isNotEmpty() },
                (0 until r.length()).map { r.getInt(it) },
            )
        }.getOrNull()
    }
}
