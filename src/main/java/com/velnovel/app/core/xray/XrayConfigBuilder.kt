/*
 * Turns a parsed server, or a provider's own xray JSON, into an xray-core config string for three
 * uses: the live tunnel, a site check behind one SOCKS port, and latency pings for one or many
 * servers. outboundFor builds outbounds for protocols xray runs itself. singBoxOutbounds covers
 * the others; for those, xray gets a local socks hop to a free port, and embedSingBox attaches a
 * sing-box section that listens on that same port. assemble wraps one outbound with WARP chaining,
 * the direct, block, fragment, probe and dns outbounds, routing() and dns(). adaptProviderConfig
 * instead rewrites a provider bundle in place. Every choice comes from the constructor's `o`; the
 * builder keeps no other changing state.
 */
package com.velnovel.app.core.xray

import com.velnovel.app.core.Constants
import com.velnovel.app.core.SiteRules
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.parse.Codec
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.parse.HysteriaConfig
import com.velnovel.app.core.parse.ShadowsocksConfig
import com.velnovel.app.core.parse.StreamParams
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.WarpMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds xray-core JSON configs for the tunnel runtime, site checks and
 * latency pings as [JSONObject] trees.
 */
class XrayConfigBuilder(private val o: BuildOptions) {

    /** Geo-list keys that only filter a DNS server; emptied ones are removed, not fatal. */
    private val GEO_FILTER_KEYS: Set<String> = setOf("expectIPs", "expectedIPs", "unexpectedIPs")

    /** Keys whose string lists may carry geo entries, and the kind of geo file they use. */
    private val GEO_LIST_KEYS: Map<String, GeoRules.Kind> = mapOf(
        "ip" to GeoRules.Kind.IP,
        "source" to GeoRules.Kind.IP,
        "sourceIP" to GeoRules.Kind.IP,
        "localIP" to GeoRules.Kind.IP,
        "expectIPs" to GeoRules.Kind.IP,
        "expectedIPs" to GeoRules.Kind.IP,
        "unexpectedIPs" to GeoRules.Kind.IP,
        "domain" to GeoRules.Kind.SITE,
        "domains" to GeoRules.Kind.SITE,
    )

    /**
     * Returns null when the server's link does not parse or its protocol is neither xray-native
     * nor handled by sing-box. Both branches build with WARP allowed and runtime on, so
     * connectivity probes and degraded-DNS rules can be added.
     */
    fun buildRuntime(server: Server): String? {
        if (server.runsOnSingBox) {
            val outbounds = singBoxOutbounds(server) ?: return null
            // Unlike buildSiteCheck and buildPing, the runtime does not give up when no free port
            // is returned. It falls back to the fixed Constants.Xray.SINGBOX_PORT, and the hop and
            // the embedded sing-box inbound use that same port.
            val port = XrayCore.freePorts(1).firstOrNull() ?: Constants.Xray.SINGBOX_PORT
            return embedSingBox(assemble(singBoxHop(port), tunnelInbounds(), true, false, runtime = true), outbounds, port)
        }
        // xray-native path: the parsed outbound, always tagged "proxy", becomes the first outbound
        // of the assembled config.
        val out = outboundFor(server) ?: return null
        return assemble(out, tunnelInbounds(), true, false, runtime = true)
    }

    /**
     * Without WARP data no WARP-only config can exist, so this returns null before building
     * anything.
     */
    fun buildWarpOnly(): String? {
        if (o.warp == null) return null
        // This freedom outbound fills the "proxy" slot so the outbound list keeps its usual shape.
        // With forceWarpOnly, assemble makes "warp" the default tag, so routing normally sends no
        // traffic here.
        val placeholder = JSONObject().put("protocol", "freedom").put("tag", "proxy")
            .put("settings", JSONObject())
        return assemble(placeholder, tunnelInbounds(), true, true, runtime = true)
    }

    /** Provider-bundle runtime: the adapted bundle, or null when it does not parse. */
    fun buildRuntimeFromProvider(raw: String): String? =
        adaptProviderConfig(raw, tunnelInbounds(), runtime = true)

    /**
     * Site checks reuse the tunnel's sniffing on a single loopback SOCKS inbound tagged "check-in"
     * with UDP off. The build is not a runtime, so no probes or degraded-DNS rules are added; site
     * rules and route exclusions still are.
     */
    fun buildSiteCheck(server: Server, socksPort: Int): String? {
        val inbounds = JSONArray().put(
            socksInbound("check-in", socksPort, false).put("sniffing", sniffing()),
        )
        // For a provider bundle the link holds the whole xray JSON. "check-in" is not one of the
        // tags adaptProviderConfig pins, so the bundle's own rules decide where check traffic
        // goes.
        if (server.protocolType == "XrayJSON") {
            return adaptProviderConfig(server.link, inbounds)
        }
        if (server.runsOnSingBox) {
            val outbounds = singBoxOutbounds(server) ?: return null
            // No free port means no sing-box hop, so the check fails with null instead of using a
            // fixed port.
            val port = XrayCore.freePorts(1).firstOrNull() ?: return null
            return embedSingBox(assemble(singBoxHop(port), inbounds, true, false), outbounds, port)
        }
        val out = outboundFor(server) ?: return null
        return assemble(out, inbounds, true, false)
    }

    /** Minimal single-server config exposing one SOCKS inbound for latency ping. */
    fun buildPing(server: Server, socksPort: Int): String? {
        // Provider bundles are adapted in ping mode: logging is off, geo lists resolve without the
        // geo files, and no site rules, exclusions or probes are added. "ping-in" is then pinned
        // to the bundle's proxy target.
        if (server.protocolType == "XrayJSON") {
            val inbounds = JSONArray().put(socksInbound("ping-in", socksPort, false))
            return adaptProviderConfig(server.link, inbounds, forPing = true)
        }
        if (server.runsOnSingBox) {
            // A null result means the link did not parse or the protocol needs no sing-box
            // outbounds, so there is nothing to ping.
            val outbounds = singBoxOutbounds(server) ?: return null
            val port = XrayCore.freePorts(1).firstOrNull() ?: return null
            // The rules array is empty, so xray sends all traffic to the first outbound, which is
            // the socks hop to sing-box. The blackhole only completes the list.
            val cfg = JSONObject()
                .put("log", JSONObject().put("loglevel", "none"))
                .put("inbounds", JSONArray().put(socksInbound("ping-in", socksPort, false)))
                .put("outbounds", JSONArray().put(singBoxHop(port)).put(blackhole()))
                .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", JSONArray()))
            return embedSingBox(cfg.toString(), outbounds, port)
        }
        // The outbound already carries a fragment sockopt when o.fragment is on, so the fragment
        // outbound is added below for its dialerProxy tag to resolve.
        val out = outboundFor(server) ?: return null
        // The config is minimal: no DNS, no WARP and empty rules. The server's outbound is listed
        // first, which makes it where ping traffic goes.
        val cfg = JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("inbounds", JSONArray().put(socksInbound("ping-in", socksPort, false)))
            .put("outbounds", JSONArray().put(out).put(blackhole()).also { ob ->
                fragmentOutbound()?.let { ob.put(it) }
            })
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", JSONArray()))
        return cfg.toString()
    }

    /**
     * One xray instance pinging many servers at once. Server `i` listens on
     * `127.0.0.1:ports[i]` and routes to outbound `out_i`.
     */
    fun buildMultiPing(servers: List<Server>, ports: List<Int>): Pair<String, List<Pair<Server, Int>>>? {
        // Servers and ports are paired by index. For servers [A, B, C] and ports [p0, p1], C has
        // no port and is skipped; A gets in_0/out_0 on p0, and B gets in_1/out_1 on p1.
        val inbounds = JSONArray()
        val outbounds = JSONArray()
        val rules = JSONArray()
        // Servers without a port, rejected by policy or running on sing-box are skipped.
        val placed = servers.mapIndexedNotNull { i, s ->
            if (i >= ports.size || CorePolicy.rejectionReason(s) != null) return@mapIndexedNotNull null
            // This config embeds no sing-box section, so servers that need one cannot be pinged
            // here and are left out of the result.
            if (s.runsOnSingBox) return@mapIndexedNotNull null
            val ob = outboundFor(s) ?: return@mapIndexedNotNull null
            val inTag = "in_$i"
            val outTag = "out_$i"
            // outboundFor always tags its result "proxy", so the tag is replaced to give each
            // server's outbound a unique tag for its own inbound rule.
            ob.put("tag", outTag)
            outbounds.put(ob)
            inbounds.put(socksInbound(inTag, ports[i], false))
            rules.put(
                JSONObject().put("type", "field").put("inboundTag", JSONArray().put(inTag))
                    .put("outboundTag", outTag),
            )
            // Only placed servers are returned, each with its port, so callers know which ports
            // carry a server.
            s to ports[i]
        }
        // Null when no server could be placed, such as an empty list, no ports, or all servers
        // rejected.
        if (placed.isEmpty()) return null
        outbounds.put(blackhole())
        // Any placed outbound may dial through FRAGMENT_TAG via its sockopt, so the fragment
        // outbound is added once for all of them.
        fragmentOutbound()?.let { outbounds.put(it) }
        val cfg = JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
        return cfg.toString() to placed
    }

    // region Inbound

    private fun sniffing() = JSONObject()
        .put("enabled", o.sniffing || o.sitesActive || o.directConnectivityChecks)
        .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
        // Route-only is forced when sniffing serves only site rules or connectivity checks.
        .put("routeOnly", if (!o.sitesActive && (!o.directConnectivityChecks || o.sniffing)) o.sniffingRouteOnly else true)

    /**
     * Listens on loopback only with no auth at user level 0. Every call in this class passes udp =
     * false.
     */
    private fun socksInbound(tag: String, port: Int, udp: Boolean): JSONObject =
        JSONObject().put("tag", tag).put("listen", "127.0.0.1")
            .put("port", port).put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", udp).put("userLevel", 0))

    /** The runtime's inbounds: the TUN interface plus the app's own loopback SOCKS inbound. */
    private fun tunnelInbounds(): JSONArray =
        JSONArray()
            .put(
                JSONObject().put("tag", ConnectivityProbes.TUN_INBOUND).put("protocol", "tun")
                    .put(
                        "settings",
                        JSONObject().put("name", "tun0")
                            .put("mtu", o.mtu).put("userLevel", 0),
                    )
                    .put("sniffing", sniffing()),
            )
            .put(socksInbound("app-in", Constants.Xray.APP_SOCKS_PORT, false).put("sniffing", sniffing()))

    // endregion

    // region Outbound

    /** Builds the default outbound for an xray-core native protocol. */
    fun outboundFor(server: Server): JSONObject? = when (server.protocolType) {
        "VLESS" -> {
            // A link that does not parse makes the whole function return null, not just this
            // branch.
            val c = ConfigParser.parseVless(server.link) ?: return null
            // A missing network counts as tcp, and the name is lowercased before the flow check
            // below compares it.
            val net = (c.stream.network ?: "tcp").lowercase()
            val user = JSONObject().put("id", c.uuid).put("encryption", c.encryption)
            // flow only applies over tcp/raw; mux is turned off when it is used
            val flowApplied = !c.flow.isNullOrEmpty() && (net == "tcp" || net == "raw")
            if (flowApplied) user.put("flow", c.flow)
            // The "proxy" tag is what routing uses as its default and what WARP chaining in
            // assemble looks for.
            JSONObject().put("protocol", "vless").put("tag", "proxy")
                .put(
                    "settings",
                    JSONObject().put(
                        "vnext",
                        JSONArray().put(
                            JSONObject().put("address", c.address).put("port", c.port)
                                .put("users", JSONArray().put(user)),
                        ),
                    ),
                )
                .put("streamSettings", streamSettings(c.stream, c.address))
                .put("mux", mux(o.mux && !flowApplied))
        }
        "VMess" -> {
            // alterId and the cipher go into the user entry exactly as parsed; stream settings
            // come from the same shared builder as VLESS.
            val c = ConfigParser.parseVmess(server.link) ?: return null
            val user = JSONObject().put("id", c.uuid).put("alterId", c.alterId)
                .put("security", c.cipher)
            JSONObject().put("protocol", "vmess").put("tag", "proxy")
                .put(
                    "settings",
                    JSONObject().put(
                        "vnext",
                        JSONArray().put(
                            JSONObject().put("address", c.address).put("port", c.port)
                                .put("users", JSONArray().put(user)),
                        ),
                    ),
                )
                .put("streamSettings", streamSettings(c.stream, c.address))
                .put("mux", mux(o.mux))
        }
        "Trojan" -> {
            // Trojan carries only a password per server; TLS or REALITY and the transport come
            // from streamSettings.
            val c = ConfigParser.parseTrojan(server.link) ?: return null
            JSONObject().put("protocol", "trojan").put("tag", "proxy")
                .put(
                    "settings",
                    JSONObject().put(
                        "servers",
                        JSONArray().put(
                            JSONObject().put("address", c.address).put("port", c.port)
                                .put("password", c.password),
                        ),
                    ),
                )
                .put("streamSettings", streamSettings(c.stream, c.address))
                .put("mux", mux(o.mux))
        }
        "Shadowsocks" -> {
            // Built as a plain xray shadowsocks outbound; the ShadowTLS variant is assembled in
            // singBoxOutbounds instead, and this branch does not read it.
            val c = ConfigParser.parseShadowsocks(server.link) ?: return null
            shadowsocksOutbound(c)
        }
        "Hysteria2" -> {
            // Hysteria2 skips streamSettings; hysteriaOutbound builds its own TLS, QUIC and mask
            // settings.
            val c = ConfigParser.parseHysteria2(server.link) ?: return null
            hysteriaOutbound(c)
        }
        else -> null
    }

    /**
     * Stream settings are bare tcp with no TLS or transport; only the fragment sockopt is added
     * when fragmenting is on.
     */
    private fun shadowsocksOutbound(c: ShadowsocksConfig): JSONObject {
        val ss = JSONObject().put("network", "tcp")
        fragmentSockopt()?.let { ss.put("sockopt", it) }
        return JSONObject().put("protocol", "shadowsocks").put("tag", "proxy")
            .put(
                "settings",
                JSONObject().put(
                    "servers",
                    JSONArray().put(
                        JSONObject().put("address", c.address).put("port", c.port)
                            .put("method", c.method).put("password", c.password),
                    ),
                ),
            )
            .put("streamSettings", ss)
            .put("mux", mux(o.mux))
    }

    private fun hysteriaOutbound(c: HysteriaConfig): JSONObject {
        // A null or empty sni falls back to the server host, so the TLS serverName is never empty
        // as long as the host is not.
        val sni = c.sni?.takeIf { it.isNotEmpty() } ?: c.host
        val tls = JSONObject()
            .put("serverName", sni)
            .put("alpn", JSONArray().put("h3"))
        // A pin is trimmed first, so a value of spaces only adds nothing.
        c.pinSHA256?.trim()?.takeIf { it.isNotEmpty() }?.let {
            tls.put("pinnedPeerCertSha256", it)
        }
        // Hysteria version 2 with the link's auth and a fixed 60-second UDP idle timeout.
        val ss = JSONObject().put("network", "hysteria").put("security", "tls").put("tlsSettings", tls)
            .put(
                "hysteriaSettings",
                JSONObject().put("version", 2).put("auth", c.auth).put("udpIdleTimeout", 60),
            )

        // finalmask collects UDP masks and QUIC parameters and is attached only if one of them was
        // filled.
        val finalmask = JSONObject()
        val udpMasks = JSONArray()
        // "gecko" is accepted as an alias of salamander obfuscation
        val isSalamander = c.obfs.equals("salamander", true) || c.obfs.equals("gecko", true)
        // The salamander mask needs a password; without one the obfs setting is ignored. The
        // packet size is optional.
        if (isSalamander && !c.obfsPassword.isNullOrEmpty()) {
            val mask = JSONObject().put("password", c.obfsPassword)
            c.obfsPacketSize?.let { mask.put("packetSize", it) }
            udpMasks.put(JSONObject().put("type", "salamander").put("settings", mask))
        }
        if (c.isPortHopping) {
            // Intervals below 5 are replaced by 30. A hop interval of 3 gives "30", and 10 stays
            // "10". The value is written as a string.
            val hop = if (c.hopInterval >= 5) c.hopInterval else 30
            // hopModeAny hops remote ports on both local and remote intervals; otherwise the
            // remote port is picked per connection.
            val mode = if (c.hopModeAny) "intervalLocal,intervalRemote" else "intervalLocal,perConnRemote"
            udpMasks.put(
                JSONObject().put("type", "udphop").put(
                    "settings",
                    JSONObject().put("mode", mode).put("interval", hop.toString()).put("remotePorts", c.portSpec),
                ),
            )
        }
        if (udpMasks.length() > 0) finalmask.put("udp", udpMasks)

        // Bandwidth hints switch QUIC to brutal congestion control at those rates.
        val quicParams = JSONObject()
        // Either rate turns on brutal congestion. With upMbps 50 and downMbps 0 the result is
        // congestion "brutal" and brutalUp "50 mbps", with no brutalDown key.
        if (c.upMbps > 0 || c.downMbps > 0) {
            quicParams.put("congestion", "brutal")
            if (c.upMbps > 0) quicParams.put("brutalUp", "${c.upMbps} mbps")
            if (c.downMbps > 0) quicParams.put("brutalDown", "${c.downMbps} mbps")
        }
        if (quicParams.length() > 0) finalmask.put("quicParams", quicParams)
        if (finalmask.length() > 0) ss.put("finalmask", finalmask)

        // The dial address is the host and the base port; port-hopping ranges travel only inside
        // the udphop mask.
        return JSONObject().put("protocol", "hysteria").put("tag", "proxy")
            .put("settings", JSONObject().put("version", 2).put("address", c.host).put("port", c.basePort))
            .put("streamSettings", ss)
    }

    /**
     * A disabled mux still sets its concurrency fields, both fixed at 8, while xudpProxyUDP443
     * always comes from o.
     */
    private fun mux(enabled: Boolean): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("concurrency", if (enabled) o.muxConcurrency else 8)
        .put("xudpProxyUDP443", o.muxXudpProxyUDP443)
        .put("xudpConcurrency", if (enabled) o.muxXudpConcurrency else 8)

    /**
     * Unlike the block outbound in assemble, this blackhole sends no HTTP response; only ping
     * configs use it.
     */
    private fun blackhole(): JSONObject =
        JSONObject().put("protocol", "blackhole").put("tag", "block").put("settings", JSONObject())

    // endregion

    // region Stream settings (transport + TLS/REALITY)

    private fun streamSettings(p: StreamParams, address: String): JSONObject {
        // A missing network counts as tcp; the lowercased name selects the transport branch below.
        val network = (p.network ?: "tcp").lowercase()
        // CorePolicy.security maps the raw value. Null, "none" or an empty result leaves the
        // stream without any security key.
        val security = CorePolicy.security(p.security)
        val ss = JSONObject().put("network", network)

        if (security != null && security != "none" && security != "") {
            ss.put("security", security)
            if (security == "reality") {
                // An empty fingerprint falls back to the resolved default.
                val fp = p.fingerprint?.takeIf { it.isNotEmpty() } ?: o.resolvedFingerprint
                val rs = JSONObject().put("show", false).put("fingerprint", fp)
                    .put("serverName", p.sni ?: address).put("publicKey", p.publicKey ?: "")
                // shortId, spiderX and mldsa65Verify are written only when non-empty, so empty
                // link fields add no keys.
                p.shortId?.takeIf { it.isNotEmpty() }?.let { rs.put("shortId", it) }
                p.spiderX?.takeIf { it.isNotEmpty() }?.let { rs.put("spiderX", it) }
                p.pqv?.takeIf { it.isNotEmpty() }?.let { rs.put("mldsa65Verify", it) }
                ss.put("realitySettings", rs)
            } else if (security == "tls") {
                ss.put("tlsSettings", tlsSettings(p, address))
            }
        }

        // The mask list stays null except on kcp, where it decides the finalmask precedence below.
        var kcpMasks: JSONArray? = null
        when (network) {
            "ws", "websocket" -> {
                // The ws path defaults to "/". The host comes from host, then sni, but an empty
                // host does not fall back: ?: only replaces null, so host "" with sni "a.example"
                // sets no host.
                val ws = JSONObject().put("path", p.path ?: "/")
                (p.host ?: p.sni)?.takeIf { it.isNotEmpty() }?.let {
                    ws.put("host", it)
                }
                ss.put("wsSettings", ws)
            }
            "grpc" -> {
                // multiMode is true only when the mode is "multi", in any case; a missing
                // serviceName becomes an empty string.
                val g = JSONObject().put("serviceName", p.serviceName ?: "")
                    .put("multiMode", p.mode?.lowercase() == "multi")
                p.grpcAuthority?.takeIf { it.isNotEmpty() }?.let { g.put("authority", it) }
                ss.put("grpcSettings", g)
            }
            "httpupgrade" -> {
                // HTTPUpgrade takes its path and host exactly as ws does, including the empty-host
                // behavior.
                val upgrade = JSONObject().put("path", p.path ?: "/")
                (p.host ?: p.sni)?.takeIf { it.isNotEmpty() }?.let {
                    upgrade.put("host", it)
                }
                ss.put("httpupgradeSettings", upgrade)
            }
            "xhttp", "splithttp" -> {
                // Unlike ws, xhttp takes its host only from host, never from sni.
                val x = JSONObject().put("path", p.path ?: "/")
                p.host?.takeIf { it.isNotEmpty() }?.let { x.put("host", it) }
                // A mode of "auto" is omitted rather than written, the same as when no mode is
                // given.
                p.mode?.takeIf { it.isNotEmpty() && it != "auto" }?.let { x.put("mode", it) }
                // Extra xhttp JSON is merged key by key and can override path, host or mode. Text
                // that does not parse as an object is ignored.
                p.xhttpExtra?.let { raw ->
                    runCatching { JSONObject(raw) }.getOrNull()?.let { extra ->
                        extra.keys().forEach { k -> x.put(k, extra.get(k)) }
                    }
                }
                ss.put("xhttpSettings", x)
            }
            "kcp", "mkcp" -> {
                // "mkcp" is written as "kcp", so both spellings produce the same network.
                ss.put("network", "kcp")
                // The finalmask is read here only to size the kcp MTU. The per-server mask comes
                // first, then the global one, and unparsable text counts as absent.
                val fm = p.finalmask?.let { runCatching { JSONObject(it) }.getOrNull() }
                    ?: o.globalFinalmask?.let { runCatching { JSONObject(it) }.getOrNull() }
                // tti, capacities and congestion are fixed; only the MTU varies per server.
                ss.put("kcpSettings", JSONObject()
                    .put("mtu", StreamTuning.kcpMtu(p.mtu, fm))
                    .put("tti", 50).put("uplinkCapacity", 5).put("downlinkCapacity", 20)
                    .put("congestion", false))
                // legacy kcp header type and seed become finalmask UDP masks
                kcpMasks = kcpMasks(p.headerType, p.seed)
            }
            else -> {
                // Any other network gets tcpSettings only when StreamTuning returns a header for
                // the header type, path and host.
                StreamTuning.tcpHeader(p.headerType, p.path, p.host)?.let { tcp ->
                    ss.put("tcpSettings", JSONObject().put("header", tcp))
                }
            }
        }

        // Fragmenting dials this stream through the FRAGMENT_TAG outbound, so any config using it
        // must include fragmentOutbound().
        fragmentSockopt()?.let { ss.put("sockopt", it) }

        // Per-server finalmask wins, then the kcp masks, then the global one.
        val serverFm = p.finalmask?.let { runCatching { JSONObject(it) }.getOrNull() }
        when {
            // A per-server finalmask always wins. For kcp, kcpMasks never returns an empty list,
            // so kcp servers without their own mask get the kcp masks and never the global one.
            serverFm != null -> ss.put("finalmask", serverFm)
            // The kcp masks go under the "udp" key, the same place hysteriaOutbound uses for its
            // masks.
            kcpMasks != null -> ss.put("finalmask", JSONObject().put("udp", kcpMasks))
            else -> o.globalFinalmask?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()?.let { ss.put("finalmask", it) }
            }
        }
        return ss
    }

    /**
     * The serverName prefers sni, then host, then the dial address, each skipped only when null.
     * ALPN comes from StreamTuning based on network, and optional verification fields are added
     * only when present and non-empty.
     */
    private fun tlsSettings(p: StreamParams, address: String): JSONObject {
        // an explicit sni wins, then host, then the dial address
        val sni = p.sni ?: p.host ?: address
        val tls = JSONObject().put("serverName", sni)
        StreamTuning.tlsAlpn(p.network, p.alpn)?.let { tls.put("alpn", JSONArray(it)) }
        // The same fingerprint rule as REALITY applies: a non-empty link value, else
        // o.resolvedFingerprint.
        tls.put("fingerprint", p.fingerprint?.takeIf { it.isNotEmpty() } ?: o.resolvedFingerprint)
        // pcn: comma-separated certificate names the peer is verified against
        p.pcn?.let { pcn ->
            val names = pcn.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Names are trimmed and empty ones dropped. " a.example, ,b.example " becomes
            // "a.example,b.example", and a value of commas only adds nothing.
            if (names.isNotEmpty()) tls.put("verifyPeerCertByName", names.joinToString(","))
        }
        // The pin is trimmed before the emptiness check, as in hysteriaOutbound.
        p.pinSha256?.trim()?.takeIf { it.isNotEmpty() }?.let {
            tls.put("pinnedPeerCertSha256", it)
        }
        // The ECH config list is passed through as given when non-empty.
        p.ech?.takeIf { it.isNotEmpty() }?.let {
            tls.put("echConfigList", it)
        }
        return tls
    }

    /** Legacy kcp seed and header type rebuilt as mkcp-legacy finalmask entries;
     *  an empty result still carries one bare mkcp-legacy mask. */
    private fun kcpMasks(headerType: String?, seed: String?): JSONArray {
        // Each mask is typed "mkcp-legacy" and carries either the seed or the header name in its
        // settings.
        val masks = JSONArray()
        // A non-empty seed becomes its own mask, placed before any header mask.
        if (!seed.isNullOrEmpty()) {
            masks.put(JSONObject().put("type", "mkcp-legacy").put("settings", JSONObject().put("value", seed)))
        }
        // "wechat-video" and "wechat" both map to "wechat". The five listed names pass unchanged,
        // and any other header type, such as "none", adds no mask.
        val mapped = when (val h = headerType?.lowercase()) {
            "wechat-video", "wechat" -> "wechat"
            "wireguard", "dns", "utp", "dtls", "srtp" -> h
            else -> null
        }
        mapped?.let {
            masks.put(JSONObject().put("type", "mkcp-legacy").put("settings", JSONObject().put("header", it)))
        }
        // With no seed and no known header, one mask with empty settings still goes in, so a kcp
        // stream always gets a finalmask.
        if (masks.length() == 0) masks.put(JSONObject().put("type", "mkcp-legacy").put("settings", JSONObject()))
        return masks
    }

    /** Routes fragment traffic through the "fragment" dialer-proxy outbound. */
    private fun fragmentSockopt(): JSONObject? {
        // Returns null when fragmenting is off, so callers add no sockopt at all.
        if (!o.fragment) return null
        return JSONObject()
            .put("domainStrategy", "AsIs")
            .put("dialerProxy", FRAGMENT_TAG)
    }

    /** Dedicated freedom outbound that performs the actual packet fragmentation. */
    private fun fragmentOutbound(): JSONObject? {
        // Without o.fragment there is no fragment outbound, which matches fragmentSockopt adding
        // no dialerProxy.
        if (!o.fragment) return null
        val fragment = JSONObject()
            .put("packets", o.fragmentPackets)
            .put("length", o.fragmentLength)
            .put("interval", o.fragmentInterval)
        // maxSplit is optional and written only when non-empty; packets, length and interval are
        // always written.
        if (o.fragmentMaxSplit.isNotEmpty()) fragment.put("maxSplit", o.fragmentMaxSplit)
        val settings = JSONObject().put("fragment", fragment)
        // The noise setting must parse as one JSON object, which is wrapped in a one-element
        // array. Text that does not parse leaves out noises.
        o.noise?.let { n ->
            runCatching { JSONObject(n) }.getOrNull()?.let { settings.put("noises", JSONArray().put(it)) }
        }
        return JSONObject().put("protocol", "freedom").put("tag", FRAGMENT_TAG).put("settings", settings)
    }

    /** Resolves geo entries in [list] against the matching geo file. */
    private fun geo(list: List<String>, kind: GeoRules.Kind): List<String> =
        GeoRules.resolve(list, kind, if (kind == GeoRules.Kind.SITE) o.geoSites else o.geoIPs)

    // endregion

    // region Routing & DNS

    /**
     * With [runtime] the rules also carry the connectivity probes and the
     * degraded-DNS rules.
     */
    private fun routing(defaultTag: String, runtime: Boolean = false): JSONObject {
        // Lists that came out empty add no rule, so an empty geo result or option never creates a
        // rule with an empty match list.
        fun rule(rules: JSONArray, tag: String, key: String, values: List<String>) {
            if (values.isNotEmpty()) {
                rules.put(
                    JSONObject()
                        .put("type", "field")
                        .put("outboundTag", tag)
                        .put(key, JSONArray(values)),
                )
            }
        }

        // Probe rules enter only runtime builds with direct connectivity checks on; site checks
        // and pings never carry them.
        fun probes(rules: JSONArray) {
            if (runtime && o.directConnectivityChecks) {
                ConnectivityProbes.rules().forEach { rules.put(it) }
            }
        }

        val rules = JSONArray()
        // A routing profile supplies its own rules in place of the routing mode.
        val profile = o.routingProfile
        // A routing profile replaces the routing-mode rules, but exclusions, probes, degraded-DNS
        // and provider rules are still put in the same relative order as on the default path.
        if (profile != null) {
            // The profile builds its rules for the current default tag, so WARP modes that change
            // the tag are honoured inside it as well.
            val profileRules = profile.rules(defaultTag, geoSites = o.geoSites, geoIPs = o.geoIPs)
            // The profile's first rule stays first and exclusions second, as on the default path.
            rules.put(profileRules.first())
            // Route exclusions go right after the profile's first rule, so every later rule sees
            // excluded addresses already sent direct.
            rule(rules, "direct", "ip", geo(o.excludedRoutes, GeoRules.Kind.IP))
            probes(rules)
            degradedResolverRules(runtime, defaultTag).forEach { rules.put(it) }
            rule(rules, "block", "domain", geo(o.providerBlockDomains, GeoRules.Kind.SITE))
            rule(rules, "direct", "domain", geo(o.providerDirectDomains, GeoRules.Kind.SITE))
            // Passing false builds the intercept rule here only when only-listed site mode is off;
            // otherwise SiteRules receives it below.
            degradedInterceptRule(runtime, false)?.let { rules.put(it) }
            // The remaining profile rules follow the provider rules, so provider block and direct
            // domains win over them.
            profileRules.drop(1).forEach { rules.put(it) }
            // SiteRules receives the default-tag target, "direct" as the bypass tag, a flag that
            // is the inverse of dnsFallback, and the intercept rule meant for only-listed mode.
            val withSites = SiteRules.apply(
                rules, o.siteMode, o.siteDomains, o.siteIPs,
                JSONObject().put("outboundTag", defaultTag), "direct",
                !o.dnsFallback, degradedInterceptRule(runtime, true),
            )
            // The profile may set xray's domain strategy; otherwise it stays AsIs, as on the
            // default path.
            return JSONObject()
                .put("domainStrategy", profile.xrayDomainStrategy ?: "AsIs")
                .put("domainMatcher", "hybrid")
                .put("rules", withSites)
        }
        // The app's own SOCKS inbound always goes to the default outbound.
        rules.put(
            JSONObject().put("type", "field")
                .put("inboundTag", JSONArray(listOf("app-in"))).put("outboundTag", defaultTag),
        )
        // Exclusions come right after the app-in rule. An excluded address goes direct from the
        // TUN, while the app's own SOCKS traffic was already matched by the rule above.
        rule(rules, "direct", "ip", geo(o.excludedRoutes, GeoRules.Kind.IP))
        probes(rules)
        degradedResolverRules(runtime, defaultTag).forEach { rules.put(it) }
        // Each mode only adds direct or block rules in front of the catch-all; traffic that
        // matches none of them goes to defaultTag.
        when (o.routingMode) {
            // PROXY_ALL adds no rules, so everything not excluded or matched earlier reaches the
            // catch-all.
            RoutingMode.PROXY_ALL -> Unit
            RoutingMode.BYPASS_LAN -> rule(
                rules, "direct", "ip",
                Constants.Network.ROUTE_EXCEPTIONS + Constants.Network.ROUTE_EXCEPTIONS_V6,
            )
            // Adds LAN ranges, then the built-in China IP ranges, as two separate direct rules.
            RoutingMode.BYPASS_LAN_CN -> {
                rule(rules, "direct", "ip",
                    Constants.Network.ROUTE_EXCEPTIONS + Constants.Network.ROUTE_EXCEPTIONS_V6)
                rule(rules, "direct", "ip", Constants.Routing.CHINA_IP_RANGES)
            }
            // Rules are matched in order, so a domain in both the direct and block lists goes
            // direct, and domain rules are checked before IP rules.
            RoutingMode.CUSTOM -> {
                rule(rules, "direct", "ip",
                    Constants.Network.ROUTE_EXCEPTIONS + Constants.Network.ROUTE_EXCEPTIONS_V6)
                rule(rules, "direct", "domain", geo(o.directDomains, GeoRules.Kind.SITE))
                rule(rules, "block", "domain", geo(o.blockDomains, GeoRules.Kind.SITE))
                rule(rules, "direct", "ip", geo(o.directIPs, GeoRules.Kind.IP))
                rule(rules, "block", "ip", geo(o.blockIPs, GeoRules.Kind.IP))
            }
        }
        // Provider routes come after the user's rules and the connectivity
        // rules above, so both win over them.
        rule(rules, "block", "domain", geo(o.providerBlockDomains, GeoRules.Kind.SITE))
        rule(rules, "direct", "domain", geo(o.providerDirectDomains, GeoRules.Kind.SITE))
        // Without only-listed mode, the TUN port-53 intercept sits after the provider rules and
        // just before the catch-all.
        degradedInterceptRule(runtime, false)?.let { rules.put(it) }
        // Standard selector rule: capture all remaining traffic to the active server.
        rules.put(JSONObject().put("type", "field").put("outboundTag", defaultTag).put("network", "tcp,udp"))

        // Site rules are merged in by the shared SiteRules builder.
        val withSites = SiteRules.apply(
            rules, o.siteMode, o.siteDomains, o.siteIPs,
            JSONObject().put("outboundTag", defaultTag), "direct",
            !o.dnsFallback, degradedInterceptRule(runtime, true),
        )
        // domainMatcher "hybrid" is set on both paths; the default path always resolves nothing up
        // front (AsIs).
        return JSONObject()
            .put("domainStrategy", "AsIs")
            .put("domainMatcher", "hybrid")
            .put("rules", withSites)
    }

    /** The degraded-DNS plan for a runtime build with DNS fallback on; null otherwise. */
    private fun degradedPlan(runtime: Boolean): DegradedDns? =
        if (runtime && o.dnsFallback) o.degradedDns else null

    /** Up to two plain resolver IPs for direct DNS.
     *  @param tunnelPlain the plain resolver IPs the tunnel side already uses,
     *  which are left out. */
    private fun directResolvers(tunnelPlain: Set<String>): List<String> {
        fun plainIp(v: String) = v.isNotEmpty()
            && v.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }
            && (v.count { it == '.' } == 3 || v.contains(':'))
        // Candidates run from o.customDNS through o.dns and the built-in list to two fixed
        // addresses; they are trimmed, resolvers the tunnel already uses are removed, and the
        // first two distinct ones remain.
        return (listOf(o.customDNS) + o.dns + Constants.Network.DNS_SERVERS + listOf("9.9.9.9", "77.88.8.8"))
            .map { it.trim() }
            .filter { plainIp(it) && it !in tunnelPlain }
            .distinct()
            .take(2)
    }

    /** The plain (non-DoH) resolver addresses of [plainDnsServers]. */
    private fun tunnelPlainResolvers(): Set<String> = buildSet {
        // The server list is rebuilt here, so it matches what dns() starts from before
        // rearranging.
        val servers = plainDnsServers()
        for (i in 0 until servers.length()) {
            // DoH URLs are not plain resolvers
            servers.optJSONObject(i)?.optString("address")
                ?.takeUnless { it.startsWith("http") }?.let { add(it) }
        }
    }

    /**
     * Rules for queries coming out of the DNS module (tag "dns-in"). They are built only when
     * degradedPlan gives a plan, which needs a runtime build and dnsFallback.
     */
    private fun degradedResolverRules(runtime: Boolean, defaultTag: String): List<JSONObject> {
        val plan = degradedPlan(runtime) ?: return emptyList()
        // Queries to the direct resolvers on port 53 leave through "direct" and so bypass the
        // tunnel.
        val direct = JSONObject()
            .put("type", "field").put("inboundTag", JSONArray().put("dns-in"))
            .put("ip", JSONArray(directResolvers(tunnelPlainResolvers())))
            .put("port", "53").put("outboundTag", "direct")
        // The second rule applies only with a direct-by-default plan, tunnel names present, and
        // only-listed mode off. It sends every other DNS-module query to defaultTag, in line with
        // dns() pointing those names at the tunnel's servers.
        if (plan.defaultDirect && plan.tunnelNames.isNotEmpty() && !o.onlyListedActive) {
            // The direct resolvers stay direct; every other DNS-inbound query
            // goes to the default outbound.
            return listOf(direct, JSONObject()
                .put("type", "field").put("inboundTag", JSONArray().put("dns-in"))
                .put("outboundTag", defaultTag))
        }
        // Otherwise only the direct resolver rule is added, and other DNS-module queries fall
        // through to the general rules.
        return listOf(direct)
    }

    /** Sends TUN port-53 traffic to the dns outbound. The rule is built only
     *  when [forSiteRules] matches whether only-listed site mode is active. */
    private fun degradedInterceptRule(runtime: Boolean, forSiteRules: Boolean): JSONObject? {
        // No degraded plan means no dns outbound in assemble, so the rule is left out too.
        if (degradedPlan(runtime) == null) return null
        // Each build asks twice, once for the main rules and once for SiteRules, and exactly one
        // of the two calls gets the rule.
        if (forSiteRules != o.onlyListedActive) return null
        // Port-53 traffic from the TUN, over both TCP and UDP, goes to the dns outbound so xray's
        // own DNS module answers it.
        return JSONObject().put("type", "field").put("inboundTag", JSONArray().put(ConnectivityProbes.TUN_INBOUND))
            .put("network", "tcp,udp").put("port", "53").put("outboundTag", DNS_OUTBOUND_TAG)
    }

    /** Maps a known resolver IP to its DoH endpoint; Cloudflare's otherwise. */
    private fun dohEndpoint(ip: String): String = when (ip) {
        "94.140.14.14", "94.140.15.15" -> "https://dns.adguard-dns.com/dns-query"
        "8.8.8.8", "8.8.4.4" -> "https://dns.google/dns-query"
        "149.112.112.112" -> "https://dns.quad9.net/dns-query"
        "77.88.8.8", "77.88.8.1" -> "https://common.dot.dns.yandex.net/dns-query"
        "9.9.9.9" -> "https://dns.quad9.net/dns-query"
        else -> "https://1.1.1.1/dns-query"
    }

    /** The tunnel's DNS servers: the custom resolver plus 8.8.8.8 when it is
     *  the first configured one, else DoH for the first resolver plus a plain second. */
    private fun plainDnsServers(): JSONArray {
        // Always holds two entries, and the first entry decides whether the tunnel uses plain DNS
        // or DoH.
        val servers = JSONArray()
        if (o.customDNS.isNotEmpty() && o.dns.firstOrNull() == o.customDNS) {
            servers.put(JSONObject().put("address", o.customDNS).put("port", 53))
            servers.put(JSONObject().put("address", "8.8.8.8").put("port", 53))
        } else {
            val first = o.dns.firstOrNull() ?: "1.1.1.1"
            servers.put(JSONObject().put("address", dohEndpoint(first)).put("port", 443))
            servers.put(JSONObject().put("address", o.dns.getOrNull(1) ?: "8.8.8.8").put("port", 53))
        }
        return servers
    }

    /**
     * Without a degraded plan the DNS block is just the two servers from plainDnsServers; with
     * one, servers are rearranged to split names between tunnel and direct resolvers.
     */
    private fun dns(runtime: Boolean = false): JSONObject {
        var servers = plainDnsServers()
        degradedPlan(runtime)?.let { plan ->
            val direct = directResolvers(tunnelPlainResolvers())
            val arranged = JSONArray()
            // Direct by default: the tunnel servers are copied, each limited to the plan's tunnel
            // names with fallback off, and the direct resolvers follow unrestricted.
            if (plan.defaultDirect) {
                // Direct by default: the tunnel names resolve through the
                // tunnel's servers without fallback, the rest directly.
                if (plan.tunnelNames.isNotEmpty()) {
                    // Each server is copied through its string form, so adding domains does not
                    // alter the objects in servers.
                    for (i in 0 until servers.length()) {
                        arranged.put(JSONObject(servers.getJSONObject(i).toString())
                            .put("domains", JSONArray(plan.tunnelNames))
                            .put("skipFallback", true))
                    }
                }
                // If the plan names no tunnel domains, only these direct resolvers remain in the
                // list.
                direct.forEach { arranged.put(JSONObject().put("address", it).put("port", 53)) }
            } else {
                // Tunnel by default: the direct names resolve directly without
                // fallback, the rest through the tunnel's servers.
                direct.forEach {
                    arranged.put(JSONObject().put("address", it).put("port", 53)
                        .put("domains", JSONArray(plan.directNames)).put("skipFallback", true))
                }
                // Tunnel by default: the direct resolvers come first, limited to the direct names,
                // and the unchanged tunnel servers follow as the general resolvers.
                for (i in 0 until servers.length()) arranged.put(servers.get(i))
            }
            servers = arranged
        }
        // Fixed addresses for common DoH hostnames so they resolve without a lookup.
        val hosts = JSONObject()
            .put("dns.google", "8.8.8.8")
            .put("dns.cloudflare.com", "1.1.1.1")
            .put("dns.adguard-dns.com", "94.140.14.14")
            .put("dns.quad9.net", "9.9.9.9")
            .put("common.dot.dns.yandex.net", "77.88.8.8")
        // The tag "dns-in" is what the degraded resolver rules match. Without IPv6 enabled,
        // queries ask for IPv4 only.
        return JSONObject().put("hosts", hosts).put("servers", servers)
            .put("queryStrategy", if (o.enableIPv6) "UseIP" else "UseIPv4").put("tag", "dns-in")
    }

    // endregion

    // region WireGuard/WARP outbound

    private fun warpOutbound(tag: String, dialerProxy: String?): JSONObject? {
        // Returns null without WARP data; assemble treats that as "no WARP outbound" in every
        // mode.
        val w = o.warp ?: return null
        // The IPv4 address is always present as a /32, and the IPv6 one is added as a /128 only
        // when set.
        val addrs = JSONArray().put("${w.addressV4}/32")
        w.addressV6?.let { addrs.put("$it/128") }
        // The peer accepts all IPv4 and IPv6 traffic; the MTU is fixed at 1280, and the reserved
        // bytes are passed as given.
        val ob = JSONObject().put("protocol", "wireguard").put("tag", tag)
            .put(
                "settings",
                JSONObject().put("secretKey", w.secretKey).put("address", addrs)
                    .put(
                        "peers",
                        JSONArray().put(
                            JSONObject().put("publicKey", w.peerPublicKey).put("endpoint", w.endpoint)
                                .put("allowedIPs", JSONArray(listOf("0.0.0.0/0", "::/0"))),
                        ),
                    )
                    .put("mtu", 1280).put("reserved", JSONArray(w.reserved)),
            )
        // With a dialer proxy, the WireGuard packets themselves travel through that outbound, so
        // VIA_PROXY passes "proxy" here.
        dialerProxy?.let {
            ob.put("streamSettings", JSONObject().put("sockopt", JSONObject().put("dialerProxy", it)))
        }
        return ob
    }

    // endregion

    // region Assemble

    /**
     * Assembles a full-client config around [outbound].
     * @param forceWarpOnly routes all traffic via the WARP outbound only.
     * @param runtime this build becomes a live tunnel, so the connectivity
     *  probes and the degraded-DNS rules are added.
     */
    private fun assemble(outbound: JSONObject, inbounds: JSONArray, includeWarp: Boolean, forceWarpOnly: Boolean, runtime: Boolean = false): String {
        // The copy lets OVER_PROXY add a sockopt without changing the caller's object.
        val proxy = JSONObject(outbound.toString()) // independent copy

        // defaultTag feeds routing(): "proxy" unless a WARP mode moves traffic to "warp", or ONLY
        // without WARP data forces "block".
        var defaultTag = "proxy"
        val warpOuts = ArrayList<JSONObject>()
        if (includeWarp) {
            // forceWarpOnly overrides o.warpMode; includeWarp false skips WARP entirely.
            val mode = if (forceWarpOnly) WarpMode.ONLY else o.warpMode
            when (mode) {
                // WARP is not chained under a sing-box hop
                WarpMode.OVER_PROXY -> warpOutbound("warp", null)?.takeIf { !isSingBoxHop(proxy) }?.let { warp ->
                    val ss = proxy.optJSONObject("streamSettings") ?: JSONObject()
                    val sockopt = ss.optJSONObject("sockopt") ?: JSONObject()
                    sockopt.put("dialerProxy", "warp")
                    ss.put("sockopt", sockopt)
                    proxy.put("streamSettings", ss)
                    warpOuts.add(warp)
                }
                // VIA_PROXY reverses the chain: traffic goes to WARP by default, and WARP reaches
                // its endpoint through "proxy".
                WarpMode.VIA_PROXY -> warpOutbound("warp", "proxy")?.let {
                    warpOuts.add(it) // WARP egresses through the user's server
                    defaultTag = "warp"
                }
                // ONLY with no WARP data routes the default to "block" rather than letting traffic
                // reach "direct".
                WarpMode.ONLY -> {
                    warpOutbound("warp", null)?.let { warpOuts.add(it); defaultTag = "warp" }
                        ?: run { defaultTag = "block" } // never silently leak direct
                }
                WarpMode.OFF -> Unit
            }
        }

        // The proxy stays first, so it is also where xray sends any traffic no rule matches. WARP,
        // direct, block, fragment, probe and dns outbounds follow in that order.
        val outbounds = JSONArray().put(proxy)
        warpOuts.forEach { outbounds.put(it) }
        // The direct outbound resolves with the same IPv4-only or dual-stack choice as the DNS
        // block.
        outbounds.put(
            JSONObject().put("protocol", "freedom").put("tag", "direct").put("settings", JSONObject())
                .put(
                    "streamSettings",
                    JSONObject().put(
                        "sockopt",
                        JSONObject().put("domainStrategy", if (o.enableIPv6) "UseIP" else "UseIPv4"),
                    ),
                ),
        )
        // Blocked connections get an HTTP-style response instead of being dropped silently.
        outbounds.put(
            JSONObject().put("protocol", "blackhole").put("tag", "block")
                .put("settings", JSONObject().put("response", JSONObject().put("type", "http"))),
        )
        fragmentOutbound()?.let { outbounds.put(it) }
        // The probe outbound appears only with its routing rules, on runtime builds with direct
        // connectivity checks.
        if (runtime && o.directConnectivityChecks) outbounds.put(ConnectivityProbes.outbound())
        // The dns outbound exists exactly when the intercept rules that target DNS_OUTBOUND_TAG
        // can be built.
        if (degradedPlan(runtime) != null) {
            outbounds.put(JSONObject().put("protocol", "dns").put("tag", DNS_OUTBOUND_TAG))
        }

        return JSONObject()
            .put("log", logBlock())
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", routing(defaultTag, runtime))
            .put("dns", dns(runtime))
            .toString()
    }

    /**
     * Log files are written only at debug level with a path set. With logLevel "warning", both
     * access and error are empty strings and dnsLog is false.
     */
    private fun logBlock(): JSONObject {
        val dump = o.logLevel == "debug" && o.accessLogPath != null
        return JSONObject().put("loglevel", o.logLevel)
            // log files are written only at debug level
            .put("access", if (dump) o.accessLogPath else "")
            .put("error", if (dump) o.accessLogPath else "")
            .put("dnsLog", dump)
    }

    /** Adapts a provider's full xray JSON config for the engine: swaps in
     *  [inbounds], sets logging, strips unsupported options and resolves geo
     *  lists. Unless [forPing], site rules and route exclusions are applied too,
     *  and connectivity probes when [runtime]. */
    private fun adaptProviderConfig(
        raw: String,
        inbounds: JSONArray,
        forPing: Boolean = false,
        runtime: Boolean = false,
    ): String? {
        // Only the first config parsed from the bundle is used, and a bundle that yields none
        // makes the whole adaptation return null.
        val cfg = ConfigParser.parseXrayJsonConfigs(raw).firstOrNull() ?: return null
        // Only inbounds of these protocols count as the entry points the new inbounds stand in
        // for.
        val passable = setOf("socks", "http", "mixed", "tun")
        // Collects the non-empty tags of the bundle's socks, http, mixed and tun inbounds before
        // they are replaced.
        val inboundTags = cfg.optJSONArray("inbounds")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optString("protocol").lowercase() in passable }
                .mapNotNull { it.optString("tag").takeIf(String::isNotEmpty) }.toSet()
        }.orEmpty()
        // Recorded before the replacement, since afterwards the original inbound count is gone.
        val hadInbounds = (cfg.optJSONArray("inbounds")?.length() ?: 0) > 0
        // The caller's inbounds replace every original inbound, including those of other
        // protocols.
        cfg.put("inbounds", inbounds)
        // A rule pinned only to inbounds that were replaced is dropped; other
        // rules lose their inbound pin.
        cfg.optJSONObject("routing")?.optJSONArray("rules")?.let { rules ->
            val kept = JSONArray()
            for (i in 0 until rules.length()) {
                val r = rules.optJSONObject(i) ?: continue
                // inboundTag may be one string or an array; both become a list, and any other
                // shape counts as unpinned.
                val pinned = when (val t = r.opt("inboundTag")) {
                    is String -> listOf(t)
                    is JSONArray -> (0 until t.length()).map { t.optString(it) }
                    else -> emptyList()
                }
                // If the old inbounds were socks "socks-in" and dokodemo "dns-in", a rule pinned
                // to "dns-in" is dropped, while one pinned to "socks-in" is kept without its pin.
                // A bundle with no inbounds keeps all pinned rules and drops their pins.
                if (pinned.isNotEmpty() && (inboundTags.isNotEmpty() || hadInbounds) &&
                    pinned.none { it in inboundTags }
                ) continue
                r.remove("inboundTag")
                // A rule left without any condition is scoped to tcp,udp.
                if (ROUTING_CONDITION_KEYS.none { r.has(it) }) r.put("network", "tcp,udp")
                kept.put(r)
            }
            cfg.getJSONObject("routing").put("rules", kept)
        }
        cfg.put(
            "log",
            if (forPing) JSONObject().put("loglevel", "none") else logBlock(),
        )
        // remarks and meta are removed before the config goes to the engine.
        cfg.remove("remarks")
        cfg.remove("meta")
        // Order matters: geo lists resolve before site rules read them. Each later step that
        // prepends pushes earlier ones down, so the final order is app-in pin, ping-in pin,
        // exclusions, probes, then the site-adjusted rules.
        scrubRemovedOptions(cfg)
        rewriteGeo(cfg, forPing)
        if (!forPing && o.sitesActive) applySiteRules(cfg)
        if (runtime && !forPing && o.directConnectivityChecks) applyConnectivityProbes(cfg)
        if (!forPing && o.excludedRoutes.isNotEmpty()) applyExcludedRoutes(cfg)
        // Pin our own entry inbounds to the config's proxy target.
        for (tag in listOf("ping-in", "app-in")) {
            // Only our own tags present in the new inbounds are pinned; "check-in" never is, so
            // check traffic follows the bundle's routing.
            if ((0 until inbounds.length()).any { inbounds.optJSONObject(it)?.optString("tag") == tag }) {
                pinInboundToProxy(cfg, tag)
            }
        }
        return cfg.toString()
    }

    /** Sing-box outbounds for servers xray cannot carry itself; null when the
     *  server needs none or its link does not parse. */
    fun singBoxOutbounds(server: Server): JSONArray? = when (server.protocolType) {
        "TUIC" -> {
            // The link must parse and pass isValid; otherwise there are no outbounds and the
            // caller's build returns null.
            val c = ConfigParser.parseTuic(server.link)
                ?.takeIf { it.isValid() } ?: return null
            // A null sni falls back to the server address, and an empty ALPN list becomes h3.
            val sni = c.sni ?: c.address
            val alpn = c.alpn.ifEmpty { listOf("h3") }
            val tls = JSONObject().put("enabled", true).put("server_name", sni)
                .put("alpn", JSONArray(alpn))
            // insecure is written only when true; otherwise sing-box's own default applies.
            if (c.insecure) tls.put("insecure", true)
            val ob = JSONObject().put("type", "tuic").put("tag", "proxy")
                .put("server", c.address).put("server_port", c.port)
                .put("uuid", c.uuid).put("password", c.password)
                .put("congestion_control", c.congestionControl).put("tls", tls)
            // An empty UDP relay mode is omitted, the same as a missing one.
            c.udpRelayMode?.takeIf { it.isNotEmpty() }?.let { ob.put("udp_relay_mode", it) }
            JSONArray().put(ob)
        }
        "Naive" -> {
            // Only when the naive outbound is supported on this device.
            val c = ConfigParser.parseNaive(server.link)
                ?.takeIf { it.isValid() && XrayCore.naiveSupported } ?: return null
            val sni = c.sni ?: c.address
            val tls = JSONObject().put("enabled", true).put("server_name", sni)
            val ob = JSONObject().put("type", "naive").put("tag", "proxy")
                .put("server", c.address).put("server_port", c.port)
                .put("username", c.username).put("password", c.password).put("tls", tls)
            // QUIC is written only when the link enables it.
            if (c.quic) ob.put("quic", true)
            JSONArray().put(ob)
        }
        // Shadowsocks over ShadowTLS: the shadowsocks outbound detours through a shadowtls one.
        "Shadowsocks" -> {
            // A shadowsocks link without ShadowTLS parameters returns null here, so it has no
            // sing-box outbounds.
            val c = ConfigParser.parseShadowsocks(server.link) ?: return null
            val st = c.shadowTls ?: return null
            // The "proxy" outbound is what embedSingBox's route sends all traffic to, and it
            // reaches the server through the "shadowtls" detour. UDP rides over TCP (version 2),
            // and the ShadowTLS TLS layer always uses the chrome uTLS fingerprint.
            JSONArray()
                .put(JSONObject().put("type", "shadowsocks").put("tag", "proxy")
                    .put("method", c.method).put("password", c.password)
                    .put("detour", "shadowtls")
                    .put("udp_over_tcp", JSONObject().put("enabled", true).put("version", 2)))
                .put(JSONObject().put("type", "shadowtls").put("tag", "shadowtls")
                    .put("server", c.address).put("server_port", c.port)
                    .put("version", st.version).put("password", st.password)
                    .put("tls", JSONObject().put("enabled", true)
                        .put("server_name", st.host)
                        .put("utls", JSONObject().put("enabled", true)
                            .put("fingerprint", "chrome"))))
        }
        "AnyTLS" -> {
            // AnyTLS needs a valid parsed link; the SNI falls back to the address when null.
            val c = ConfigParser.parseAnyTls(server.link)?.takeIf { it.isValid() } ?: return null
            val sni = c.sni ?: c.address
            val tls = JSONObject().put("enabled", true).put("server_name", sni)
            if (c.insecure) tls.put("insecure", true)
            // ALPN and the uTLS fingerprint are written only when the link provides them.
            if (c.alpn.isNotEmpty()) tls.put("alpn", JSONArray(c.alpn))
            c.fingerprint?.takeIf { it.isNotEmpty() }
                ?.let { tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it)) }
            JSONArray().put(
                JSONObject().put("type", "anytls").put("tag", "proxy")
                    .put("server", c.address).put("server_port", c.port)
                    .put("password", c.password).put("tls", tls))
        }
        else -> null
    }

    /** The xray-side socks outbound to the local sing-box inbound on [port]. */
    private fun singBoxHop(port: Int): JSONObject =
        JSONObject().put("tag", "proxy").put("protocol", "socks")
            .put("settings", JSONObject().put("servers", JSONArray()
                .put(JSONObject().put("address", "127.0.0.1").put("port", port))))

    /** True when [ob] is the socks hop [singBoxHop] builds (not a user outbound). */
    private fun isSingBoxHop(ob: JSONObject): Boolean =
        ob.optString("protocol") == "socks" &&
            ob.optJSONObject("settings")?.optJSONArray("servers")
                ?.optJSONObject(0)?.optString("address") == "127.0.0.1"

    /** Attaches a sing-box config (socks inbound on [port] feeding [outbounds])
     *  to the [xray] config under "hammerSingBox". */
    private fun embedSingBox(xray: String, outbounds: JSONArray, port: Int): String {
        // sing-box takes the xray hop on a loopback socks inbound at port and sends everything to
        // the "proxy" outbound, resolving names with a local resolver. The outbounds must
        // therefore include one tagged "proxy", which every singBoxOutbounds branch provides.
        val sb = JSONObject()
            .put("log", JSONObject().put("level", "error"))
            .put("dns", JSONObject().put("servers",
                JSONArray().put(JSONObject().put("type", "local").put("tag", "local"))))
            .put("inbounds", JSONArray().put(
                JSONObject().put("type", "socks").put("tag", "hop-in")
                    .put("listen", "127.0.0.1").put("listen_port", port),
            ))
            .put("outbounds", outbounds)
            .put("route", JSONObject()
                .put("final", "proxy").put("default_domain_resolver", "local"))
        // The xray string is parsed again and the sing-box section added under
        // XrayCore.SINGBOX_KEY.
        return JSONObject(xray).put(XrayCore.SINGBOX_KEY, sb).toString()
    }

    // endregion

    /** Returns the bundle's direct-outbound tag, creating a freedom outbound
     *  with that tag if the bundle lacks it. */
    private fun ensureDirect(cfg: JSONObject): String {
        // A bundle without an outbounds array gets an empty one, so the direct outbound below
        // always has a place.
        val outs = cfg.optJSONArray("outbounds") ?: JSONArray().also { cfg.put("outbounds", it) }
        // The tag is added once, so calls from both applyExcludedRoutes and applySiteRules share
        // one freedom outbound.
        if ((0 until outs.length()).none {
                outs.optJSONObject(it)?.optString("tag") == PROVIDER_DIRECT_TAG
            }) {
            outs.put(
                JSONObject().put("protocol", "freedom").put("tag", PROVIDER_DIRECT_TAG)
                    .put("settings", JSONObject()),
            )
        }
        // Always returns the fixed tag, whether or not the outbound was just added.
        return PROVIDER_DIRECT_TAG
    }

    /** Adds the connectivity-probe outbound and puts its rules ahead of the config's own. */
    private fun applyConnectivityProbes(cfg: JSONObject) {
        // A bundle with no outbounds is left untouched, so probe rules never point at a lone probe
        // outbound.
        val outs = cfg.optJSONArray("outbounds") ?: return
        if (outs.length() == 0) return
        // The probe outbound is added only if no outbound already carries its tag.
        if ((0 until outs.length()).none {
                outs.optJSONObject(it)?.optString("tag") == ConnectivityProbes.OUTBOUND_TAG
            }) {
            outs.put(ConnectivityProbes.outbound())
        }
        val routing = cfg.optJSONObject("routing") ?: JSONObject().also { cfg.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        val out = JSONArray()
        // Probe rules go before every existing rule, so the bundle's own rules cannot capture
        // probe traffic.
        ConnectivityProbes.rules().forEach { out.put(it) }
        for (i in 0 until rules.length()) out.put(rules.get(i))
        routing.put("rules", out)
    }

    /**
     * Prepends a direct rule for the route exclusions, so the config's own
     * rules below cannot send them through the proxy.
     */
    private fun applyExcludedRoutes(cfg: JSONObject) {
        // Nothing is done when the exclusions resolve to an empty list after geo expansion.
        val ips = geo(o.excludedRoutes, GeoRules.Kind.IP).takeIf { it.isNotEmpty() } ?: return
        val outs = cfg.optJSONArray("outbounds")
        // A bundle without outbounds gets no exclusion rule and no direct outbound.
        if (outs == null || outs.length() <= 0) return
        val direct = ensureDirect(cfg)
        val routing = cfg.optJSONObject("routing") ?: JSONObject().also { cfg.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        // The exclusion rule is prepended, ahead of the bundle's rules and of the probe rules
        // added earlier.
        val out = JSONArray().put(
            JSONObject().put("type", "field").put("ip", JSONArray(ips))
                .put("outboundTag", direct),
        )
        for (i in 0 until rules.length()) out.put(rules.get(i))
        routing.put("rules", out)
    }

    /** The routing target that carries a provider bundle's traffic, or null if
     *  no proxy outbound exists. Defaults to the first proxy outbound; the last
     *  unconditional rule overrides it when it names a balancer or an outbound
     *  that is a proxy. */
    private fun providerProxyTarget(cfg: JSONObject): JSONObject? {
        // Null when the bundle has no outbounds array or no outbound of a proxy protocol.
        val outs = cfg.optJSONArray("outbounds") ?: return null
        val list = (0 until outs.length()).mapNotNull { outs.optJSONObject(it) }
        // Any protocol outside these four counts as a proxy, including socks or http outbounds.
        val notProxy = setOf("freedom", "blackhole", "dns", "loopback")
        val first = list.firstOrNull {
            it.optString("protocol").lowercase() !in notProxy
        } ?: return null
        // An untagged first proxy is tagged "proxy" in the bundle itself, so rules built from the
        // target can name it.
        if (first.optString("tag").isEmpty()) first.put("tag", "proxy")
        val firstTag = first.getString("tag")
        // Unknown tags and tags of non-proxy outbounds count as not carrying traffic.
        fun carriesTraffic(tag: String): Boolean =
            list.firstOrNull { it.optString("tag") == tag }?.optString("protocol")
                ?.let { it.lowercase() !in notProxy } ?: false
        var target: JSONObject = JSONObject().put("outboundTag", firstTag)
        // network is not counted as a condition, so a rule with only a network, as added to
        // condition-less rules above, counts as a catch-all.
        val conditions = ROUTING_CONDITION_KEYS - "network"
        // Scans from the last rule backward and looks only at the last catch-all rule.
        val rules = cfg.optJSONObject("routing")?.optJSONArray("rules") ?: JSONArray()
        (rules.length() - 1 downTo 0).mapNotNull { rules.optJSONObject(it) }
            .firstOrNull { r -> r.keys().asSequence().none { it in conditions } }
            ?.let { when {
                // A balancer in that rule always becomes the target, whatever the first proxy is.
                it.has("balancerTag") -> target = JSONObject().put("balancerTag", it.getString("balancerTag"))
                // Its outboundTag is used only if it names a proxy outbound. If the last catch-all
                // sends to a freedom "direct", the target stays the first proxy.
                carriesTraffic(it.optString("outboundTag")) ->
                    target = JSONObject().put("outboundTag", it.getString("outboundTag"))
            } }
        return target
    }

    /** Routes [inboundTag] to the config's proxy target. */
    private fun pinInboundToProxy(cfg: JSONObject, inboundTag: String) {
        // With no proxy target, the inbound is left to the bundle's rules.
        val target = providerProxyTarget(cfg) ?: return
        val routing = cfg.optJSONObject("routing") ?: JSONObject().also { cfg.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        // The pin goes first so it wins over the config's own rules.
        val rule = JSONObject().put("type", "field")
            .put("inboundTag", JSONArray(listOf(inboundTag)))
        // The rule copies either outboundTag or balancerTag, whichever the target holds.
        target.keys().forEach { rule.put(it, target.get(it)) }
        // The pin is prepended; the second call puts "app-in" ahead of "ping-in".
        val out = JSONArray().put(rule)
        for (i in 0 until rules.length()) out.put(rules.get(i))
        routing.put("rules", out)
    }

    /** Applies [SiteRules] to a bundle's routing rules, using its proxy target
     *  and a direct outbound. */
    private fun applySiteRules(cfg: JSONObject) {
        // Site rules need a target for the bundle's proxy traffic; without one the rules are left
        // as they are.
        val target = providerProxyTarget(cfg) ?: return
        // Bypassed sites go to the shared direct outbound, which is created here if missing.
        val directTag = ensureDirect(cfg)
        val routing = cfg.optJSONObject("routing") ?: JSONObject().also { cfg.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        routing.put(
            "rules",
            SiteRules.apply(
                rules, o.siteMode, o.siteDomains, o.siteIPs, target, directTag,
                !o.dnsFallback,
            ),
        )
    }

    /**
     * Rewrites geo entries in a bundle's routing rules, DNS block and anywhere else, dropping
     * rules and servers whose lists resolve to nothing.
     */
    private fun rewriteGeo(cfg: JSONObject, forPing: Boolean) {
        // Ping builds resolve without the geo files.
        fun expand(list: JSONArray, kind: GeoRules.Kind): JSONArray {
            val items = (0 until list.length()).map { list.optString(it) }
            // A null set of available geo files is passed for pings, so GeoRules resolves ping
            // builds without the files.
            val avail = if (forPing) null else if (kind == GeoRules.Kind.SITE) o.geoSites else o.geoIPs
            return JSONArray(GeoRules.resolve(items, kind, avail))
        }

        // Expands geo lists anywhere in [v]. Returns false when an array
        // element became unusable and must be dropped by its parent.
        fun scrub(v: Any, inArray: Boolean): Boolean {
            if (v is JSONObject) {
                for (k in v.keys().asSequence().toList()) {
                    // Only known list keys are checked, and each picks the IP or site geo file.
                    val kind = GEO_LIST_KEYS[k]
                    val child = v.opt(k)
                    // Lists are rewritten only when they hold at least one geo entry; plain lists
                    // stay as they are.
                    if (kind != null && child is JSONArray &&
                        (0 until child.length()).any { GeoRules.isGeo(child.optString(it)) }
                    ) {
                        val e = expand(child, kind)
                        if (e.length() == 0) {
                            // An array element whose non-filter list becomes empty is dropped from
                            // its array. A filter key such as expectIPs is only removed, and its
                            // object kept.
                            if (inArray && k !in GEO_FILTER_KEYS) return false
                            v.remove(k)
                            continue
                        }
                        v.put(k, e)
                        continue
                    }
                    if ((child is JSONObject || child is JSONArray) && !scrub(child, false)) {
                        v.remove(k)
                    }
                }
            } else if (v is JSONArray) {
                // Scalars are always kept, while objects are kept only if scrubbing them did not
                // ask for removal.
                val keep = (0 until v.length()).filter { i ->
                    val c = v.opt(i)
                    (c !is JSONObject && c !is JSONArray) || scrub(c, true)
                }
                // When elements were dropped, the array is emptied from the end and refilled with
                // the kept items, so the same array object stays in its parent.
                if (keep.size != v.length()) {
                    val copy = keep.map { v.opt(it) }
                    while (v.length() > 0) v.remove(v.length() - 1)
                    copy.forEach { v.put(it) }
                }
            }
            return true
        }

        cfg.optJSONObject("routing")?.optJSONArray("rules")?.let { rules ->
            val kept = JSONArray()
            for (i in 0 until rules.length()) {
                val r = rules.optJSONObject(i) ?: continue
                var dead = false
                // Routing lists are expanded whether or not they contain geo entries; the key
                // decides the kind, so domain and domains use site files.
                for (key in listOf("ip", "domain", "domains", "source", "sourceIP")) {
                    val list = r.optJSONArray(key) ?: continue
                    val e = expand(list, if (key.startsWith("domain")) GeoRules.Kind.SITE else GeoRules.Kind.IP)
                    // A rule whose list resolves to nothing is dropped.
                    if (e.length() == 0) {
                        // One empty list marks the rule dead, but later keys are still expanded; a
                        // rule with a valid domain list but an empty ip list is still dropped.
                        dead = true
                        continue
                    }
                    r.put(key, e)
                }
                // Rules with no geo keys at all pass through unchanged.
                if (!dead) kept.put(r)
            }
            cfg.getJSONObject("routing").put("rules", kept)
        }
        cfg.optJSONObject("dns")?.let { dns ->
            // geo entries are not valid hosts keys
            dns.optJSONObject("hosts")?.let { hosts ->
                hosts.keys().asSequence().toList().filter { GeoRules.isGeo(it) }
                    .forEach { hosts.remove(it) }
            }
            dns.optJSONArray("servers")?.let { servers ->
                val kept = JSONArray()
                for (i in 0 until servers.length()) {
                    val sv = servers.opt(i)
                    if (sv is JSONObject) {
                        // a server whose domains resolve to nothing is dropped
                        val d = sv.optJSONArray("domains")?.let { expand(it, GeoRules.Kind.SITE) }
                        // A server whose domains list resolves to nothing is dropped, since it
                        // would no longer limit itself to any names.
                        if (d != null && d.length() == 0) continue
                        if (d != null) sv.put("domains", d)
                        // Expected-IP filters only narrow answers, so an empty result removes the
                        // key and keeps the server.
                        for (k in listOf("expectIPs", "expectedIPs")) {
                            val ips = sv.optJSONArray(k) ?: continue
                            val e = expand(ips, GeoRules.Kind.IP)
                            if (e.length() == 0) {
                                sv.remove(k)
                            } else {
                                sv.put(k, e)
                            }
                        }
                    }
                    // Plain string servers and servers without geo lists are kept as they are.
                    kept.put(sv)
                }
                dns.put("servers", kept)
            }
        }
        // Expand geo lists left anywhere else in the config.
        scrub(cfg, false)
    }

    /** Removes tlsSettings.allowInsecure from outbounds that enable it. */
    private fun scrubRemovedOptions(cfg: JSONObject) {
        // Only each outbound's streamSettings.tlsSettings is checked; a bundle without outbounds
        // is left alone.
        val outbounds = cfg.optJSONArray("outbounds") ?: return
        for (i in 0 until outbounds.length()) {
            val tls = outbounds.optJSONObject(i)
                ?.optJSONObject("streamSettings")?.optJSONObject("tlsSettings") ?: continue
            // allowInsecure is removed only when true; an explicit false is left in place.
            if (tls.optBoolean("allowInsecure")) tls.remove("allowInsecure")
        }
    }

    companion object {
        /**
         * The tag is shared: fragmentSockopt names it as dialerProxy, and fragmentOutbound creates
         * the outbound that carries it.
         */
        const val FRAGMENT_TAG = "fragment"
        /**
         * Tag of the freedom outbound ensureDirect adds to provider bundles for site bypass and
         * route exclusions.
         */
        const val PROVIDER_DIRECT_TAG = "hammer-direct"
        /**
         * Tag of the dns outbound in assemble and the target of the TUN port-53 intercept rule.
         */
        const val DNS_OUTBOUND_TAG = "dns-out"

        /** Keys that make a routing rule conditional. */
        private val ROUTING_CONDITION_KEYS = listOf(
            "domain", "domains", "ip", "port", "sourcePort", "localPort", "localIP",
            "network", "source", "sourceIP", "user", "protocol", "attrs", "vlessRoute",
            "process", "inboundTag",
        )

        /** Builds one fragment noise entry, or null when the packet or range is invalid.
         *  "array" (or an empty type) takes decimal bytes and emits them as hex. */
        fun noiseItem(type: String, packet: String, rand: String, delay: String): JSONObject? {
            // Returns null for an unknown type or an invalid packet. The delay alone never makes
            // the item invalid.
            val item = JSONObject()
            // The type is trimmed and lowercased, so " HEX " is handled as "hex".
            when (type.trim().lowercase()) {
                "base64" -> {
                    // The base64 text is kept as written, but it must be non-empty and decode
                    // under Codec's loose decoder.
                    if (packet.isEmpty() || Codec.decodeBase64Loose(packet) == null) return null
                    item.put("type", "base64").put("packet", packet)
                }
                "hex" -> {
                    // Spaces are removed, and the rest needs an even number of hex digits: "de ad"
                    // becomes "dead", while "abc" returns null.
                    val h = packet.replace(" ", "")
                    if (h.isEmpty() || h.length % 2 != 0) return null
                    if (h.any { Character.digit(it, 16) < 0 }) return null
                    item.put("type", "hex").put("packet", h)
                }
                "str" -> {
                    if (packet.isEmpty()) return null
                    item.put("type", "str").put("packet", packet)
                }
                "rand" -> {
                    // Either a range accepted by Settings.isValidRange or a positive integer
                    // passes; the plain integer "0" alone does not.
                    if (!Settings.isValidRange(rand) && rand.toIntOrNull()?.let { it > 0 } != true) return null
                    item.put("type", "rand").put("packet", rand)
                }
                "", "array" -> {
                    // Commas and spaces both separate bytes. "1, 2 255" becomes "0102ff". Any
                    // value outside 0..255, or not a number, returns null from noiseItem itself.
                    val bytes = packet.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
                        .map { it.toIntOrNull()?.takeIf { b -> b in 0..255 } ?: return null }
                    if (bytes.isEmpty()) return null
                    // Array input is always emitted as type "hex".
                    item.put("type", "hex").put("packet", bytes.joinToString("") { "%02x".format(it) })
                }
                else -> return null
            }
            val d = delay.trim()
            // The delay is written when it is a valid range or a non-negative integer; otherwise
            // it is left out and the item is still returned.
            if (Settings.isValidRange(d) || d.toIntOrNull()?.let { it >= 0 } == true) {
                item.put("delay", d)
            }
            return item
        }

        /** The first DNS server of a provider's xray JSON config as an IP,
         *  resolved through its hosts table if needed; 1.1.1.1 otherwise. */
        fun jsonTunnelDns(raw: String): String {
            // Accepts a bare IP only; SiteRules.isIpOrCidr also allows CIDR, so a value with a '/'
            // is rejected here.
            fun ip(s: String): String? = s.takeIf { SiteRules.isIpOrCidr(it) && !it.contains('/') }

            val fallback = "1.1.1.1"
            val cfg = ConfigParser.parseXrayJsonConfigs(raw).firstOrNull() ?: return fallback
            val dns = cfg.optJSONObject("dns") ?: return fallback
            // The first server may be an object with an address or a plain string; any missing
            // step returns the fallback.
            val first = dns.optJSONArray("servers")?.opt(0) ?: return fallback
            val address = (if (first is JSONObject) first.optString("address") else first.toString()).trim()
            ip(address)?.let { return it }
            val h = address.substringAfter("://").substringBefore('/')
            // Bracketed IPv6 such as "[2001:db8::1]:53" yields the address inside the brackets;
            // unbracketed IPv6 with several colons is kept whole.
            val host = if (h.startsWith("[")) {
                h.substringAfter('[').substringBefore(']')
            } else if (h.count { it == ':' } == 1) {
                h.substringBefore(':')
            } else {
                h
            }
            ip(host)?.let { return it }
            // The hosts entry for the name may be a string or an array, and then its first element
            // is used; it must still be a bare IP to count.
            val mapped = dns.optJSONObject("hosts")?.opt(host)?.let { v ->
                (if (v is JSONArray) v.optString(0) else v.toString()).trim()
            }
            mapped?.let { ip(it) }?.let { return it }
            return fallback
        }
    }
}
