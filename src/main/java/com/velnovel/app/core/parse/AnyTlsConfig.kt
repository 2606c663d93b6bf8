package com.velnovel.app.core.parse

/**
 * Parsed AnyTLS connection settings. [address] may be an IP or a domain.
 */
data class AnyTlsConfig(
    val password: String,
    val address: String,
    val port: Int,
    val sni: String?,
    val insecure: Boolean,
    val fingerprint: String?,
    val alpn: List<String>
) {
    /**
     * A valid config needs a non-empty password and address, and a port between 1 and 65535.
     */
    fun isValid(): Boolean =
        password.isNotEmpty() && address.isNotEmpty() && port in 1..65535
}
