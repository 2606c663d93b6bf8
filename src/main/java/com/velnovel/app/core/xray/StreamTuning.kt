package com.velnovel.app.core.xray

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stream tuning helpers for generated Xray configs.
 */
object StreamTuning {

    const val KCP_DEFAULT_MTU = 1350
    const val KCP_XDNS_MTU = 100

    /**
     * Effective TLS ALPN list. WebSocket / HTTP-Upgrade always get `http/1.1`. For every other
     * transport the comma-separated [alpn] is used; null when it is blank or has no entries.
     */
    fun tlsAlpn(network: String?, alpn: String?): List<String>? {
        // A null network is treated as empty, so it falls through to the comma-separated ALPN
        // branch.
        return when ((network ?: "").lowercase()) {
            "ws", "websocket", "httpupgrade" -> listOf("http/1.1")
            else -> {
                if (alpn.isNullOrEmpty()) return null
                alpn.split(',').map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
            }
        }
    }

    /**
     * `tcpSettings.header`. `headerType:"none"` omits the block, and an http header type only
     * gets a Host header when a host is provided. Returns null to omit `header` entirely.
     */
    fun tcpHeader(headerType: String?, path: String?, host: String?): JSONObject? {
        if (headerType.isNullOrEmpty() || headerType == "none") return null
        return JSONObject().put("type", headerType).apply {
            if (headerType.lowercase() == "http") {
                // "/a, ,/b" becomes ["/a","/b"]; blank entries are dropped so they never reach the
                // JSON array.
                val paths = path.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                val hosts = host.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                val req =
                    JSONObject().apply {
                        if (paths.isNotEmpty()) put("path", JSONArray(paths))
                        if (hosts.isNotEmpty()) put("headers", JSONObject().put("Host", JSONArray(hosts)))
                    }
                // An http header with neither paths nor hosts still emits {"type":"http"} without
                // a request block.
                if (req.length() > 0) put("request", req)
            }
        }
    }

    /**
     * `kcpSettings.mtu`. Explicit [explicit] MTU wins when valid (50..1500).
     * Otherwise: 100 when an xDNS finalmask is present ([finalmask] via JSON tree walk), else 1350.
     */
    fun kcpMtu(explicit: Int?, finalmask: JSONObject?): Int {
        // Values outside 50..1500, including zero and negatives, are ignored rather than clamped,
        // so 1600 falls back to the default.
        if (explicit != null && explicit in 50..1500) return explicit
        return if (containsXdns(finalmask)) KCP_XDNS_MTU else KCP_DEFAULT_MTU
    }

    /**
     * Recursively walks [v] (JSONObject/JSONArray/any) looking for `"type":"xdns"`.
     * Returns true if found — used by kcpMtu to select the xDNS MTU.
     */
    fun containsXdns(v: Any?): Boolean {
        when (v) {
            is JSONObject -> {
                // optString yields an empty string for a missing or non-string type, so such
                // objects never match.
                if (v.optString("type").lowercase() == "xdns") return true
                // Any key whose value (at any depth) is an xdns-typed object makes the whole tree
                // match; there is no depth limit.
                return v.keys().asSequence().any { containsXdns(v.opt(it)) }
            }
            is JSONArray -> {
                for (i in 0 until v.length()) {
                    if (containsXdns(v.opt(i))) return true
                }
            }
        }
        return false
    }
}
