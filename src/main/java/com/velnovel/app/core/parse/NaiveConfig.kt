/*
 * Holds NaiveProxy connection settings with a minimal validity check.
 */
package com.velnovel.app.core.parse

/** NaiveProxy server settings. */
data class NaiveConfig(
    val username: String,
    val password: String,
    val address: String,
    val port: Int,
    val sni: String?,
    val insecure: Boolean,
    val quic: Boolean
) {
    /**
     * Credentials, SNI and flags are not checked here.
     */
    fun isValid(): Boolean = address.isNotEmpty() && port in 1..65535
}
