/*
 * Turns pasted proxy share links, WireGuard-style text configs and Xray JSON configs into typed
 * config models. detectProtocol lowercases the scheme and maps its prefix to a protocol label, and
 * validateUrl uses that label to pick the matching parser and then checks isValid on the result.
 * Most link parsers follow the same steps: drop the #fragment, split off the query, cut the
 * userinfo at the last '@', and read host:port. They then copy query keys, often accepting several
 * alias spellings, into model fields. The object holds only a constant regex and a constant mode
 * set, so nothing carries over between calls.
 */
package com.velnovel.app.core.parse

import org.json.JSONArray
import org.json.JSONObject

/**
 * All proxy-link / config parsers, kept pure (string in → model out).
 */
object ConfigParser {

    fun normalizeScheme(url: String): String {
        val i = url.indexOf("://")
        if (i <= 0 || i > 16) return url
        val scheme = url.substring(0, i)
        if (scheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) return url
        val lower = scheme.lowercase()
        return if (lower == scheme) url else lower + url.substring(i)
    }

    fun detectProtocol(url: String): String? {
        val u = normalizeScheme(url.trim())
        return when {
            u.startsWith("vless://") -> "VLESS"
            u.startsWith("vmess://") -> "VMess"
            u.startsWith("ss://") -> "Shadowsocks"
            u.startsWith("trojan://") -> "Trojan"
            u.startsWith("hysteria2://") || u.startsWith("hy2://") -> "Hysteria2"
            u.startsWith("wireguard://") || u.startsWith("wg://") -> "AmneziaWG"
            u.startsWith("tuic://") -> "TUIC"
            u.startsWith("anytls://") -> "AnyTLS"
            u.startsWith("naive+https://") || u.startsWith("naive+quic://") -> "Naive"
            else -> null
        }
    }

    /**
     * Every parser checks lowercase prefixes with startsWith, so the scheme must be normalized
     * before dispatch. TUIC, Naive and AnyTLS parsers do not call isValid themselves, so for them
     * this is the only place validity is checked.
     */
    fun validateUrl(raw: String): Boolean {
        val url = normalizeScheme(raw.trim())
        return when (detectProtocol(url)) {
            "VLESS" -> parseVless(url)?.isValid() == true
            "VMess" -> parseVmess(url)?.isValid() == true
            "Shadowsocks" -> parseShadowsocks(url)?.isValid() == true
            "Trojan" -> parseTrojan(url)?.isValid() == true
            "Hysteria2" -> parseHysteria2(url)?.isValid() == true
            "AmneziaWG" -> parseWireGuardUrl(url)?.isValid() == true
            "TUIC" -> parseTuic(url)?.isValid() == true
            "Naive" -> parseNaive(url)?.isValid() == true
            "AnyTLS" -> parseAnyTls(url)?.isValid() == true
            else -> false
        }
    }

    // --- shared shape: <prefix><userinfo>@host:port?query#name ---

    private fun splitUserHostLink(url: String, scheme: String): Triple<String, Pair<String, Int>, Map<String, String>>? {
        if (!url.startsWith(scheme)) return null
        // The fragment (display name) is dropped first, so a '?' or '@' inside the name cannot
        // affect the split.
        var rest = url.removePrefix(scheme).substringBefore('#')
        var query = ""
        if (rest.contains('?')) {
            query = rest.substringAfter('?')
            rest = rest.substringBefore('?')
        }
        rest = rest.removeSuffix("/")
        // The last '@' is used, so an unencoded '@' inside the userinfo stays part of the
        // userinfo.
        val at = rest.lastIndexOf('@')
        if (at < 0) return null
        val hostport = rest.substring(at + 1)
        // Examples: "h:8443" gives ("h", 8443). A bare "h" gives ("h", 443). "[::1]" has no
        // numeric port, so it falls back to ("::1", 443). "h:abc" is unbracketed and contains ':',
        // so it gives null.
        val (host, port) = parseHostPort(hostport) ?: run {
            // No port: a bare host (or bracketed IPv6) defaults to 443, anything
            // else malformed yields null instead of throwing.
            if (hostport.isEmpty() || (hostport.contains(':') && (!hostport.startsWith("[") || !hostport.endsWith("]")))) null
            else hostport.removeSurrounding("[", "]") to 443
        } ?: return null
        // The userinfo is returned still percent-encoded; each caller decides how to split and
        // decode it.
        return Triple(rest.substring(0, at), host to port, Codec.parseQuery(query))
    }

    /**
     * Case-insensitive match on "1", "true" or "yes"; a null or any other value counts as false.
     */
    private fun flag(v: String?) = (v?.lowercase()) in setOf("1", "true", "yes")

    // --- TUIC ---
    fun parseTuic(url: String): TuicConfig? {
        val (userinfo, hp, q) = splitUserHostLink(url, "tuic://") ?: return null
        // The userinfo is decoded before splitting, so a percent-encoded ':' also acts as the
        // uuid/password separator.
        val userDec = Codec.percentDecode(userinfo)
        val uuid: String
        val password: String
        if (':' in userDec) {
            uuid = userDec.substringBefore(':')
            // Only the first ':' separates the two parts, so the password may itself contain ':'.
            // Without a ':', the password comes from the query, or is empty if that is missing
            // too.
            password = userDec.substringAfter(':')
        } else {
            uuid = userDec
            password = q["password"] ?: ""
        }
        val (host, port) = hp
        val sni = q["sni"] ?: q["peer"]
        val alpn = splitList(q["alpn"])
        // The congestion controller falls back to "bbr" when neither key is present.
        val congestion = q["congestion_control"] ?: q["congestion"] ?: "bbr"
        val udpRelayMode = q["udp_relay_mode"]
        val allowInsecure = flag(q["allow_insecure"]) || flag(q["insecure"]) || flag(q["allowInsecure"])
        return TuicConfig(uuid, password, host, port, sni, alpn, congestion, udpRelayMode, allowInsecure)
    }

    // --- Naive (forward proxy over HTTPS/QUIC) ---
    fun parseNaive(url: String): NaiveConfig? {
        val quic = url.startsWith("naive+quic://")
        // Any link that is not naive+quic is checked against the naive+https prefix, and
        // splitUserHostLink returns null when that prefix does not match.
        val prefix = if (quic) "naive+quic://" else "naive+https://"
        val (userinfo, hp, q) = splitUserHostLink(url, prefix) ?: return null
        val user: String
        val password: String
        // Unlike TUIC, this splits before decoding, so an encoded %3A stays inside the user name.
        if (':' in userinfo) {
            user = Codec.percentDecode(userinfo.substringBefore(':'))
            password = Codec.percentDecode(userinfo.substringAfter(':'))
        } else {
            user = Codec.percentDecode(userinfo)
            password = ""
        }
        val (host, port) = hp
        val sni = q["sni"] ?: q["peer"]
        val insecure = flag(q["insecure"]) || flag(q["allowInsecure"])
        return NaiveConfig(user, password, host, port, sni, insecure, quic)
    }

    // --- AnyTLS ---
    fun parseAnyTls(url: String): AnyTlsConfig? {
        val (userinfo, hp, q) = splitUserHostLink(url, "anytls://") ?: return null
        // The whole decoded userinfo is the password, including any ':' characters.
        val password = Codec.percentDecode(userinfo)
        val (host, port) = hp
        val sni = q["sni"] ?: q["peer"]
        val insecure = flag(q["insecure"]) || flag(q["allowInsecure"])
        val fingerprint = q["fp"] ?: q["fingerprint"]
        return AnyTlsConfig(password, host, port, sni, insecure, fingerprint, splitList(q["alpn"]))
    }

    // --- shared shape helpers ---

    /** Split "<userinfo>@<rest>" → (userinfo, rest) at the LAST '@', user part first. */
    private fun splitUserAndRest(url: String, scheme: String): Pair<String, String>? {
        val body = url.removePrefix(scheme)
        // The '@' is searched for only before '?' and '#', so an '@' in the query or name is never
        // taken as the separator. The returned rest keeps its query. No prefix check happens here,
        // so callers test startsWith before calling.
        val atPos = body.substringBefore('?').substringBefore('#').lastIndexOf('@')
        if (atPos < 0) return null
        return body.substring(0, atPos) to body.substring(atPos + 1).substringBefore('#')
    }

    private fun parseHostPort(authorityRaw: String): Pair<String, Int>? {
        val authority = authorityRaw.removeSuffix("/")
        // The last ':' is used, so "[::1]:443" gives host "::1" and port 443. A colon at index 0
        // or no colon at all gives null. The port is any parsed Int, with no range check here.
        val colon = authority.lastIndexOf(':')
        if (colon <= 0) return null
        val port = authority.substring(colon + 1).toIntOrNull() ?: return null
        val host = authority.substring(0, colon).removeSurrounding("[", "]")
        return host to port
    }

    /** Comma-separated value → trimmed, non-empty items. */
    private fun splitList(s: String?): List<String> =
        (s ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Adapt a link's query map into a StreamParams. */
    private fun streamFromParams(p: Map<String, String>, defaultSecurity: String? = null) = StreamParams(
        network = p["type"], security = p["security"] ?: defaultSecurity,
        sni = p["sni"], fingerprint = p["fp"], publicKey = p["pbk"], shortId = p["sid"], spiderX = p["spx"],
        alpn = p["alpn"], path = p["path"], host = p["host"], serviceName = p["serviceName"],
        headerType = p["headerType"], seed = p["seed"], mode = p["mode"],
        // Post-quantum key referenced by the link (VMess keeps no pqv).
        pqv = p["pqv"] ?: p["mldsa65Verify"] ?: p["mldsa"],
        // finalmask (or obfs) and extra arrive as URL-encoded JSON objects.
        finalmask = Codec.decodeJsonObjectParam(p["finalmask"] ?: p["obfs"]),
        xhttpExtra = Codec.decodeJsonObjectParam(p["extra"]),
        pcn = p["pcn"] ?: p["vcn"] ?: p["verifyPeerCertByName"],
        ech = p["ech"] ?: p["echConfigList"],
        grpcAuthority = p["authority"],
        pinSha256 = p["pcs"] ?: p["pinnedPeerCertSha256"] ?: p["pinSHA256"],
        // Any of the insecure / skip-verify flags turns on pin-only peer verification.
        allowInsecure = Codec.truthy(p["allowInsecure"] ?: p["insecure"] ?: p["skipCertVerify"] ?: p["skip-cert-verify"]),
        mtu = p["mtu"]?.trim()?.toIntOrNull(),
    )

    // --- VLESS ---

    fun parseVless(url: String): VlessConfig? {
        // This check is required because splitUserAndRest removes the prefix without verifying it.
        if (!url.startsWith("vless://")) return null
        val (userinfo, rest) = splitUserAndRest(url, "vless://") ?: return null
        val (body, q) = Codec.splitAuthorityAndQuery(rest)
        // Unlike splitUserHostLink, no port 443 default is applied here, so a link without a
        // numeric port is rejected.
        val (host, port) = parseHostPort(body) ?: return null
        val p = Codec.parseQuery(q)
        val cfg = VlessConfig(
            uuid = Codec.percentDecode(userinfo),
            address = host,
            port = port,
            encryption = p["encryption"] ?: "none",
            flow = p["flow"],
            stream = streamFromParams(p),
        )
        return if (cfg.isValid()) cfg else null
    }

    // --- Trojan ---

    fun parseTrojan(url: String): TrojanConfig? {
        // The prefix check here plays the same role as in parseVless, and the result is likewise
        // rejected when it has no explicit numeric port.
        if (!url.startsWith("trojan://")) return null
        val (userinfo, rest) = splitUserAndRest(url, "trojan://") ?: return null
        val (body, q) = Codec.splitAuthorityAndQuery(rest)
        val (host, port) = parseHostPort(body) ?: return null
        val p = Codec.parseQuery(q)
        val cfg = TrojanConfig(
            password = Codec.percentDecode(userinfo),
            address = host,
            port = port,
            stream = streamFromParams(p, defaultSecurity = "tls"),
        )
        return if (cfg.isValid()) cfg else null
    }

    // --- Shadowsocks (SIP002: ss://[b64(method:pass)|method:pass]@host:port?plugin=…) ---

    fun parseShadowsocks(url: String): ShadowsocksConfig? {
        if (!url.startsWith("ss://")) return null
        val main = url.removePrefix("ss://").substringBefore('#')
        // Two shapes are accepted. In the first, '@' is visible and only the userinfo may be
        // base64. In the second, the whole body before '?' is base64, and its query is re-attached
        // after decoding so the plugin parameters survive.
        val decoded = if ('@' in main) {
            main
        } else {
            val b64 = main.substringBefore('?')
            val query = if ('?' in main) "?" + main.substringAfter('?') else ""
            (Codec.decodeBase64LooseString(b64) ?: return null) + query
        }
        // The last '@' is used so that an '@' in a plain-text password does not split the host.
        val atPos = decoded.lastIndexOf('@')
        if (atPos < 0) return null
        val userinfo = decoded.substring(0, atPos)
        val rest = decoded.substring(atPos + 1)
        val method: String
        val password: String
        // Plain "method:pass" has each half percent-decoded separately. Otherwise the userinfo is
        // percent-decoded first, which restores encoded base64 characters such as '=', and then
        // base64-decoded.
        if (':' in userinfo) {
            method = Codec.percentDecode(userinfo.substringBefore(':'))
            password = Codec.percentDecode(userinfo.substringAfter(':'))
        } else {
            val dec = Codec.decodeBase64LooseString(Codec.percentDecode(userinfo)) ?: return null
            // Only the first ':' separates the method, so the password may contain ':'. Decoded
            // text with no ':' is rejected.
            val colon = dec.indexOf(':')
            if (colon < 0) return null
            method = dec.substring(0, colon)
            password = dec.substring(colon + 1)
        }
        val body = rest.substringBefore('?').removeSuffix("/")
        // With no '?', the empty default gives an empty query map.
        val qstr = rest.substringAfter('?', "")
        val (host, port) = parseHostPort(body) ?: return null
        val p = Codec.parseQuery(qstr)
        val cfg = ShadowsocksConfig(
            password = password,
            address = host,
            port = port,
            method = method,
            plugin = p["plugin"],
            pluginOpts = p["plugin-opts"],
        )
        return if (cfg.isValid()) cfg else null
    }

    // --- VMess (base64 JSON) ---

    private val XHTTP_MODES = setOf("auto", "packet-up", "stream-up", "stream-one")

    /** Transport mode of a VMess link: an explicit mode wins, otherwise the type
     *  value when it names a valid mode for the network (multi for gRPC,
     *  an XHTTP mode for xhttp/splithttp). */
    fun vmessMode(net: String, type: String?, mode: String?): String? {
        // An explicit mode is returned exactly as given, without lowercasing. Examples: ("grpc",
        // "Multi", null) gives "multi"; ("xhttp", "packet-up", null) gives "packet-up"; ("tcp",
        // "http", null) gives null. net is compared as-is, and parseVmess lowercases it before
        // calling.
        if (!mode.isNullOrEmpty()) return mode
        val t = type?.lowercase()
        return when (net) {
            "gun", "grpc" -> t.takeIf { it == "multi" }
            "xhttp", "splithttp" -> t.takeIf { it in XHTTP_MODES }
            else -> null
        }
    }

    fun parseVmess(url: String): VmessConfig? {
        if (!url.startsWith("vmess://")) return null
        // The fragment is removed after trimming; a VMess link's name normally lives in the JSON
        // "ps" field.
        val b64 = url.removePrefix("vmess://").trim().substringBefore('#')
        val text = Codec.decodeBase64LooseString(b64) ?: return null
        // Text that is not a JSON object gives null instead of throwing.
        val js = runCatching { JSONObject(text) }.getOrNull() ?: return null

        // Values of any JSON type are turned into strings, so a numeric port 443 and a string
        // "443" both parse. Missing, null or empty values all read as null.
        fun str(k: String): String? = if (js.has(k) && !js.isNull(k)) js.get(k).toString().ifEmpty { null } else null
        fun int(k: String): Int? = str(k)?.toIntOrNull()

        // id, add and a numeric port are required; aid falls back to 0, net to "tcp" and scy to
        // "auto".
        val uuid = str("id") ?: return null
        val host = str("add") ?: return null
        val port = int("port") ?: return null
        val net = (str("net") ?: "tcp").lowercase()
        // An empty or missing tls value becomes security "none".
        val tls = (str("tls") ?: "").lowercase()
        val aid = int("aid") ?: 0

        val cfg = VmessConfig(
            uuid = uuid,
            address = host,
            port = port,
            alterId = aid,
            cipher = str("scy") ?: "auto",
            remark = str("ps"),
            stream = StreamParams(
                network = net,
                security = tls.ifEmpty { "none" },
                sni = str("sni"),
                fingerprint = str("fp"),
                alpn = str("alpn"),
                path = str("path"),
                host = str("host"),
                // gRPC keeps the service name in path; KCP keeps its seed there too.
                serviceName = if (net == "grpc") str("path") else null,
                headerType = if (net in setOf("xhttp", "splithttp")) null else str("type"),
                seed = str("seed") ?: if (net == "kcp") str("path") else null,
                mode = vmessMode(net, str("type"), str("mode")),
                ech = str("ech"),
                xhttpExtra = Codec.decodeJsonObjectParam(str("extra")),
                grpcAuthority = str("authority"),
                mtu = int("mtu"),
            ),
            description = str("serverDescription"),
        )
        return if (cfg.isValid()) cfg else null
    }

    // --- Hysteria2 obfuscation / port-hopping params ---

    /** Obfuscation packet-size range from the link params → "lo-hi", or null
     *  when absent (Gecko obfs defaults to 512-1200). The separate min/max
     *  params override the combined `obfs-packet-size` value; a single size
     *  is taken as the top with at most 512 below it, and an out-of-range
     *  result falls back to 512-1200. */
    internal fun geckoPacketSize(p: Map<String, String>): String? {
        // "gecko" is matched case-insensitively. Gecko obfs with no size parameters still gets the
        // default "512-1200"; other obfs types without sizes get null.
        val gecko = p["obfs"].equals("gecko", true)
        val raw = (p["obfs-packet-size"] ?: p["obfs_packet_size"] ?: p["obfsPacketSize"])?.trim()
        var min: Int? = null
        var max: Int? = null
        if (!raw.isNullOrEmpty()) {
            // '-', ',' and ':' are all accepted as separators, so "600,1400" and "600-1400" parse
            // the same. Beyond the first two parts, any extra parts are ignored.
            val parts = raw.split('-', ',', ':').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size >= 2) {
                min = parts[0].toIntOrNull()
                max = parts[1].toIntOrNull()
            } else {
                max = parts.firstOrNull()?.toIntOrNull()
                // A single size is the upper bound, with the lower bound capped at 512. "1000"
                // gives 512-1000, while "300" gives 300-300.
                min = max?.let { minOf(512, it) }
            }
        }
        val minOverride = (p["obfs-min-packet-size"] ?: p["obfsMinPacketSize"])?.trim()?.toIntOrNull()
        val maxOverride = (p["obfs-max-packet-size"] ?: p["obfsMaxPacketSize"])?.trim()?.toIntOrNull()
        if (minOverride != null) min = minOverride
        if (maxOverride != null) max = maxOverride
        if (min == null && max == null) {
            return if (gecko) "512-1200" else null
        }
        // With only min 700, hi = max(1200, 700), giving "700-1200". With only max 400, lo =
        // min(512, 400), giving "400-400".
        val lo = min ?: minOf(512, max!!)
        val hi = max ?: maxOf(1200, lo)
        // A result such as "2000-3000" (hi above 2048), or a lower bound above the upper bound,
        // falls back to "512-1200".
        return if (lo < 1 || lo > hi || hi > 2048) "512-1200" else "$lo-$hi"
    }

    /**
     * Hop interval in seconds: one value or a two-value range (the lower bound
     * is used), an optional trailing "s" allowed; 0 when absent or invalid.
     */
    fun parseHopInterval(raw: String?): Int {
        val t = raw?.trim()?.removeSuffix("s")?.trim()
        if (t.isNullOrEmpty()) return 0
        // Examples: "30s" gives 30, "10-30" gives 10, "5.9" is truncated to 5, and "1-2-3" or "a"
        // gives 0.
        val parts = t.split('-', '~', ':').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty() || parts.size > 2) return 0
        // The return inside the lambda exits the whole function, so any part that is not a number
        // makes the result 0.
        val values = parts.map { it.toDoubleOrNull() ?: return 0 }
        val low = values.min()
        return if (low.isFinite() && low > 0 && low < Int.MAX_VALUE) low.toInt() else 0
    }

    // --- Hysteria2 ---

    fun parseHysteria2(url: String): HysteriaConfig? {
        // Both hy2:// and hysteria2:// schemes are accepted.
        val prefix = when {
            url.startsWith("hy2://") -> "hy2://"
            url.startsWith("hysteria2://") -> "hysteria2://"
            else -> return null
        }
        var rest = url.removePrefix(prefix).substringBefore('#')
        var q = ""
        val qPos = rest.indexOf('?')
        if (qPos >= 0) {
            q = rest.substring(qPos + 1)
            rest = rest.substring(0, qPos)
        }
        rest = rest.removeSuffix("/")
        var auth = ""
        var hostport = rest
        // Unlike the other link formats, the '@' is optional; without it, auth is empty and the
        // whole rest is host:port.
        val atPos = rest.lastIndexOf('@')
        if (atPos >= 0) {
            auth = rest.substring(0, atPos)
            hostport = rest.substring(atPos + 1)
        }
        auth = Codec.percentDecode(auth)
        if (hostport.isEmpty()) return null
        // A port counts as present only when the last ':' comes after the last ']'. So "h" becomes
        // "h:443", "[::1]" becomes "[::1]:443", and "h:8443" is kept. Brackets stay in the server
        // string.
        var server = if (hostport.lastIndexOf(':') > hostport.lastIndexOf(']')) hostport else "$hostport:443"
        val p = Codec.parseQuery(q)
        // Port hopping: &mport=A-B / &ports=A-B replaces the server's port.
        val mport = (p["mport"] ?: p["ports"])?.trim()?.takeIf { it.isNotEmpty() }
        // Example: "h:443" with mport=20000-30000 becomes "h:20000-30000". Cutting at the last ':'
        // keeps a bracketed IPv6 host intact.
        if (mport != null) server = server.substringBeforeLast(':') + ":" + mport
        val cfg = HysteriaConfig(
            server = server,
            auth = auth,
            sni = p["sni"] ?: p["peer"],
            insecure = Codec.truthy(p["insecure"]),
            pinSHA256 = p["pinSHA256"] ?: p["pinsha256"] ?: p["pin-sha256"],
            // &upmbps=/&downmbps= are aliases of up/down; non-digits are dropped.
            upMbps = (p["up"] ?: p["upmbps"])?.filter { it.isDigit() }?.toIntOrNull() ?: 0,
            downMbps = (p["down"] ?: p["downmbps"])?.filter { it.isDigit() }?.toIntOrNull() ?: 0,
            obfs = p["obfs"],
            obfsPassword = p["obfs-password"],
            obfsPacketSize = geckoPacketSize(p),
            fastOpen = Codec.truthy(p["fastopen"] ?: p["fastOpen"]),
            hopInterval = parseHopInterval(p["hop-interval"] ?: p["hopInterval"] ?: p["hop_interval"]),
            hopModeAny = (p["hop-mode"] ?: p["hopMode"] ?: p["hop_mode"])?.trim()?.lowercase() == "any",
        )
        return if (cfg.isValid()) cfg else null
    }

    // --- AmneziaWG (.conf + wireguard:// URI) ---

    fun isAmneziaWgConfig(text: String): Boolean {
        val lower = text.lowercase()
        // All checks are case-insensitive substring tests: an [Interface] header and a PrivateKey,
        // plus either a [Peer] header or a PublicKey.
        return "[interface]" in lower && "privatekey" in lower && ("[peer]" in lower || "publickey" in lower)
    }

    /** True only for an unambiguous single WG .conf (whole paste is one WG profile,
     *  no embedded vless links). */
    fun isSingleWgConf(text: String): Boolean =
        isAmneziaWgConfig(text.trim()) && "\nvless://" !in text.trim()

    private val NAME_COMMENT = Regex("""#\s*name\s*[:=]\s*(.+)""", RegexOption.IGNORE_CASE)

    /** `# name = X` / `# name: X` at the top of a WG .conf → X, else null. */
    fun wgConfName(text: String): String? {
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (!line.startsWith("#")) return null
            // Only the leading block of comment lines is scanned: comment lines that do not match
            // are skipped, and the first non-blank line that is not a comment ends the search.
            // Names are cut to 80 characters.
            val m = NAME_COMMENT.matchEntire(line) ?: continue
            val nm = m.groupValues[1].trim().take(80)
            return if (nm.isNotEmpty()) nm else null
        }
        return null
    }

    fun parseAmneziaWg(text: String): AmneziaWgConfig? {
        if (!isAmneziaWgConfig(text)) return null
        var section = ""
        val iface = HashMap<String, String>()
        val peer = HashMap<String, String>()
        // Splitting on both '\n' and '\r' handles LF, CRLF and lone CR line endings; the empty
        // pieces this creates are skipped.
        for (rawLine in text.split('\n', '\r')) {
            var line = rawLine.trim()
            val h = line.indexOf('#')
            // A '#' anywhere on a line starts a comment, so everything after it, including part of
            // a value, is dropped.
            if (h >= 0) line = line.substring(0, h).trim()
            if (line.isEmpty()) continue
            val lower = line.lowercase()
            if (lower == "[interface]") { section = "interface"; continue }
            if (lower == "[peer]") { section = "peer"; continue }
            // Splitting at the first '=' keeps base64 padding in the value: "PrivateKey = abc="
            // gives key "PrivateKey" and value "abc=".
            val eq = line.indexOf('=')
            if (eq < 0) continue
            val k = line.substring(0, eq).trim()
            val v = line.substring(eq + 1).trim()
            // Keys are lowercased, so "PrivateKey" and "privatekey" are the same key and a later
            // line overwrites an earlier one. Lines before any section header are ignored, and
            // every [Peer] section writes into the same map.
            when (section) {
                "interface" -> iface[k.lowercase()] = v
                "peer" -> peer[k.lowercase()] = v
            }
        }
        val privateKey = iface["privatekey"] ?: ""
        val peerPublicKey = peer["publickey"] ?: ""
        val endpoint = peer["endpoint"] ?: ""
        if (privateKey.isEmpty() || peerPublicKey.isEmpty() || endpoint.isEmpty()) return null
        // Without AllowedIPs, the peer routes all IPv4 and IPv6 traffic.
        val allowed = splitList(peer["allowedips"]).ifEmpty { listOf("0.0.0.0/0", "::/0") }
        // Only keys listed in AmneziaWgConfig.A_PARAM_KEYS with a non-empty value are kept, looked
        // up in the lowercased interface map.
        val aParams = AmneziaWgConfig.A_PARAM_KEYS.mapNotNull { k -> iface[k]?.takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
        val cfg = AmneziaWgConfig(
            privateKey = privateKey,
            addresses = splitList(iface["address"]),
            dns = splitList(iface["dns"]),
            mtu = iface["mtu"]?.toIntOrNull() ?: 0,
            aParams = aParams,
            publicKey = peerPublicKey,
            presharedKey = peer["presharedkey"],
            endpoint = endpoint,
            allowedIPs = allowed,
            keepalive = peer["persistentkeepalive"]?.toIntOrNull() ?: 0,
        )
        return if (cfg.isValid()) cfg else null
    }

    fun parseWireGuardUrl(url: String): AmneziaWgConfig? {
        val prefix = when {
            url.startsWith("wg://") -> "wg://"
            url.startsWith("wireguard://") -> "wireguard://"
            else -> return null
        }
        var rest = url.removePrefix(prefix).substringBefore('#')
        var q = ""
        val qPos = rest.indexOf('?')
        if (qPos >= 0) {
            q = rest.substring(qPos + 1)
            rest = rest.substring(0, qPos)
        }
        rest = rest.removeSuffix("/")
        val atPos = rest.lastIndexOf('@')
        if (atPos < 0) return null
        // The percent-decoded userinfo is the private key. The host part must contain ':', because
        // no default port is applied and the endpoint is stored as the raw host:port string.
        val privateKey = Codec.percentDecode(rest.substring(0, atPos))
        val hostport = rest.substring(atPos + 1)
        if (privateKey.isEmpty() || ':' !in hostport) return null
        val p = Codec.parseQuery(q)
        // Query keys here are matched as written, not lowercased, and a link with no peer public
        // key under any of the three names is rejected.
        val peerPublicKey = p["publickey"] ?: p["public_key"] ?: p["peer"] ?: return null
        val aParams = AmneziaWgConfig.A_PARAM_KEYS.mapNotNull { k -> p[k]?.takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
        val cfg = AmneziaWgConfig(
            privateKey = privateKey,
            addresses = splitList(p["address"] ?: p["ip"]),
            dns = splitList(p["dns"]),
            mtu = p["mtu"]?.toIntOrNull() ?: 0,
            aParams = aParams,
            publicKey = peerPublicKey,
            presharedKey = p["presharedkey"] ?: p["preshared_key"] ?: p["psk"],
            endpoint = hostport,
            allowedIPs = listOf("0.0.0.0/0", "::/0"),
            keepalive = 25,
        )
        return if (cfg.isValid()) cfg else null
    }

    fun parseAmneziaWgAny(input: String): AmneziaWgConfig? {
        val t = input.trim()
        return when {
            t.startsWith("wireguard://") || t.startsWith("wg://") -> parseWireGuardUrl(t)
            isAmneziaWgConfig(t) -> parseAmneziaWg(t)
            else -> null
        }
    }

    // --- Xray JSON configs ---

    /** A paste that is itself an Xray config (or array of them) → parsed JSON list, else []. */
    fun parseXrayJsonConfigs(text: String): List<JSONObject> {
        val t = text.trim()
        // The first-character check skips JSON parsing for ordinary links, and input that does not
        // parse gives an empty list.
        if (!(t.startsWith("[") || t.startsWith("{"))) return emptyList()
        val value: Any? = runCatching { if (t.startsWith("[")) JSONArray(t) else JSONObject(t) }.getOrNull()
            ?: return emptyList()
        val items = when (value) {
            is JSONArray -> List(value.length()) { value.opt(it) }
            else -> listOf(value)
        }
        // Array elements that are not objects are dropped, as are configs whose "outbounds" is
        // missing or empty.
        return items.mapNotNull { it as? JSONObject }
            .filter { it.optJSONArray("outbounds")?.length()?.let { n -> n > 0 } == true }
    }

    /** Proxy outbounds of a full config (skips freedom/blackhole/dns). */
    fun xrayJsonProxyOutbounds(cfg: JSONObject): List<JSONObject> {
        val a = cfg.optJSONArray("outbounds") ?: return emptyList()
        // Non-object entries are skipped, and the protocol is compared in lowercase; an outbound
        // with no protocol reads as "" and is kept.
        return List(a.length()) { a.optJSONObject(it) }.filterNotNull()
            .filter { it.optString("protocol").lowercase() !in setOf("freedom", "blackhole", "dns") }
    }

    /** (host, port) of the first proxy endpoint in a full config, else null. */
    fun firstEndpoint(cfg: JSONObject): Pair<String, Int>? {
        // For each proxy outbound in order, the first entry of "vnext" is tried, then the first
        // entry of "servers", then "address" directly under settings. The first non-empty address
        // found wins, and a missing port reads as 0 through optInt.
        for (ob in xrayJsonProxyOutbounds(cfg)) {
            val s = ob.optJSONObject("settings") ?: continue
            for (nested in listOf(s.optJSONArray("vnext"), s.optJSONArray("servers"))) {
                val n = nested?.optJSONObject(0)
                if (n != null) {
                    val addr = n.optString("address")
                    if (addr.isNotEmpty()) return addr to n.optInt("port")
                }
            }
            val addr = s.optString("address")
            if (addr.isNotEmpty()) return addr to s.optInt("port")
        }
        return null
    }
}
