package com.velnovel.app.core.xray

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.parse.ConfigParser
import java.net.InetAddress

object CorePolicy {
    /** Rejection reasons returned by [rejectionReason]. */
    const val PLAINTEXT_VLESS: String = "plaintext_vless"
    const val PLAINTEXT_TROJAN: String = "plaintext_trojan"

    /** Normalize a `security` value: blank and `0/no/off/false` => `none`; `1/on/yes/true/xtls`
     *  => `tls`; any other value is passed through lowercased. Null only when [v] is null. */
    fun security(v: String?): String? = when (val s = v?.trim()?.lowercase()) {
        // Null is kept as null so an absent value stays distinct from an explicit "none".
        null -> null
        "", "0", "no", "off", "false" -> "none"
        "1", "on", "yes", "true", "xtls" -> "tls"
        else -> s
    }

    /**
     * Why [s] must be rejected, or null when it is acceptable. A VLESS or Trojan link is rejected
     * when it carries traffic unencrypted to a public address ([PLAINTEXT_VLESS] /
     * [PLAINTEXT_TROJAN]). Links that fail to parse and other protocols are not rejected here.
     */
    fun rejectionReason(s: Server): String? = when (s.protocolType) {
        "VLESS" -> ConfigParser.parseVless(s.link)?.let {
            // Plaintext only when neither the stream nor VLESS encryption protects the traffic.
            val security = security(it.stream.security)
            // Null or empty after normalization means no stream security.
            val plaintext = security.isNullOrEmpty() || security == "none"
            // The link is rejected only when all three hold: no stream security, no VLESS
            // encryption, and a public address.
            if (plaintext && (it.encryption.isEmpty() || it.encryption == "none") && isPublic(it.address)) {
                PLAINTEXT_VLESS
            } else null
        }

        "Trojan" -> ConfigParser.parseTrojan(s.link)?.let {
            val security = security(it.stream.security)
            // && binds tighter than ||, so the link passes when it has real security or when its
            // address is not public.
            if (!security.isNullOrEmpty() && security != "none" || !isPublic(it.address)) null
            else PLAINTEXT_TROJAN
        }

        else -> null
    }

    /**
     * True when [address] looks Internet-facing: not `localhost`, not under a private suffix, a
     * dotted name, or an IP literal outside loopback, site-local, link-local, any-local, CGNAT and
     * ULA ranges. An IP-like value that cannot be parsed counts as public.
     */
    fun isPublic(address: String): Boolean {
        // Drops a trailing root dot and IPv6 brackets, so "[::1]" becomes "::1" and "host.lan."
        // becomes "host.lan".
        val a = address.trim().trimEnd('.').lowercase().removeSurrounding("[", "]")
        if (a == "localhost" || PRIVATE_SUFFIXES.any { a.endsWith(it) }) return false
        // Digits and dots only, or any colon, is treated as an IP literal. Anything else is a
        // hostname.
        val ip = (a.isNotEmpty() && a.all { it.isDigit() || it == '.' } || ':' in a)
        // A single-label name such as "router" counts as local.
        if (!ip) return '.' in a
        val addr = runCatching { InetAddress.getByName(a) }.getOrElse { return true }
        return !(addr.isLoopbackAddress || addr.isSiteLocalAddress || addr.isLinkLocalAddress
            || addr.isAnyLocalAddress || addr.isCgnat() || addr.isUla())
    }

    // CGNAT (100.64/10) and ULA (fc00::/7) are private ranges the JDK predicates do not cover.
    private fun InetAddress.isCgnat(): Boolean {
        val b = address
        return b.size == 4 && b[0].toInt() and 0xFF == 100 && b[1].toInt() and 0xC0 == 0x40
    }

    private fun InetAddress.isUla(): Boolean {
        val b = address
        // Masking off the low bit accepts both 0xFC and 0xFD as the first byte.
        return b.size == 16 && b[0].toInt() and 0xFE == 0xFC
    }

    /** Suffixes of names that only resolve on a local network. */
    private val PRIVATE_SUFFIXES = listOf(".lan", ".local", ".localdomain", ".home.arpa", ".internal", ".localhost")
}
