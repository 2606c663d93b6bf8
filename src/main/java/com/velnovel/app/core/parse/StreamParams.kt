/*
 * Holds the transport and security options of one connection stream as an immutable value, which
 * TrojanConfig embeds.
 */
package com.velnovel.app.core.parse

/**
 * Every field defaults to null except allowInsecure, which defaults to false, so callers set only
 * the options they have.
 */
data class StreamParams(
    val network: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val alpn: String? = null,
    val path: String? = null,
    val host: String? = null,
    val serviceName: String? = null,
    val headerType: String? = null,
    val seed: String? = null,
    val mode: String? = null,
    val pqv: String? = null,
    val finalmask: String? = null,
    val xhttpExtra: String? = null,
    val pcn: String? = null,
    val ech: String? = null,
    val grpcAuthority: String? = null,
    val pinSha256: String? = null,
    val allowInsecure: Boolean = false,
    val mtu: Int? = null,
)
