package com.velnovel.app.core.parse

data class ShadowsocksConfig(
    val password: String,
    val address: String,
    val port: Int,
    val method: String,
    // SIP003 plugin and its options from the share link.
    val plugin: String? = null,
    val pluginOpts: String? = null,
) {
    /**
     * The method is matched case-insensitively against SUPPORTED_METHODS.
     */
    fun isValid(): Boolean =
        password.isNotEmpty() && address.isNotEmpty() && port in 1..65535 &&
            method.lowercase() in SUPPORTED_METHODS

    /**
     * ShadowTLS settings when the plugin is `shadow-tls` (or `shadowtls`), or null otherwise or
     * when host/password are missing. Options are `;`-separated and may follow the plugin name
     * or come from [pluginOpts]; the version defaults to 3.
     */
    val shadowTls: ShadowTlsOptions? get() {
        val p = plugin ?: return null
        // The first part is the plugin name and the rest are options, e.g.
        // "shadow-tls;host=a.com;password=x".
        val parts = p.split(';').map { it.trim() }.toMutableList()
        parts.removeFirstOrNull()
            ?.takeIf { it.lowercase() == "shadow-tls" || it.lowercase() == "shadowtls" } ?: return null
        // Options from pluginOpts come after those in plugin, so toMap keeps pluginOpts for a
        // repeated key.
        pluginOpts?.let { o -> parts.addAll(o.split(';').map { it.trim() }) }
        val map = parts.mapNotNull { kv ->
            val i = kv.indexOf('=')
            // Only the key is lowercased, so values keep their case; a part without '=' or with an
            // empty key is dropped.
            if (i > 0) kv.substring(0, i).lowercase() to kv.substring(i + 1) else null
        }.toMap()
        return ShadowTlsOptions(
            host = map["host"] ?: map["sni"] ?: return null,
            password = map["password"]?.takeIf { it.isNotEmpty() } ?: return null,
            version = map["version"]?.toIntOrNull() ?: 3
        )
    }

    companion object {
        val SUPPORTED_METHODS = setOf(
            "aes-128-gcm", "aes-256-gcm",
            "chacha20-poly1305", "chacha20-ietf-poly1305",
            "xchacha20-poly1305", "xchacha20-ietf-poly1305",
            "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305",
            "none", "plain"
        )
    }
}
