/*
 * Holds one TUIC outbound's settings with a basic validity check.
 */
package com.velnovel.app.core.parse

/** Parsed TUIC outbound. */
data class TuicConfig(
    val uuid: String,
    val password: String,
    val address: String,
    val port: Int,
    val sni: String?,
    val alpn: List<String>,
    val congestionControl: String,
    val udpRelayMode: String?,
    val insecure: Boolean,
) {
    /**
     * Port 0 or 65536 fails, and the uuid text is not parsed as a UUID.
     */
    fun isValid(): Boolean = uuid.isNotEmpty() && address.isNotEmpty() && port in 1..65535
}
