/*
 * Holds one VMess outbound's settings, with shared StreamParams and a validity check.
 */
package com.velnovel.app.core.parse

import java.util.UUID

/** A parsed VMess outbound. */
data class VmessConfig(
    val uuid: String,
    val address: String,
    val port: Int,
    val alterId: Int = 0,
    val cipher: String = "auto",
    val remark: String? = null,
    val stream: StreamParams = StreamParams(),
    val description: String? = null,
) {
    /**
     * Checks only uuid format, address, port range and transport; unlike VlessConfig, no Reality
     * key or sni rule applies.
     */
    fun isValid(): Boolean =
        uuid.isNotEmpty() &&
            runCatching { UUID.fromString(uuid) }.isSuccess &&
            address.isNotEmpty() &&
            port in 1..65535 &&
            transportOk(stream.network)
}
