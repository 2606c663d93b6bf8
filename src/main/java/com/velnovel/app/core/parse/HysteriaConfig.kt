package com.velnovel.app.core.parse

/**
 * A parsed Hysteria2 outbound. [server] is "host:port", or "host:A-B" (a comma list of ports and
 * ranges) when the link asks for port hopping; an IPv6 host keeps its brackets there.
 */
data class HysteriaConfig(
    val server: String,
    val auth: String,
    val sni: String?,
    val insecure: Boolean,
    val pinSHA256: String?,
    val upMbps: Int,
    val downMbps: Int,
    val obfs: String?,
    val obfsPassword: String?,
    val obfsPacketSize: String?,
    val fastOpen: Boolean,
    val hopInterval: Int,
    val hopModeAny: Boolean,
) {
    val host: String get() = server.substringBeforeLast(':', "").removeSurrounding("[", "]")

    /** Everything after the host: one port, or the hopping ports such as "20000-30000". */
    val portSpec: String get() = server.substringAfterLast(':', "")

    val isPortHopping: Boolean get() = portSpec.any { it == '-' || it == ',' }

    /** The port itself, or the lowest port of the first hopping range; 0 when unparsable. */
    val basePort: Int get() = portSpec.split(',', '-').first().trim().toIntOrNull() ?: 0

    /** Needs a host and a port spec whose every part is a port or an ascending range in 1..65535. */
    fun isValid(): Boolean = host.isNotEmpty() && portSpec.split(',').all { part ->
        val ends = part.split('-').map { it.trim().toIntOrNull() ?: 0 }
        ends.size in 1..2 && ends.all { it in 1..65535 } && ends.first() <= ends.last()
    }
}
