/*
 * Holds one Trojan server entry, with stream security defaulting to TLS.
 */
package com.velnovel.app.core.parse

data class TrojanConfig(
    val password: String,
    val address: String,
    val port: Int,
    val stream: StreamParams = StreamParams(security = "tls"),
) {
    /**
     * Returns false at the first failed check. Security is compared in lowercase, so "REALITY" is
     * checked too, and any other value, null included, passes.
     */
    fun isValid(): Boolean {
        if (password.isEmpty() || address.isEmpty() || port !in 1..65535) return false
        if (!transportOk(stream.network)) return false
        // REALITY needs both a public key and an SNI
        return when (stream.security?.lowercase()) {
            "reality" -> !stream.publicKey.isNullOrEmpty() && !stream.sni.isNullOrEmpty()
            else -> true
        }
    }
}
