/*
 * Models one proxy server entry: share links become Servers through fromLink, raw Xray JSON
 * configs through fromXrayJson, and saved entries go through toJson and fromJson. fromLink picks
 * the protocol, takes the endpoint from that protocol's parser, then reads the name, country,
 * description, group and role from the link's fragment and query. The derived properties re-read
 * the stored link on every access, and some re-run a parser, so results are not cached. groupCode
 * and roleCode clean the group and role codes both on import and on load.
 */
package com.velnovel.app.core.model

import com.velnovel.app.core.parse.AmneziaWgConfig
import com.velnovel.app.core.parse.AnyTlsConfig
import com.velnovel.app.core.parse.Codec
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.parse.HysteriaConfig
import com.velnovel.app.core.parse.NaiveConfig
import com.velnovel.app.core.parse.ShadowsocksConfig
import com.velnovel.app.core.parse.TrojanConfig
import com.velnovel.app.core.parse.TuicConfig
import com.velnovel.app.core.parse.VlessConfig
import com.velnovel.app.core.parse.VmessConfig
import org.json.JSONObject
import java.util.UUID

/**
 * id defaults to a fresh random UUID, so two Servers built from the same link differ by id and
 * compare unequal; copy keeps the id.
 */
data class Server(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val country: String,
    val countryFlag: String,
    val link: String,
    val address: String,
    val port: Int,
    /// "VLESS" / "Trojan" / "VMess" / "Shadowsocks" / "AmneziaWG" / "Hysteria2" / "TUIC" / "Naive" /
    /// "AnyTLS" / "XrayJSON".
    val protocolType: String,
    val subscriptionId: String? = null,
    val serverDescription: String? = null,
    /// Two-letter group code from the share link's fragment `serverGroup` param.
    val serverGroup: String? = null,
    /// Only "reserve" is kept; any other role is dropped.
    val serverRole: String? = null,
    val isFavorite: Boolean = false,
    val isOutline: Boolean = false,
    val outlinePrefix: String? = null,
    val ssconfSource: String? = null,
) {
    /// Short label used by the two-row (logo/badge) list layout.
    val protocolBadge: String get() = when {
        // isOutline is checked first, so an Outline entry shows "OUT" whatever its protocolType;
        // an unlisted protocolType shows "??".
        isOutline -> "OUT"
        protocolType == "XrayJSON" -> "JSON"
        protocolType == "Hysteria2" -> "HY2"
        protocolType == "Trojan" -> "TR"
        protocolType == "VLESS" -> "VL"
        protocolType == "VMess" -> "VM"
        protocolType == "Shadowsocks" -> "SS"
        protocolType == "AmneziaWG" -> "AWG"
        protocolType == "TUIC" -> "TUIC"
        protocolType == "Naive" -> "NV"
        protocolType == "AnyTLS" -> "ATLS"
        else -> "??"
    }

    /// Whether this server runs on the sing-box engine: TUIC, Naive, AnyTLS and
    /// Shadowsocks+ShadowTLS.
    val runsOnSingBox: Boolean get() = when (protocolType) {
        "TUIC", "Naive", "AnyTLS" -> true
        "Shadowsocks" ->
            link.contains("shadow", ignoreCase = true) &&
                ConfigParser.parseShadowsocks(link)?.shadowTls != null
        else -> false
    }

    /// True when the server's role is "reserve".
    val isReserve: Boolean get() = serverRole == "reserve"

    /// Hysteria2 and AmneziaWG carry their traffic over UDP.
    val usesUdpTransport: Boolean
        get() = protocolType == "Hysteria2" || protocolType == "AmneziaWG"

    /// Everything except AmneziaWG runs on the Xray core.
    val runsOnXray: Boolean
        get() = protocolType != "AmneziaWG"

    /// Upper-case transport label for the NetBadge on the server list.
    val networkType: String
        get() = when {
            // Every access re-parses the link. For protocols not listed here, the label is the
            // `type` query parameter read between '?' and '#', so `...?type=ws#Name` gives "WS",
            // and a link without that parameter gives "TCP".
            protocolType == "TUIC" -> "QUIC"
            protocolType == "AnyTLS" -> "TLS"
            protocolType == "Naive" ->
                if (link.startsWith("naive+quic://")) "QUIC" else "HTTPS"
            // Reached only for Shadowsocks links whose parsed config has ShadowTLS; plain
            // Shadowsocks falls through to the query-parameter branch.
            protocolType == "Shadowsocks" && runsOnSingBox -> "SHADOWTLS"
            // VMess keeps its transport inside the encoded payload, not in a query string, so the
            // parsed stream network is used instead.
            protocolType == "VMess" ->
                ConfigParser.parseVmess(link)?.stream?.network?.uppercase() ?: "TCP"
            else -> Codec.parseQuery(link.substringBefore('#').substringAfter('?', ""))["type"]
                ?.uppercase() ?: "TCP"
        }

    /**
     * Null optional fields are left out rather than written as null; fromJson reads a missing key
     * as an empty string and maps it back to null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("country", country)
        put("countryFlag", countryFlag)
        put("link", link)
        put("address", address)
        put("port", port)
        put("protocolType", protocolType)
        subscriptionId?.let { put("subscriptionId", it) }
        serverDescription?.let { put("serverDescription", it) }
        serverGroup?.let { put("serverGroup", it) }
        serverRole?.let { put("serverRole", it) }
        put("isFavorite", isFavorite)
        put("isOutline", isOutline)
        outlinePrefix?.let { put("outlinePrefix", it) }
        ssconfSource?.let { put("ssconfSource", it) }
    }

    companion object {
        /**
         * A missing id gets a new UUID, a missing port reads as 0, and missing country or flag
         * fall back to "Unknown" and the globe emoji.
         */
        fun fromJson(o: JSONObject): Server = Server(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            name = o.optString("name"),
            country = o.optString("country", "Unknown"),
            countryFlag = o.optString("countryFlag", "🌐"),
            link = o.optString("link"),
            address = o.optString("address"),
            port = o.optInt("port"),
            protocolType = o.optString("protocolType"),
            subscriptionId = o.optString("subscriptionId").ifEmpty { null },
            serverDescription = o.optString("serverDescription").ifEmpty { null },
            // Group and role codes are sanitized again on load.
            serverGroup = groupCode(o.optString("serverGroup")),
            serverRole = roleCode(o.optString("serverRole")),
            isFavorite = o.optBoolean("isFavorite"),
            isOutline = o.optBoolean("isOutline"),
            outlinePrefix = o.optString("outlinePrefix").ifEmpty { null },
            ssconfSource = o.optString("ssconfSource").ifEmpty { null },
        )

        /// Build a server from a config link (QR / paste / manual), for any supported protocol.
        /// Returns null when the link isn't parseable. `name` overrides the parsed name.
        fun fromLink(link: String, name: String? = null, subscriptionId: String? = null): Server? {
            // The trimmed, normalized text is what is stored as `link`, so later property reads
            // parse this form.
            val trimmed = ConfigParser.normalizeScheme(link.trim())
            // A bare AmneziaWG .conf text has no scheme: fall back to it when detection fails.
            val proto = ConfigParser.detectProtocol(trimmed)
                ?: if (ConfigParser.isAmneziaWgConfig(trimmed)) "AmneziaWG" else return null
            // Any parser failure, or a failed isValid check for TUIC, Naive or AnyTLS, makes the
            // whole import return null. Hysteria2 takes its basePort as the port.
            val endpoint: Pair<String, Int> = when (proto) {
                "VLESS" ->
                    ConfigParser.parseVless(trimmed)?.let { it.address to it.port }
                "Trojan" ->
                    ConfigParser.parseTrojan(trimmed)?.let { it.address to it.port }
                "TUIC" ->
                    ConfigParser.parseTuic(trimmed)?.takeIf { it.isValid() }
                        ?.let { it.address to it.port }
                "Naive" ->
                    ConfigParser.parseNaive(trimmed)?.takeIf { it.isValid() }
                        ?.let { it.address to it.port }
                "VMess" ->
                    ConfigParser.parseVmess(trimmed)?.let { it.address to it.port }
                "Shadowsocks" ->
                    ConfigParser.parseShadowsocks(trimmed)?.let { it.address to it.port }
                "AmneziaWG" ->
                    ConfigParser.parseAmneziaWgAny(trimmed)?.let { it.endpointHost to it.endpointPort }
                "Hysteria2" ->
                    ConfigParser.parseHysteria2(trimmed)?.let { it.host to it.basePort }
                "AnyTLS" ->
                    ConfigParser.parseAnyTls(trimmed)?.takeIf { it.isValid() }
                        ?.let { it.address to it.port }
                else -> null
            } ?: return null
            // VMess is parsed a second time because its remark and description live in the
            // payload, not in a URL fragment.
            val vmess = if (proto == "VMess") ConfigParser.parseVmess(trimmed) else null
            val vmessRemark = vmess?.remark
            // Bare AmneziaWG config text without "://" gets an empty fragment, so a '#' inside
            // that text is never read as a name.
            val fragRaw = if (proto == "AmneziaWG" && !trimmed.contains("://"))
                "" else Codec.percentDecode(trimmed.substringAfter('#', ""))
            // Extended fragments carry `?key=value` params that must not leak into the visible
            // name/description.
            val (fragStr, fragDesc) = splitFragmentDescription(fragRaw)
            // Codes that fail sanitizing become null rather than being kept raw.
            val fragGroup = fragmentParam(fragRaw, "serverGroup")?.let { groupCode(it) }
            val fragRole = fragmentParam(fragRaw, "serverRole")?.let { roleCode(it) }
            // Name precedence is the explicit name, then the VMess remark, then the fragment text
            // before any `?params`.
            val info = CountryInfo.extract(name ?: vmessRemark ?: fragStr)
            // Query parameters come from the part between '?' and '#'; they supply a last-resort
            // serverDescription.
            val params = Codec.parseQuery(trimmed.substringBefore('#').substringAfter('?', ""))
            // Falls back to address:port when no name is available.
            val finalName = (name ?: vmessRemark ?: info.name).ifEmpty { "${endpoint.first}:${endpoint.second}" }
            // Description precedence is fragment, then VMess description, then query; the chosen
            // value is trimmed and cut to 30 characters.
            return Server(
                name = finalName,
                country = info.country, countryFlag = info.flag,
                link = trimmed,
                address = endpoint.first, port = endpoint.second,
                protocolType = proto,
                subscriptionId = subscriptionId,
                serverDescription = (fragDesc ?: vmess?.description
                    ?: params["serverDescription"])?.let { caption(it) },
                serverGroup = fragGroup,
                serverRole = fragRole
            )
        }

        /**
         * Stored lower-case; keys are lower-cased before the lookup, so matching ignores case.
         */
        private val FRAGMENT_KEYS = setOf("serverdescription", "servergroup", "serverrole")

        /**
         * Example: " de " becomes "DE"; "deu" and "D1" give null because only exactly two letters
         * A–Z pass.
         */
        fun groupCode(v: String?): String? {
            val code = v?.trim()?.uppercase() ?: return null
            return code.takeIf { it.length == 2 && it.all { ch -> ch in 'A'..'Z' } }
        }

        /**
         * Case-insensitive: "Reserve" becomes "reserve", and any other value gives null.
         */
        fun roleCode(v: String?): String? {
            val r = v?.trim()?.lowercase() ?: return null
            return r.takeIf { it == "reserve" }
        }

        /**
         * Returns the first key equal to `key` ignoring case, or null when the fragment has no
         * '?'.
         */
        private fun fragmentParam(fragment: String, key: String): String? {
            val q = fragment.indexOf('?'); if (q < 0) return null
            return Codec.parseQuery(fragment.substring(q + 1)).entries
                .firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
        }

        /**
         * Blank input gives null; otherwise at most the first 30 characters after trimming.
         */
        private fun caption(s: String): String? = s.trim().take(30).ifEmpty { null }

        /**
         * Splits a fragment such as "Berlin?serverGroup=DE" into the visible name "Berlin" and an
         * optional description.
         */
        fun splitFragmentDescription(fragment: String): Pair<String, String?> {
            val q = fragment.indexOf('?'); if (q < 0) return fragment to null
            val params = Codec.parseQuery(fragment.substring(q + 1))
            // With no recognised key the '?' counts as part of the name, so "Why?x=1" stays whole.
            if (params.keys.none { it.lowercase() in FRAGMENT_KEYS }) return fragment to null
            // Recognised keys without serverDescription still strip the params from the name but
            // give no description.
            val desc = params.entries.firstOrNull { it.key.equals("serverDescription", ignoreCase = true) }?.value
                ?: return fragment.substring(0, q) to null
            // A base64-encoded description is decoded when the result is readable text;
            // otherwise the raw value is kept.
            val decoded = Codec.decodeBase64LooseString(desc)?.takeIf { s ->
                s.isNotBlank() && s.none { it.isISOControl() || it == '\uFFFD' }
            } ?: desc
            // The decoded value is used only when it is non-blank and holds no control or
            // replacement characters.
            return fragment.substring(0, q) to decoded
        }

        /// Build the synthetic server for a raw Xray JSON config.
        fun fromXrayJson(cfg: JSONObject, subscriptionId: String?): Server {
            // Country and flag come from the remarks text, and an empty remark gives the name
            // "Auto".
            val remark = cfg.optString("remarks").trim()
            // Without an endpoint the address becomes "auto" and the port 0; the full JSON text is
            // stored as `link`.
            val endpoint = ConfigParser.firstEndpoint(cfg)
            val info = CountryInfo.extract(remark)
            val finalName = remark.ifEmpty { "Auto" }
            // Description comes only from meta.serverDescription and is trimmed and cut to 30
            // characters like link descriptions.
            val desc = cfg.optJSONObject("meta")?.optString("serverDescription")?.let { caption(it) }
            return Server(
                name = finalName,
                country = info.country, countryFlag = info.flag,
                link = cfg.toString(),
                address = endpoint?.first ?: "auto", port = endpoint?.second ?: 0,
                protocolType = "XrayJSON",
                subscriptionId = subscriptionId,
                serverDescription = desc,
            )
        }
    }
}
