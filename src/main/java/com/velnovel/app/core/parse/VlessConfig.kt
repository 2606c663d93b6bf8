/*
 * Holds one VLESS outbound's settings, with transport details grouped in StreamParams, and a
 * validity check.
 */
package com.velnovel.app.core.parse

import java.util.UUID

/** A parsed VLESS outbound. */
data class VlessConfig(
    val uuid: String,
    val address: String,
    val port: Int,
    val encryption: String = "none",
    val flow: String? = null,
    val stream: StreamParams = StreamParams(),
) {
    /**
     * uuid must parse as a UUID, and Reality is matched case-insensitively, so "REALITY" lacking
     * publicKey or sni fails.
     */
    fun isValid(): Boolean =
        uuid.isNotEmpty() &&
            runCatching { UUID.fromString(uuid) }.isSuccess &&
            address.isNotEmpty() &&
            port in 1..65535 &&
            transportOk(stream.network) &&
            // Reality needs both a public key and an SNI.
            !(stream.security?.lowercase() == "reality" &&
                (stream.publicKey.isNullOrEmpty() || stream.sni.isNullOrEmpty()))
}
