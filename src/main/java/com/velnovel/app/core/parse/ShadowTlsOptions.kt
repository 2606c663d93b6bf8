package com.velnovel.app.core.parse

/** Options of a Shadowsocks `shadow-tls` plugin. */
data class ShadowTlsOptions(val host: String, val password: String, val version: Int)
