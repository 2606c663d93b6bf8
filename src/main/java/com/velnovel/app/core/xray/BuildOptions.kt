/*
 * Gathers every value the Xray JSON builder reads into one immutable data class. `from()` fills it
 * from Settings, and `forConnection()` then uses `copy()` to add a subscription's provider domains
 * and routing profile. The derived properties are recomputed on every read. `sitesActive` and
 * `onlyListedActive` gate the site-rule logic, and `degradedDns` decides which domains resolve
 * directly and which go through the tunnel for the fallback connection. `resolvedFingerprint`
 * picks a random browser for "random", so two reads can return different values.
 */
package com.velnovel.app.core.xray

import com.velnovel.app.core.Constants
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.SiteRules
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.WarpMode
import com.velnovel.app.core.sub.RoutingProfile

/**
 * All the knobs the Xray JSON builder needs.
 */
data class BuildOptions(
    val enableIPv6: Boolean = false,
    val mtu: Int = Constants.Network.MTU_DEFAULT,
    val dns: List<String> = Constants.Network.DNS_SERVERS,
    val customDNS: String = "",
    val routingMode: RoutingMode = RoutingMode.BYPASS_LAN,
    val directDomains: List<String> = emptyList(),
    val blockDomains: List<String> = emptyList(),
    val directIPs: List<String> = emptyList(),
    val blockIPs: List<String> = emptyList(),
    val mux: Boolean = false,
    val muxConcurrency: Int = 8,
    /** Concurrency for UDP/XUDP mux streams (separate from TCP [muxConcurrency]). */
    val muxXudpConcurrency: Int = 8,
    /** Xray mux.xudpProxyUDP443: allow/reject/skip. */
    val muxXudpProxyUDP443: String = "allow",
    val fragment: Boolean = false,
    val fragmentPackets: String = "tlshello",
    /** Noise item JSON; null when noises are disabled. */
    val noise: String? = null,
    val fragmentLength: String = "100-200",
    val fragmentInterval: String = "10-20",
    val fragmentMaxSplit: String = "",
    /** Global finalmask JSON object; null unless the obfuscation JSON is an object. */
    val globalFinalmask: String? = null,
    val fingerprint: String = "chrome",
    val sniffing: Boolean = true,
    val sniffingRouteOnly: Boolean = false,
    val logLevel: String = "warning",
    val accessLogPath: String? = null,
    val warpMode: WarpMode = WarpMode.OFF,
    val warp: WarpAccount? = null,
    /** Routing directives a subscription provider shipped. */
    val providerDirectDomains: List<String> = emptyList(),
    val providerBlockDomains: List<String> = emptyList(),
    /** Site rule mode and its active domain/IP lists. */
    val siteMode: SiteRuleMode = SiteRuleMode.ALL,
    val siteDomains: List<String> = emptyList(),
    val siteIPs: List<String> = emptyList(),
    /** Provider-supplied destination IPs/CIDRs kept outside the tunnel. */
    val excludedRoutes: List<String> = emptyList(),
    /** Per-subscription routing profile; null = mode-based routing. */
    val routingProfile: RoutingProfile? = null,
    /** Resolved geosite/geoip data files. */
    val geoSites: GeoRules.File? = null,
    val geoIPs: GeoRules.File? = null,
    val directConnectivityChecks: Boolean = true,
    val dnsFallback: Boolean = false
) {
    /** True when site rules apply to the listed sites only. */
    val onlyListedActive: Boolean
        get() = sitesActive && siteMode == SiteRuleMode.ONLY_LISTED

    /** DNS layout for the degraded (fallback) connection; null when nothing resolves
     *  directly and the default is not direct. */
    val degradedDns: DegradedDns?
        get() = when {
            // In ONLY_LISTED mode nothing is forced direct, and the listed site domains, minus geo
            // entries, are tunneled. The positional arguments follow the else branch's order:
            // direct list, tunneled list, other-leg flag.
            onlyListedActive -> DegradedDns(
                emptyList(),
                withoutGeoEntries(siteDomains),
                true
            )
            else -> {
                val profile = routingProfile
                // A linked set keeps insertion order and drops repeats across sources, so a domain
                // given both by the provider and in custom direct domains appears once.
                val direct = linkedSetOf<String>()
                if (directConnectivityChecks) {
                    // The full: prefix makes Xray match each probe host exactly rather than also
                    // its subdomains.
                    direct += ConnectivityProbes.DIRECT_HOSTS.map { "full:$it" }
                }
                direct += withoutGeoEntries(providerDirectDomains)
                var tunneled = emptyList<String>()
                var otherLeg = false
                // A routing profile takes precedence, so custom direct domains from CUSTOM mode
                // are ignored whenever a profile is present.
                if (profile != null) {
                    direct += RoutingProfile.sites(profile.directSites)
                    // A profile that is not a global proxy has a second leg, whose proxy sites are
                    // resolved through the tunnel.
                    otherLeg = !profile.globalProxy
                    if (otherLeg) tunneled = RoutingProfile.sites(profile.proxySites)
                } else if (routingMode == RoutingMode.CUSTOM) {
                    direct += withoutGeoEntries(directDomains)
                }
                // In EXCEPT_LISTED mode the listed sites bypass the tunnel, so they also resolve
                // directly.
                if (sitesActive && siteMode == SiteRuleMode.EXCEPT_LISTED) {
                    direct += withoutGeoEntries(siteDomains)
                }
                // This is null only with no direct domains and no second leg. For example, probes
                // off, no provider, custom or site domains, and no profile gives null.
                if (direct.isEmpty() && !otherLeg) null
                else DegradedDns(direct.toList(), tunneled, otherLeg)
            }
        }

    // Builds the full `degradedDns` layout on each read just to test it for null.
    val needsDnsFallback: Boolean get() = degradedDns != null

    // ALL mode, or both site lists empty, turns site rules off entirely.
    val sitesActive: Boolean
        get() = siteMode != SiteRuleMode.ALL && (siteDomains.isNotEmpty() || siteIPs.isNotEmpty())

    /** Fingerprint with "random", "auto" and empty resolved to a concrete value. */
    val resolvedFingerprint: String
        get() = when (fingerprint) {
            "random" ->
                listOf("chrome", "firefox", "safari", "edge").random()
            "" -> "chrome"
            "auto" -> "chrome"
            else -> fingerprint
        }

    // Drops empty entries and geosite:, geoip:, ext: and ext-ip: references, checked
    // case-insensitively, and keeps the original casing of the rest. For example, ["GeoSite:cn",
    // "a.com", "a.com", ""] becomes ["a.com"], because `distinct` keeps the first occurrence.
    private fun withoutGeoEntries(values: List<String>): List<String> =
        values
            .filter {
                val value = it.lowercase()
                it.isNotEmpty() &&
                    !value.startsWith("geosite:") && !value.startsWith("geoip:") &&
                    !value.startsWith("ext:") && !value.startsWith("ext-ip:")
            }
            .distinct()

    companion object {
        /** Options for a connection to (server, sub), including the subscription's routing directives. */
        fun forConnection(
            s: Settings, server: Server, sub: Subscription?, accessLogPath: String?
        ): BuildOptions {
            // The settings-derived base is built first, and only the subscription-specific fields
            // are overridden on it.
            val base = from(s, accessLogPath = accessLogPath)
            return base.copy(
                providerDirectDomains = sub?.routingDirectDomains ?: emptyList(),
                providerBlockDomains = sub?.routingBlockDomains ?: emptyList(),
                // XrayJSON servers don't carry the subscription's routing profile.
                routingProfile = if (server.protocolType == "XrayJSON")
                    null else sub?.activeRoutingProfile
            )
        }

        fun from(s: Settings, accessLogPath: String?): BuildOptions {
            // `activeLists` returns a pair of the active site domains and site IPs.
            val (sDomains, sIPs) = SiteRules.activeLists(s)
            return BuildOptions(
                enableIPv6 = s.enableIPv6,
                mtu = s.mtu,
                dns = s.preferredDNS,
                customDNS = s.customDNSAddress,
                routingMode = s.routingMode,
                directDomains = s.customDirectDomains,
                blockDomains = s.customBlockDomains,
                directIPs = s.customDirectIPs,
                blockIPs = s.customBlockIPs,
                mux = s.effectiveEnableMux,
                muxConcurrency = s.muxConcurrency,
                muxXudpConcurrency = s.muxXudpConcurrency,
                muxXudpProxyUDP443 = s.muxXudpProxyUDP443,
                fragment = s.effectiveEnableFragment,
                fragmentPackets = s.fragmentPackets,
                noise = if (s.noisesEnabled) {
                    // The noise item is stored as its JSON text, and it stays null when
                    // `noiseItem` returns null.
                    XrayConfigBuilder.noiseItem(
                        s.noisesType,
                        s.noisesPacket,
                        s.noisesRand,
                        s.noisesDelay
                    )?.toString()
                } else null,
                fragmentLength = s.effectiveFragmentLength,
                fragmentInterval = s.effectiveFragmentInterval,
                fragmentMaxSplit = s.fragmentMaxSplit,
                globalFinalmask = s.obfuscationJSON.trim().takeIf { it.startsWith("{") },
                fingerprint = s.effectiveFingerprintRaw,
                sniffing = s.sniffingEnabled,
                sniffingRouteOnly = s.sniffingRouteOnly,
                logLevel = s.xrayLogLevel,
                accessLogPath = accessLogPath,
                warpMode = s.warpMode,
                warp = WarpAccount.fromJson(s.warpAccountJSON),
                siteMode = s.siteRuleMode,
                siteDomains = sDomains,
                siteIPs = sIPs,
                excludedRoutes = s.providerExcludedRoutes,
                directConnectivityChecks = s.directConnectivityChecks
            )
        }
    }
}
