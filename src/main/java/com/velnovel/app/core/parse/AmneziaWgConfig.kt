/*
 * Holds a parsed WireGuard/AmneziaWG tunnel setup and renders it as UAPI key=value lines. Getters
 * derive the endpoint host, the endpoint port and a default MTU. uapiConfig converts keys to hex
 * through base64ToHex, then writes interface settings and the A_PARAM_KEYS values, followed by one
 * peer block.
 */
package com.velnovel.app.core.parse

/**
 * Parsed WireGuard / AmneziaWG configuration. [uapiConfig] renders it as
 * UAPI configuration text.
 */
data class AmneziaWgConfig(
    val privateKey: String,
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int,
    val aParams: Map<String, String>,
    val publicKey: String,
    val presharedKey: String?,
    val endpoint: String,
    val allowedIPs: List<String>,
    val keepalive: Int
) {
    /**
     * Only checks that the endpoint contains a colon; the port itself is not parsed here.
     */
    fun isValid(): Boolean =
        privateKey.isNotEmpty() && publicKey.isNotEmpty() &&
            endpoint.contains(':') && addresses.isNotEmpty()

    /**
     * A zero or negative mtu falls back to 1420.
     */
    val effectiveMtu: Int get() = if (mtu > 0) mtu else 1420

    // Strip the port, then surrounding brackets for the IPv6 literal form.
    val endpointHost: String
        get() = endpoint.substringBeforeLast(':', endpoint).removeSurrounding("[", "]")

    /**
     * For "[::1]:51820" the port is 51820 and endpointHost is "::1". Without a colon or a numeric
     * suffix, the port is 0.
     */
    val endpointPort: Int
        get() = endpoint.substringAfterLast(':').toIntOrNull() ?: 0

    /**
     * UAPI configuration text. [endpointOverride], when given, replaces the
     * configured endpoint. `null` if the keys are not valid 32-byte keys.
     */
    fun uapiConfig(endpointOverride: String? = null): String? {
        // Any private or public key that is not 32 bytes makes the whole render null.
        val priv = base64ToHex(privateKey) ?: return null
        val pub = base64ToHex(publicKey) ?: return null
        return buildString {
            append("private_key=").append(priv).append('\n')
            // Params are written in A_PARAM_KEYS order. Keys outside that list and empty values
            // are dropped.
            for (k in A_PARAM_KEYS) {
                val v = aParams[k]
                if (!v.isNullOrEmpty()) {
                    append(k).append('=').append(v).append('\n')
                }
            }
            // replace_peers comes before public_key, so existing peers are cleared before this
            // peer is defined.
            append("replace_peers=true\n")
            append("public_key=").append(pub).append('\n')
            // An empty or undecodable preshared key is left out rather than failing the render.
            presharedKey?.takeIf { it.isNotEmpty() }?.let { psk ->
                base64ToHex(psk)?.let { append("preshared_key=").append(it).append('\n') }
            }
            append("endpoint=").append(endpointOverride ?: endpoint).append('\n')
            if (keepalive > 0) {
                append("persistent_keepalive_interval=").append(keepalive).append('\n')
            }
            append("replace_allowed_ips=true\n")
            for (ip in allowedIPs) {
                if (ip.isNotEmpty()) append("allowed_ip=").append(ip).append('\n')
            }
        }
    }

    companion object {
        val A_PARAM_KEYS = listOf(
            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5"
        )

        /** 32-byte base64 key -> lowercase hex, or null if malformed. */
        fun base64ToHex(b64: String): String? {
            val bytes = Codec.decodeBase64Loose(b64) ?: return null
            if (bytes.size != 32) return null
            // Masking with 0xFF prints byte -1 as "ff" instead of a sign-extended value.
            return bytes.joinToString("") { String.format("%02x", it.toInt() and 0xFF) }
        }
    }
}
