package com.velnovel.app.core.parse

// Transports that are no longer supported; a link using one is refused.
val REMOVED_TRANSPORTS = setOf("quic", "http", "h2", "h3")

// Transports a link may use.
val KNOWN_TRANSPORTS = setOf("tcp", "raw", "ws", "websocket", "grpc", "gun", "xhttp", "splithttp", "httpupgrade", "kcp", "mkcp")

/** True if [network] is a known, non-removed transport. A missing or empty network is accepted. */
fun transportOk(network: String?): Boolean {
    // Lowercasing first lets "WS" or "Grpc" match the lowercase sets.
    val n = network?.lowercase().orEmpty()
    if (n.isEmpty()) return true
    // The removed check matters only if a name is ever in both sets; none is now.
    return n in KNOWN_TRANSPORTS && n !in REMOVED_TRANSPORTS
}
