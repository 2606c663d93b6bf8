package com.velnovel.app.core.sub

import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.parse.Codec
import org.json.JSONArray
import org.json.JSONObject

/**
 * A provider's routing profile: which sites and IPs go direct, through the proxy or nowhere, and
 * what is left over ([globalProxy]: the proxy, else direct). It arrives as a `happ://routing/...`
 * line (body or `routing` header) carrying base64 JSON, is stored raw on the subscription and read
 * back by [fromJson]. Keys are matched without regard to case.
 */
class RoutingProfile private constructor(
    val globalProxy: Boolean,
    val directSites: List<String>,
    val proxySites: List<String>,
    val blockSites: List<String>,
    val directIps: List<String>,
    val proxyIps: List<String>,
    val blockIps: List<String>,
    /** Xray's routing domainStrategy, or null when the profile names none it knows. */
    val xrayDomainStrategy: String?,
    /** The profile's own geo file sources; [com.velnovel.app.core.geo.GeoAssets] checks them. */
    val geositeUrl: String?,
    val geoipUrl: String?,
) {
    /** What the routing link asks for: a new profile (its JSON text) or none. */
    sealed class Link {
        data class Add(val json: String) : Link()
        data object Off : Link()
    }

    /** Geo codes the rules below need from the .dat files of [kind]. */
    fun geoCodes(kind: GeoRules.Kind): Set<String> = GeoRules.wanted(
        if (kind == GeoRules.Kind.SITE) directSites + proxySites + blockSites else directIps + proxyIps + blockIps,
        kind,
    )

    /**
     * Xray routing rules: first the app's own inbound to [defaultTag] (as on the mode-based path),
     * then block, direct and proxy lists resolved against the geo files, and a last rule for all
     * other traffic. Never empty.
     */
    fun rules(defaultTag: String, geoSites: GeoRules.File?, geoIPs: GeoRules.File?): List<JSONObject> {
        val out = arrayListOf(
            JSONObject().put("type", "field")
                .put("inboundTag", JSONArray(listOf("app-in"))).put("outboundTag", defaultTag),
        )
        fun rule(tag: String, sites: List<String>, ips: List<String>) {
            GeoRules.resolve(sites, GeoRules.Kind.SITE, geoSites).takeIf { it.isNotEmpty() }?.let {
                out += JSONObject().put("type", "field").put("outboundTag", tag).put("domain", JSONArray(it))
            }
            GeoRules.resolve(ips, GeoRules.Kind.IP, geoIPs).takeIf { it.isNotEmpty() }?.let {
                out += JSONObject().put("type", "field").put("outboundTag", tag).put("ip", JSONArray(it))
            }
        }
        rule("block", blockSites, blockIps)
        rule("direct", directSites, directIps)
        rule(defaultTag, proxySites, proxyIps)
        out += JSONObject().put("type", "field")
            .put("outboundTag", if (globalProxy) defaultTag else "direct").put("network", "tcp,udp")
        return out
    }

    companion object {
        private const val PREFIX = "happ://routing/"
        private val STRATEGIES = listOf("AsIs", "IPIfNonMatch", "IPOnDemand")

        /** The stored profile JSON, or null when there is none or it is not a JSON object. */
        fun fromJson(json: String?): RoutingProfile? {
            val o = runCatching { JSONObject(json ?: return null) }.getOrNull() ?: return null
            val keys = o.keys().asSequence().associateBy { it.lowercase() }
            fun raw(k: String): Any? = keys[k.lowercase()]?.let { o.opt(it) }
            fun text(k: String) = raw(k)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            fun list(k: String): List<String> = (raw(k) as? JSONArray)
                ?.let { a -> (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() } }
                ?: Directives.list(text(k))
            return RoutingProfile(
                globalProxy = Directives.bool(text("GlobalProxy")) ?: true,
                directSites = list("DirectSites"), proxySites = list("ProxySites"), blockSites = list("BlockSites"),
                directIps = list("DirectIp"), proxyIps = list("ProxyIp"), blockIps = list("BlockIp"),
                xrayDomainStrategy = text("DomainStrategy")?.let { s -> STRATEGIES.firstOrNull { it.equals(s, true) } },
                geositeUrl = text("Geositeurl"),
                geoipUrl = text("Geoipurl"),
            )
        }

        /**
         * The stored `happ://routing/...` line: `add/<base64 JSON>` (or `onadd/`) gives [Link.Add],
         * `off` gives [Link.Off]; anything else, absent or undecodable gives null.
         */
        fun parseLink(line: String?): Link? {
            val t = line?.trim()?.takeIf { it.startsWith(PREFIX, true) } ?: return null
            val rest = t.substring(PREFIX.length)
            return when (rest.substringBefore('/').lowercase()) {
                "off" -> Link.Off
                "add", "onadd" -> Codec.decodeBase64LooseString(rest.substringAfter('/', ""))?.trim()
                    ?.takeIf { fromJson(it) != null }?.let { Link.Add(it) }
                else -> null
            }
        }

        /** Site entries usable as DNS names: geo selectors and blanks dropped, duplicates removed. */
        fun sites(list: List<String>): List<String> = list.filter { it.isNotBlank() && !GeoRules.isGeo(it) }.distinct()
    }
}
