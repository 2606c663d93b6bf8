package com.velnovel.app.core.panel

/**
 * The constant stage vocabulary for connection-failure attribution:
 * `dns`/`tcp`/`udp`/`tls`/`handshake` name the failing layer, `ok` a connect
 * that worked, and `proxy` is the default bucket for failures without a
 * matching stage.
 */
object AttemptStage {
  /** The fixed, ordered stage set. */
  val ALL: List<String> = listOf("dns", "tcp", "udp", "tls", "handshake", "proxy", "ok")

  /** Buckets a failure into a stage from whatever error surfaced, crudely. */
  fun of(reason: String?): String {
    // Checks run in order and the first match wins, so "tls handshake timeout" buckets as "tls",
    // not "handshake".
    val r = reason?.lowercase() ?: return "proxy"
    if ("resolve" in r || "dns" in r || ("host" in r && "unknown" in r)) return "dns"
    if ("tls" in r || "certificate" in r || "ssl" in r || "reality" in r) return "tls"
    if ("timeout" in r || "timed out" in r || "handshake" in r) return "handshake"
    if ("quic" in r || "udp" in r) return "udp"
    // A null reason or one with no keyword falls through to "proxy".
    if ("refused" in r || "unreachable" in r || "reset" in r || "tcp" in r) return "tcp"
    return "proxy"
  }
}
