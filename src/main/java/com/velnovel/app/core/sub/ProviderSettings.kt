package com.velnovel.app.core.sub

import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.settings.AutoConnectMode
import com.velnovel.app.core.settings.AutoConnectType
import com.velnovel.app.core.settings.PingDisplay
import com.velnovel.app.core.settings.PingMethod
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.SortOrder

/**
 * Maps a subscription's parsed directive map onto user [Settings] (auto-connect,
 * ping, fragmentation, noises, mux, HWID, colour…). Stateless: [apply] mutates the
 * Settings object and logs a summary of the keys it honoured; [dropWithdrawn]
 * cancels overrides a fresh response no longer carries. Routes, per-app and the
 * button colour are parsed by [ProviderRules].
 */
object ProviderSettings {

    /**
     * Compares the previous fetch's directive keys with the fresh ones and switches
     * off fragmentation / noises when their key prefix disappears from the new
     * response.
     */
    fun dropWithdrawn(previous: Map<String, String>, now: Map<String, String>, s: Settings) {
        // True only when some key with the prefix was present before and none is now; a prefix
        // absent from both fetches leaves the user's own setting untouched.
        fun had(prefix: String) = previous.keys.any { it.startsWith(prefix) } && now.keys.none { it.startsWith(prefix) }
        if (had("fragmentation-") && s.enableFragment) {
            s.enableFragment = false
            HLog.i("Subscription", "provider withdrew fragmentation — switched off")
        }
        if (had("noises-") && s.noisesEnabled) {
            s.noisesEnabled = false
            HLog.i("Subscription", "provider withdrew noises — switched off")
        }
    }

    /** Apply every recognised key from a subscription's `#` directive map. */
    fun apply(d: Map<String, String>, s: Settings) {
        // An empty map changes nothing and logs nothing; dropWithdrawn, not this, handles keys
        // that vanished.
        if (d.isEmpty()) return
        val applied = ArrayList<String>()
        // Directives.bool yields null for a missing or unparsable value, so every b(...)?.let step
        // leaves the setting untouched in that case.
        fun b(k: String) = Directives.bool(d[k])
        fun mark(k: String) { applied.add(k) }

        // `false` turns auto-connect off; `true` only enables it (ALWAYS) when it
        // was off, otherwise the current mode is kept.
        b("subscription-autoconnect")?.let { on ->
            s.autoConnectMode =
                if (!on) AutoConnectMode.OFF
                else if (s.autoConnectMode == AutoConnectMode.OFF) AutoConnectMode.ALWAYS else s.autoConnectMode
            mark("subscription-autoconnect")
        }

        d["subscription-autoconnect-type"]?.trim()?.lowercase()?.let { t ->
            AutoConnectType.entries.firstOrNull { it.key == t }?.let { s.autoConnectType = it; mark("subscription-autoconnect-type") }
        }

        b("subscription-ping-onopen-enabled")?.let { s.pingOnOpen = it; mark("subscription-ping-onopen-enabled") }

        b("subscription-auto-update-enable")?.let { s.subAutoUpdateAll = it; mark("subscription-auto-update-enable") }

        b("subscription-auto-update-open-enable")?.let { s.subUpdateOnOpen = it; mark("subscription-auto-update-open-enable") }

        b("app-auto-start")?.let { s.appAutoStart = it; mark("app-auto-start") }

        // Fetch timeout, clamped to 5..15.
        d["subscription-request-timeout"]?.trim()?.toIntOrNull()?.let {
            // Out-of-range values are clamped, unlike proxy-ping-timeout below, where they are
            // ignored: 30 becomes 15 here.
            s.subscriptionTimeout = it.coerceIn(5, 15); mark("subscription-request-timeout")
        }

        // Provider ping method mapped onto PingMethod / pingUseHead.
        when (d["ping-type"]?.trim()?.lowercase()) {
            "icmp" -> { s.pingMethod = PingMethod.TCP; mark("ping-type") }   // ICMP is handled as TCP
            "tcp" -> { s.pingMethod = PingMethod.TCP; mark("ping-type") }
            "proxy" -> { s.pingMethod = PingMethod.XRAY; s.pingUseHead = false; mark("ping-type") }
            "proxy-head" -> { s.pingMethod = PingMethod.XRAY; s.pingUseHead = true; mark("ping-type") }
        }
        d["check-url-via-proxy"]?.trim()?.takeIf { it.startsWith("https://") }?.let { s.pingCheckUrl = it; mark("check-url-via-proxy") }

        // Only values within 5..15 are accepted.
        d["proxy-ping-timeout"]?.trim()?.toIntOrNull()?.takeIf { it in 5..15 }
            ?.let { s.proxyPingTimeout = it; mark("proxy-ping-timeout") }

        // Unrecognised values fall through without a change or mark; the same holds for ping-type
        // and the sort type.
        when (d["ping-result"]?.trim()?.lowercase()) {
            "icon" -> { s.pingDisplay = PingDisplay.ICON; mark("ping-result") }
            "time" -> { s.pingDisplay = PingDisplay.TIME; mark("ping-result") }
        }

        // Each fragmentation field is independent: a bad length still lets interval and maxsplit
        // apply.
        b("fragmentation-enable")?.let { s.enableFragment = it; mark("fragmentation-enable") }
        d["fragmentation-packets"]?.trim()?.lowercase()?.let { p ->
            (if (p == "tlshello") p else Directives.range(p))?.let { s.fragmentPackets = it; mark("fragmentation-packets") }
        }
        Directives.range(d["fragmentation-length"])?.let { s.fragmentLength = it; mark("fragmentation-length") }
        Directives.range(d["fragmentation-interval"])?.let { s.fragmentInterval = it; mark("fragmentation-interval") }
        Directives.range(d["fragmentation-maxsplit"])?.let { s.fragmentMaxSplit = it; mark("fragmentation-maxsplit") }

        b("noises-enable")?.let { s.noisesEnabled = it; mark("noises-enable") }
        // A non-empty packet sets its type (default "array"); otherwise a
        // noises-rand key switches the type to "rand".
        d["noises-packet"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
            s.noisesPacket = it
            // An unknown or missing packet type falls back to "array" rather than keeping the
            // previous type.
            s.noisesType = d["noises-packet-type"]?.trim()?.lowercase()?.takeIf { t -> t in setOf("array", "str", "hex", "base64") } ?: "array"
            mark("noises-packet")
        } ?: run { if (d["noises-rand"] != null) s.noisesType = "rand" }
        Directives.range(d["noises-rand"])?.let { s.noisesRand = it; mark("noises-rand") }
        d["noises-delay"]?.trim()?.let { Directives.range(it)?.let { r -> s.noisesDelay = r; mark("noises-delay") } }
        d["noises-rand-range"]?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { s.noisesRandRange = it; mark("noises-rand-range") }

        b("mux-enable")?.let { s.enableMux = it; mark("mux-enable") }
        // Only positive connection counts are taken over.
        d["mux-tcp-connections"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { s.muxConcurrency = it; mark("mux-tcp-connections") }
        // Zero, negative or non-numeric counts are ignored, leaving the previous concurrency.
        d["mux-xudp-connections"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { s.muxXudpConcurrency = it; mark("mux-xudp-connections") }
        // Only values listed in Settings.MUX_QUIC are taken over, compared after lowercasing.
        d["mux-quic"]?.trim()?.lowercase()?.takeIf { it in Settings.MUX_QUIC }?.let { s.muxXudpProxyUDP443 = it; mark("mux-quic") }

        b("sniffing-enable")?.let { s.sniffingEnabled = it; mark("sniffing-enable") }

        // Server sort order.
        when (d["subscriptions-sort-type"]?.trim()?.lowercase()) {
            "ping" -> { s.sortOrder = SortOrder.PING; mark("subscriptions-sort-type") }
            "alphabet" -> { s.sortOrder = SortOrder.NAME; mark("subscriptions-sort-type") }
            "without" -> { s.sortOrder = SortOrder.NONE; mark("subscriptions-sort-type") }
        }

        // Receives the current exclusions so ProviderRules can merge against them; a null result
        // means nothing changed and the key stays unmarked.
        ProviderRules.excludeRoutes(s.providerExcludedRoutes, d)?.let { s.providerExcludedRoutes = it; mark("exclude-routes") }

        // Any integer is taken over as the MTU, with no range check.
        d["xray-tun-mtu"]?.trim()?.toIntOrNull()?.let { s.mtu = it; mark("xray-tun-mtu") }

        b("dns-from-json-enable")?.let { s.dnsFromJson = it; mark("dns-from-json-enable") }

        ProviderRules.buttonColor(d["color-profile"])?.let { s.brandColorOverride = it; mark("color-profile") }
        // A non-null pair replaces mode and package list together, so they never come from
        // different directives.
        ProviderRules.perApp(s.perAppMode, s.perAppPackages, d)?.let {
            s.perAppMode = it.first
            s.perAppPackages = it.second
            mark("per-app-proxy")
        }

        // Only ever switches the hardware-id header on, never off.
        if (b("subscription-always-hwid-enable") == true) {
            // A false or missing value leaves the existing HWID setting, so a provider cannot turn
            // it off.
            s.enableHWID = true
            mark("subscription-always-hwid-enable")
        }

        // One-line summary of every honoured key.
        if (applied.isNotEmpty()) HLog.i("Subscription", "provider settings applied: ${applied.joinToString(", ")}")
    }
}
