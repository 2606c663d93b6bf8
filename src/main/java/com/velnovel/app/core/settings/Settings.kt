/*
 * Exposes each stored preference key as a typed property whose getter supplies a default and often
 * clamps or validates, and whose setter normalizes before writing with apply(). Multi-value
 * settings live as newline-joined strings, and enum-like settings are stored by their key string
 * and parsed back through of(). Every change surfaces through the version StateFlow, which setters
 * bump directly and which the change listener bumps too. Derived read-only values combine stored
 * ones: the adaptive anti-DPI level can force fragmentation and a random fingerprint, power-save
 * forces mux, and connectionSignature joins the tunnel-shaping settings into one comparable
 * string. Export, import and reset work on the raw key map, using NEVER_EXPORTED and key prefixes
 * to keep device-only entries local.
 */
package com.velnovel.app.core.settings

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import com.velnovel.app.core.Constants
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.mode.ConnectMode
import com.velnovel.app.core.speed.ThroughputProbe
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Typed access to the app's preferences.
 *
 * Reactivity: every write bumps [version], so observers can react to
 * setting changes.
 */
class Settings(prefs: SharedPreferences, private val television: Boolean = false) {

    /** App-context constructor. */
    constructor(context: Context) : this(
        context.getSharedPreferences("hammer_settings", Context.MODE_PRIVATE),
        isTelevision(context)
    )

    /**
     * Every read in this class goes through SafePrefs, so a key of the wrong type reads as the
     * getter's default instead of throwing.
     */
    private val prefs: SharedPreferences = SafePrefs(prefs)

    /**
     * A plain counter that only increases, and only its changes matter. StateFlow conflates, so a
     * slow collector may see fewer values than there were increments.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and an
     * inline lambda could be collected and stop firing. It fires on key changes, so a setter that
     * also calls bump() may raise version twice for one write.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> _version.value++ }

    init {
        // Also bump on changes that don't go through this class's setters.
        this.prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    // ── raw accessors ─────────────────────────────────────────────────────────
    private fun stringPref(key: String, d: String) = prefs.getString(key, d) ?: d
    /**
     * Each write uses apply(): the in-memory value changes at once and the disk write happens in
     * the background, so a getter called right after sees the new value.
     */
    private fun set(key: String, v: String) { prefs.edit().putString(key, v).apply(); bump() }
    /**
     * After removal the key is absent, so its getter falls back to its default.
     */
    private fun remove(key: String) { prefs.edit().remove(key).apply(); bump() }
    private fun set(key: String, v: Boolean) { prefs.edit().putBoolean(key, v).apply(); bump() }
    private fun set(key: String, v: Int) { prefs.edit().putInt(key, v).apply(); bump() }
    private fun bump() { _version.value++ }

    /** Tells observers that settings changed (bumps [version]). */
    fun notifyChanged() = bump()

    /**
     * Stored per subscription id under "mainTriedAt.<id>", and reads 0 when nothing is stored. The
     * setter skips bump(), so version changes only through the change listener.
     */
    fun mainTriedAt(subId: String): Long = prefs.getLong("mainTriedAt.$subId", 0L)
    fun setMainTriedAt(subId: String, at: Long) {
        prefs.edit().putLong("mainTriedAt.$subId", at).apply()
    }

    /**
     * Lists are stored as one newline-joined string. Reading splits on '\n' and drops empty
     * pieces, so an entry must not contain a newline, and an empty list round-trips as "" back to
     * emptyList().
     */
    private fun listPref(key: String): List<String> =
        prefs.getString(key, null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
    /**
     * Example: ["a", "", "b"] is stored as "a\nb" and reads back as ["a", "b"]; order is kept and
     * duplicates are not removed.
     */
    private fun setListPref(key: String, v: List<String>) =
        set(key, v.filter { it.isNotEmpty() }.joinToString("\n"))

    // ── transport / DNS / security ────────────────────────────────────────────
    var enableIPv6: Boolean
        get() = prefs.getBoolean("enableIPv6", false)
        set(v) = set("enableIPv6", v)

    /**
     * Stored under "customMTU" and clamped on both read and write, so an out-of-range int written
     * by importAll still reads inside MTU_MIN..MTU_MAX.
     */
    var mtu: Int
        get() = prefs.getInt("customMTU", Constants.Network.MTU_DEFAULT).coerceIn(Constants.Network.MTU_MIN, Constants.Network.MTU_MAX)
        set(v) = set("customMTU", v.coerceIn(Constants.Network.MTU_MIN, Constants.Network.MTU_MAX))

    /**
     * An empty stored list falls back to Constants.Network.DNS_SERVERS, so setting an empty list
     * restores the defaults rather than clearing DNS.
     */
    var preferredDNS: List<String>
        get() = listPref("preferredDNS").ifEmpty { Constants.Network.DNS_SERVERS }
        set(v) = setListPref("preferredDNS", v)

    /**
     * Trimmed on write; reads "" when unset.
     */
    var customDNSAddress: String
        get() = stringPref("customDNSAddress", "")
        set(v) = set("customDNSAddress", v.trim())

    /**
     * Default 30, kept within 10..120 on read and write; for example, setting 5 stores 10 and
     * setting 300 stores 120.
     */
    var connectionTimeout: Int
        get() = prefs.getInt("connectionTimeout", 30).coerceIn(10, 120)
        set(v) = set("connectionTimeout", v.coerceIn(10, 120))

    var keepAlive: Boolean
        get() = prefs.getBoolean("keepAlive", false)
        set(v) = set("keepAlive", v)

    /** VPN mode override from the Connect hero: "tun", "socks", or "" for the default. */
    var vpnModeOverride: String
        get() = stringPref("vpnModeOverride", "")
        set(v) = set("vpnModeOverride", v)

    var routingComboAck: Boolean
        get() = prefs.getBoolean("routingComboAck", false)
        set(v) = set("routingComboAck", v)

    var killSwitch: Boolean
        get() = prefs.getBoolean("killSwitch", false)
        set(v) = set("killSwitch", v)

    /** Setting null removes the stored value. */
    var tunnelNotice: String?
        get() = prefs.getString("tunnelNotice", null)
        set(v) {
            // Removing instead of storing null brings back the getter's null default and drops the
            // key from exportAll.
            if (v == null) remove("tunnelNotice") else set("tunnelNotice", v)
        }

    var tunnelNoticeSeen: String?
        get() = prefs.getString("tunnelNoticeSeen", null)
        set(v) {
            if (v == null) remove("tunnelNoticeSeen") else set("tunnelNoticeSeen", v)
        }

    var skipDeadServers: Boolean
        get() = prefs.getBoolean("skipDeadServers", true)
        set(v) = set("skipDeadServers", v)

    var verifyConnectivity: Boolean
        get() = prefs.getBoolean("verifyConnectivity", true)
        set(v) = set("verifyConnectivity", v)

    var autoReconnectOnSwitch: Boolean
        get() = prefs.getBoolean("autoReconnectOnSwitch", true)
        set(v) = set("autoReconnectOnSwitch", v)

    // ── connection mode ───────────────────────────────────────────────────────
    var connectMode: ConnectMode
        get() = ConnectMode.of(prefs.getString("connectMode", null))
        set(v) = set("connectMode", v.key)

    /** Two-letter country code, stored upper-case. Empty means unset. */
    var countryModeCode: String
        get() = stringPref("countryModeCode", "")
        set(v) = set("countryModeCode", v.trim().uppercase().take(2))

    /** Sets [connectMode] and keeps [autoSelectBest] in step with AUTO and MANUAL. */
    fun chooseMode(m: ConnectMode) {
        // This assignment goes through the connectMode setter, which stores m.key and bumps
        // version; each autoSelectBest write below bumps again.
        connectMode = m
        if (m == ConnectMode.AUTO) autoSelectBest = true
        // Any other mode leaves autoSelectBest as it was.
        if (m == ConnectMode.MANUAL) autoSelectBest = false
    }

    /** Optional download URL for throughput tests, sanitized on read and write. */
    var speedTestUrl: String
        get() = ThroughputProbe.sanitizeUrl(stringPref("speedTestUrl", ""))
        set(v) = set("speedTestUrl", ThroughputProbe.sanitizeUrl(v))

    // ── per-app ───────────────────────────────────────────────────────────────
    var connectAtTvStart: Boolean
        get() = prefs.getBoolean("connectAtTvStart", false)
        set(v) = set("connectAtTvStart", v)

    /**
     * Storing any value, even ALL, makes hasPerAppChoice true; resetToDefaults removes the key and
     * makes it false again.
     */
    var perAppMode: PerAppMode
        get() = PerAppMode.of(prefs.getString("perAppMode", null))
        set(v) = set("perAppMode", v.key)

    /**
     * One package name per stored line; see listPref for the newline rule.
     */
    var perAppPackages: List<String>
        get() = listPref("perAppPackages")
        set(v) = setListPref("perAppPackages", v)

    var appAutoStart: Boolean
        get() = prefs.getBoolean("appAutoStart", false)
        set(v) = set("appAutoStart", v)

    /** True once a per-app mode has been stored. */
    val hasPerAppChoice: Boolean
        get() = prefs.contains("perAppMode")

    /**
     * A one-time flag: resetToDefaults keeps it, and it is listed in NEVER_EXPORTED.
     */
    var tvDefaultsApplied: Boolean
        get() = prefs.getBoolean("tvDefaultsApplied", false)
        set(v) = set("tvDefaultsApplied", v)

    // ── per-site rules ────────────────────────────────────────────────────────
    var siteRuleMode: SiteRuleMode
        get() = SiteRuleMode.of(prefs.getString("siteRuleMode", null))
        set(v) = set("siteRuleMode", v.key)

    /**
     * connectionSignature merges the VPN presets with the VPN domains, and the direct presets with
     * the direct domains, so every one of these four lists affects it.
     */
    var siteVPNPresets: List<String>
        get() = listPref("siteVPNPresets")
        set(v) = setListPref("siteVPNPresets", v)

    var siteVPNDomains: List<String>
        get() = listPref("siteVPNDomains")
        set(v) = setListPref("siteVPNDomains", v)

    var siteDirectPresets: List<String>
        get() = listPref("siteDirectPresets")
        set(v) = setListPref("siteDirectPresets", v)

    var siteDirectDomains: List<String>
        get() = listPref("siteDirectDomains")
        set(v) = setListPref("siteDirectDomains", v)

    // ── custom domain routing rules ───────────────────────────────────────────
    var routingMode: RoutingMode
        get() = RoutingMode.of(prefs.getString("routingMode", null))
        set(v) = set("routingMode", v.key)

    var customDirectDomains: List<String>
        get() = listPref("customDirectDomains")
        set(v) = setListPref("customDirectDomains", v)

    /**
     * Reads getString directly with a "" default; the elvis covers a stored null.
     */
    var selectedGroup: String
        get() = prefs.getString("selectedGroup", "") ?: ""
        set(v) = set("selectedGroup", v)

    /**
     * A per-subscription list under "startKeys.<subUrl>". isDeviceOnly matches the "startKeys."
     * prefix, so these lists are neither exported nor imported.
     */
    fun startKeys(subUrl: String): List<String> = listPref("startKeys.$subUrl")

    fun setStartKeys(subUrl: String, links: List<String>) = setListPref("startKeys.$subUrl", links)

    /**
     * Part of connectionSignature, so changing it changes the signature.
     */
    var geoVersion: Int
        get() = prefs.getInt("geoVersion", 0)
        set(v) = set("geoVersion", v)

    var customBlockDomains: List<String>
        get() = listPref("customBlockDomains")
        set(v) = setListPref("customBlockDomains", v)

    // ── custom IP routing rules ───────────────────────────────────────────────
    var customDirectIPs: List<String>
        get() = listPref("customDirectIPs")
        set(v) = setListPref("customDirectIPs", v)

    var customBlockIPs: List<String>
        get() = listPref("customBlockIPs")
        set(v) = setListPref("customBlockIPs", v)

    // ── provider exclusions ───────────────────────────────────────────────────
    /** Routes to exclude from the tunnel. Empty by default. */
    var providerExcludedRoutes: List<String>
        get() = listPref("providerExcludedRoutes")
        set(v) = setListPref("providerExcludedRoutes", v)

    // ── advanced routing fields ───────────────────────────────────────────────
    var dnsFromJson: Boolean
        get() = prefs.getBoolean("dnsFromJson", false)
        set(v) = set("dnsFromJson", v)

    // ── Mux ───────────────────────────────────────────────────────────────────
    var enableMux: Boolean
        get() = prefs.getBoolean("enableMux", false)
        set(v) = set("enableMux", v)

    /** Power-save mode always enables mux, whatever the stored [enableMux] says. */
    val effectiveEnableMux: Boolean get() = powerSaveMode || enableMux

    /**
     * Both mux concurrency values default to 8 and are clamped to 1..1024 on read and write; for
     * example, 0 stores 1.
     */
    var muxConcurrency: Int
        get() = prefs.getInt("muxConcurrency", 8).coerceIn(1, 1024)
        set(v) = set("muxConcurrency", v.coerceIn(1, 1024))

    var muxXudpConcurrency: Int
        get() = prefs.getInt("muxXudpConcurrency", 8).coerceIn(1, 1024)
        set(v) = set("muxXudpConcurrency", v.coerceIn(1, 1024))

    /** QUIC policy for XUDP; anything outside [MUX_QUIC] falls back to "allow". */
    var muxXudpProxyUDP443: String
        get() = stringPref("muxXudpProxyUDP443", "allow").let { if (it in MUX_QUIC) it else "allow" }
        set(v) = set("muxXudpProxyUDP443", if (v in MUX_QUIC) v else "allow")

    // ── fragment / noise ──────────────────────────────────────────────────────
    var enableFragment: Boolean
        get() = prefs.getBoolean("enableFragment", false)
        set(v) = set("enableFragment", v)

    /**
     * Reads and writes fall back to "100-200" when the string fails isValidRange. For example,
     * "200-100" and "0-50" store "100-200", while " 50 - 80" passes and is stored untrimmed.
     */
    var fragmentLength: String
        get() = stringPref("fragmentLength", "100-200").let { if (isValidRange(it)) it else "100-200" }
        set(v) = set("fragmentLength", if (isValidRange(v)) v else "100-200")

    var fragmentInterval: String
        get() = stringPref("fragmentInterval", "10-20").let { if (isValidRange(it)) it else "10-20" }
        set(v) = set("fragmentInterval", if (isValidRange(v)) v else "10-20")

    // Max split may be empty (unset); packets is either "tlshello" or a range.
    var fragmentMaxSplit: String
        get() = stringPref("fragmentMaxSplit", "")
            .let { if (it.isEmpty() || isValidRange(it)) it else "" }
        set(v) = set("fragmentMaxSplit", if (v.isEmpty() || isValidRange(v)) v else "")

    /**
     * Either the literal "tlshello" or a valid range; anything else, including "TLSHello", becomes
     * "tlshello".
     */
    var fragmentPackets: String
        get() = stringPref("fragmentPackets", "tlshello")
            .let { if (it == "tlshello" || isValidRange(it)) it else "tlshello" }
        set(v) = set(
            "fragmentPackets",
            if (v == "tlshello" || isValidRange(v)) v else "tlshello"
        )

    var noisesEnabled: Boolean
        get() = prefs.getBoolean("noisesEnabled", false)
        set(v) = set("noisesEnabled", v)

    /**
     * Lower-cased and trimmed on write, but not checked against any list of types.
     */
    var noisesType: String
        get() = stringPref("noisesType", "rand")
        set(v) = set("noisesType", v.trim().lowercase())

    var noisesPacket: String
        get() = stringPref("noisesPacket", "")
        set(v) = set("noisesPacket", v.trim())

    /**
     * The noise delay and rand ranges are only trimmed; unlike the fragment ranges they are not
     * run through isValidRange.
     */
    var noisesDelay: String
        get() = stringPref("noisesDelay", "10-16")
        set(v) = set("noisesDelay", v.trim())

    var noisesRand: String
        get() = stringPref("noisesRand", "10-20")
        set(v) = set("noisesRand", v.trim())

    var noisesRandRange: String
        get() = stringPref("noisesRandRange", "0-255")
        set(v) = set("noisesRandRange", v.trim())

    // ── advanced JSON overrides ───────────────────────────────────────────────
    var obfuscationJSON: String
        get() = stringPref("obfuscationJSON", "")
        set(v) = set("obfuscationJSON", v)

    /**
     * Used as the fingerprint only while the active anti-DPI level is 0; see
     * effectiveFingerprintRaw.
     */
    var defaultFingerprint: String
        get() = stringPref("defaultFingerprint", "chrome")
        set(v) = set("defaultFingerprint", v)

    // ── sniffing ──────────────────────────────────────────────────────────────
    var sniffingEnabled: Boolean
        get() = prefs.getBoolean("sniffingEnabled", true)
        set(v) = set("sniffingEnabled", v)

    var sniffingRouteOnly: Boolean
        get() = prefs.getBoolean("sniffingRouteOnly", false)
        set(v) = set("sniffingRouteOnly", v)

    /** Defaults to on for TV, off otherwise. */
    var directConnectivityChecks: Boolean
        get() = prefs.getBoolean("directConnectivityChecks", television)
        set(v) = set("directConnectivityChecks", v)

    var xrayLogLevel: String
        get() = stringPref("xrayLogLevel", "warning")
        set(v) = set("xrayLogLevel", v)

    // ── adaptive anti-DPI ─────────────────────────────────────────────────────
    var adaptiveAntiDPI: Boolean
        get() = prefs.getBoolean("adaptiveAntiDPI", false)
        set(v) = set("adaptiveAntiDPI", v)

    /** Stored level; writes are clamped to 0..3. */
    var antiDPILevel: Int
        get() = prefs.getInt("antiDPILevel", 0)
        set(v) = set("antiDPILevel", v.coerceIn(0, 3))

    /**
     * Effective anti-DPI level to apply this session. When [adaptiveAntiDPI] is
     * false the level is treated as 0 regardless of the stored [antiDPILevel],
     * so toggling the feature off instantly reverts all escalated overrides.
     * [antiDPILevel] still persists for when the feature is re-enabled.
     */
    private val activeAntiDPILevel: Int
        get() = if (adaptiveAntiDPI) antiDPILevel else 0

    /** Fragmentation is forced on from level 2; level 1 only randomizes the fingerprint. */
    val effectiveEnableFragment: Boolean
        get() = when {
            // Level 2 or higher forces fragmentation even when enableFragment is false; at level 0
            // or 1 the user's switch decides.
            activeAntiDPILevel >= 2 -> true
            else -> enableFragment
        }

    /** When fragmentation is only on because of the anti-DPI level, level 3
     *  uses "1-3" and level 2 "100-200"; otherwise the stored value applies. */
    val effectiveFragmentLength: String
        get() = if (effectiveEnableFragment && (!enableFragment) && activeAntiDPILevel >= 2) {
            // Reached only when fragmentation is on because of the level alone. Example: adaptive
            // on, level 3, enableFragment false gives "1-3"; the same with enableFragment true
            // gives the stored fragmentLength.
            if (activeAntiDPILevel >= 3) "1-3" else "100-200"
        } else {
            // Also reached when fragmentation is off entirely, so this value only matters together
            // with effectiveEnableFragment.
            fragmentLength
        }

    val effectiveFragmentInterval: String
        get() = if (effectiveEnableFragment && (!enableFragment) && activeAntiDPILevel >= 2) {
            // Follows the same rule as the length: level 3 gives "1-2", level 2 gives "10-20", and
            // a user-enabled fragment keeps fragmentInterval.
            if (activeAntiDPILevel >= 3) "1-2" else "10-20"
        } else {
            fragmentInterval
        }

    /** From level 1 the fingerprint becomes "random" instead of [defaultFingerprint]. */
    val effectiveFingerprintRaw: String
        get() = when {
            // Level 1 and up give "random"; with adaptiveAntiDPI off the level counts as 0 and
            // defaultFingerprint applies.
            activeAntiDPILevel >= 1 -> "random"
            else -> defaultFingerprint
        }

    /**
     * Also forces mux on through effectiveEnableMux, and appears in the mux part of
     * connectionSignature.
     */
    var powerSaveMode: Boolean
        get() = prefs.getBoolean("powerSaveMode", false)
        set(v) = set("powerSaveMode", v)

    // ── WARP ──────────────────────────────────────────────────────────────────
    var warpMode: WarpMode
        get() = WarpMode.of(prefs.getString("warpMode", null))
        set(v) = set("warpMode", v.key)

    /** WARP account as raw JSON; null when none is stored. */
    var warpAccountJSON: String?
        get() = prefs.getString("warpAccountJSON", null)
        set(v) { prefs.edit().putString("warpAccountJSON", v).apply(); bump() }

    // ── ping / auto-connect ───────────────────────────────────────────────────
    var pingMethod: PingMethod
        get() = PingMethod.of(prefs.getString("pingMethod", null))
        set(v) = set("pingMethod", v.key)

    var autoConnectMode: AutoConnectMode
        get() = AutoConnectMode.of(prefs.getString("autoConnectMode", null))
        set(v) = set("autoConnectMode", v.key)

    /**
     * Sorted before storing so the stored string does not depend on set order; duplicates collapse
     * when read back into a Set.
     */
    var autoExcludedCountries: Set<String>
        get() = listPref("autoExcludedCountries").toSet()
        set(v) = setListPref("autoExcludedCountries", v.sorted())

    /**
     * Default 10, kept within 0..500; 0 is allowed.
     */
    var smartPingLimit: Int
        get() = prefs.getInt("smartPingLimit", 10).coerceIn(0, 500)
        set(v) = set("smartPingLimit", v.coerceIn(0, 500))

    /**
     * Stored under "smartPingBudget"; default 2, kept within 1..30 on read and write.
     */
    var smartPingBudgetMinutes: Int
        get() = prefs.getInt("smartPingBudget", 2).coerceIn(1, 30)
        set(v) = set("smartPingBudget", v.coerceIn(1, 30))

    var smartPingScope: List<String>
        get() = listPref("smartPingScope")
        set(v) = setListPref("smartPingScope", v)

    var smartPingTemplates: List<String>
        get() = listPref("smartPingTemplates")
        set(v) = setListPref("smartPingTemplates", v)

    var autoChangeSkipConfirm: Boolean
        get() = prefs.getBoolean("autoChangeSkipConfirm", false)
        set(v) = set("autoChangeSkipConfirm", v)

    var autoConnectType: AutoConnectType
        get() = AutoConnectType.of(prefs.getString("autoConnectType", null))
        set(v) = set("autoConnectType", v.key)

    var pingOnOpen: Boolean
        get() = prefs.getBoolean("pingOnOpen", true)
        set(v) = set("pingOnOpen", v)

    var pingDisplay: PingDisplay
        get() = PingDisplay.of(prefs.getString("pingDisplay", null))
        set(v) = set("pingDisplay", v.key)

    /** Only https:// URLs are kept; anything else is stored as empty. */
    var pingCheckUrl: String
        get() = stringPref("pingCheckUrl", "")
            .let { if (it.isEmpty() || it.startsWith("https://")) it else "" }
        set(v) = set("pingCheckUrl", v.trim().let { if (it.startsWith("https://")) it else "" })

    var pingUseHead: Boolean
        get() = prefs.getBoolean("pingUseHead", false)
        set(v) = set("pingUseHead", v)

    /**
     * The default comes from Constants.Ping.XRAY_TIMEOUT_SEC and is then clamped to 5..15 on read
     * like any stored value.
     */
    var proxyPingTimeout: Int
        get() = prefs.getInt("proxyPingTimeout", Constants.Ping.XRAY_TIMEOUT_SEC).coerceIn(5, 15)
        set(v) = set("proxyPingTimeout", v.coerceIn(5, 15))

    /**
     * Default 15, kept within 5..60 on read and write.
     */
    var subscriptionTimeout: Int
        get() = prefs.getInt("subscriptionTimeout", 15).coerceIn(5, 60)
        set(v) = set("subscriptionTimeout", v.coerceIn(5, 60))

    var enableHWID: Boolean
        get() = prefs.getBoolean("enableHWID", false)
        set(v) = set("enableHWID", v)

    var subAutoUpdateAll: Boolean
        get() = prefs.getBoolean("subAutoUpdateAll", false)
        set(v) = set("subAutoUpdateAll", v)

    var subUpdateOnOpen: Boolean
        get() = prefs.getBoolean("subUpdateOnOpen", false)
        set(v) = set("subUpdateOnOpen", v)

    var autoFixConnection: Boolean
        get() = prefs.getBoolean("autoFixConnection", true)
        set(v) = set("autoFixConnection", v)

    /**
     * Stored under "autoConnectLowestPing"; chooseMode writes it when switching to AUTO or MANUAL.
     */
    var autoSelectBest: Boolean
        get() = prefs.getBoolean("autoConnectLowestPing", false)
        set(v) = set("autoConnectLowestPing", v)

    // ── home region ───────────────────────────────────────────────────────────
    var homeRegionOverride: String
        get() = stringPref("homeRegionOverride", "")
        set(v) = set("homeRegionOverride", v.uppercase())

    /**
     * Stored under "homeCountryCode", upper-cased but not trimmed, and device-only. homeCountry
     * uses it only when the override is not two characters long; for example, override "" and
     * detected "de" give "DE".
     */
    var homeCountryDetected: String
        get() = stringPref("homeCountryCode", "")
        set(v) = set("homeCountryCode", v.uppercase())

    /** Override first, then the detected country, then the device locale;
     *  only two-letter codes count. */
    val homeCountry: String?
        get() = homeRegionOverride.takeIf { it.length == 2 }
            ?: homeCountryDetected.takeIf { it.length == 2 }
            ?: Locale.getDefault().country.uppercase().takeIf { it.length == 2 }

    // ── UI ────────────────────────────────────────────────────────────────────
    var groupMode: String
        get() = stringPref("groupMode", "subscription")
        set(v) = set("groupMode", v)

    /**
     * Sorted before storing, like autoExcludedCountries.
     */
    var collapsedSections: Set<String>
        get() = listPref("collapsedSections").toSet()
        set(v) = setListPref("collapsedSections", v.sorted())

    var expandedGroups: Set<String>
        get() = listPref("expandedGroups").toSet()
        set(v) = setListPref("expandedGroups", v.sorted())

    var themeMode: ThemeMode
        get() = ThemeMode.of(prefs.getString("themeMode", null))
        set(v) = set("themeMode", v.key)

    var appLanguage: String
        get() = stringPref("appLanguage", "system")
        set(v) = set("appLanguage", v)

    var appMode: AppMode
        get() = AppMode.of(prefs.getString("appMode", null))
        set(v) = set("appMode", v.key)

    /**
     * Stored under "serverSortOrder".
     */
    var sortOrder: SortOrder
        get() = SortOrder.of(prefs.getString("serverSortOrder", null))
        set(v) = set("serverSortOrder", v.key)

    /**
     * Editor.putString with null removes the key, so setting null makes the getter return null
     * again.
     */
    var selectedServerId: String?
        get() = prefs.getString("selectedServerId", null)
        set(v) { prefs.edit().putString("selectedServerId", v).apply(); bump() }

    var hasSeenOnboarding: Boolean
        get() = prefs.getBoolean("hasSeenOnboarding", false)
        set(v) = set("hasSeenOnboarding", v)

    var vpnProfileName: String
        get() = stringPref("vpnProfileName", "")
        set(v) = set("vpnProfileName", v.trim())

    var brandColorOverride: String
        get() = stringPref("brandColorOverride", "")
        set(v) = set("brandColorOverride", v.trim())

    // ── lock ──────────────────────────────────────────────────────────────────
    var lockEnabled: Boolean
        get() = prefs.getBoolean("stealthEnabled", false)
        set(v) = set("stealthEnabled", v)

    /** Only [PAUSE_MINUTES] are accepted on read; anything else reads as 15. */
    var pauseMinutes: Int
        get() = prefs.getInt("pauseMinutes", 15).let { if (it in PAUSE_MINUTES) it else 15 }
        set(v) = set("pauseMinutes", v)

    var lockBiometrics: Boolean
        get() = prefs.getBoolean("lockBiometrics", false)
        set(v) = set("lockBiometrics", v)

    /**
     * Null removes the key, as with selectedServerId. This key survives resetToDefaults and is
     * never exported.
     */
    var lockPinHash: String?
        get() = prefs.getString("lockPinHash", null)
        set(v) { prefs.edit().putString("lockPinHash", v).apply(); bump() }

    /**
     * Listed in NEVER_EXPORTED but not kept by resetToDefaults, so a reset sets it back to 0.
     */
    var lockFailures: Int
        get() = prefs.getInt("lockFailures", 0)
        set(v) = set("lockFailures", v)

    /**
     * Written without bump(), so version moves only through the change listener; reads 0 when
     * unset.
     */
    var lockUntil: Long
        get() = prefs.getLong("lockUntil", 0L)
        set(v) { prefs.edit().putLong("lockUntil", v).apply() }

    /** Non-positive stored values read as 1 second. */
    var lockHoldSeconds: Float
        get() = prefs.getFloat("stealthHoldDuration", 1f).takeIf { it > 0f } ?: 1f
        set(v) { prefs.edit().putFloat("stealthHoldDuration", v).apply(); bump() }

    // ── last verified / last good ─────────────────────────────────────────────
    var lastVerifiedServerId: String?
        get() = prefs.getString("lastVerifiedServerId", null)
        set(v) { prefs.edit().putString("lastVerifiedServerId", v).apply() }

    /**
     * Like lastVerifiedServerId, written without bump(); both keys are device-only and never
     * exported.
     */
    var lastVerifiedAt: Long
        get() = prefs.getLong("lastVerifiedAt", 0L)
        set(v) { prefs.edit().putLong("lastVerifiedAt", v).apply() }

    /**
     * Keys are "lastGood_<kind>" and "lastGoodAt_<kind>"; both start with "lastGood", which is how
     * isDeviceOnly keeps them out of export and import.
     */
    fun lastGoodId(kind: String): String? = prefs.getString("lastGood_$kind", null)

    fun lastGoodAt(kind: String): Long = prefs.getLong("lastGoodAt_$kind", 0L)

    /** Writes the id and its timestamp in one edit. */
    fun setLastGood(kind: String, id: String?, at: Long) {
        // One editor for both keys, so they are applied together. A null id removes the id key
        // while the timestamp is still written, and no bump() is made here.
        prefs.edit()
            .putString("lastGood_$kind", id)
            .putLong("lastGoodAt_$kind", at)
            .apply()
    }

    /** Joins the settings that shape the tunnel config; changes when any of them does. */
    val connectionSignature: String
        get() = listOf(
            "warp:${warpMode.key}",
            "vpnmode:$vpnModeOverride",
            "route:${routingMode.key}",
            "mtu:$mtu",
            "dns:${preferredDNS.joinToString(",")}:$customDNSAddress",
            "v6:$enableIPv6",
            "kill:$killSwitch",
            "fp:$effectiveFingerprintRaw",
            "frag:$effectiveEnableFragment:$effectiveFragmentLength:$effectiveFragmentInterval:$fragmentMaxSplit",
            "mux:$enableMux:$muxConcurrency:$muxXudpConcurrency:$muxXudpProxyUDP443:$powerSaveMode",
            "sniff:$sniffingEnabled:$sniffingRouteOnly",
            "probes:$directConnectivityChecks",
            "fragpk:$fragmentPackets",
            "noise:$noisesEnabled:$noisesType:$noisesPacket:$noisesDelay:$noisesRand",
            "excl:${providerExcludedRoutes.joinToString(",")}",
            "dnsjson:$dnsFromJson",
            "log:$xrayLogLevel",
            "obf:${obfuscationJSON.hashCode()}",
            "perapp:${perAppMode.key}:${perAppPackages.joinToString(",")}",
            "rules:${(customDirectDomains + customBlockDomains + customDirectIPs + customBlockIPs).joinToString(",")}",
            "geo:$geoVersion",
            "sites:${siteRuleMode.key}:${(siteVPNPresets + siteVPNDomains).joinToString(",")}:" +
                (siteDirectPresets + siteDirectDomains).joinToString(","),
        ).joinToString("|")

    /** One-time fragment defaults based on the device locale's country. */
    fun applyGeoFragmentDefaultIfNeeded() {
        // The flag is written before the country check, so the defaults are tried only once until
        // the flag is removed; resetToDefaults keeps the flag, so a reset does not rerun this.
        if (prefs.getBoolean("fragmentGeoDefaultApplied", false)) return
        set("fragmentGeoDefaultApplied", true)
        // Only the locale country is consulted, not homeCountry, and unlisted countries leave
        // fragment settings unchanged. Each assignment below goes through its setter, which
        // validates the range and bumps version.
        when (Locale.getDefault().country.uppercase()) {
            "CN", "TM" -> {
                enableFragment = true
                fragmentLength = "1-3"
                fragmentInterval = "1-2"
            }
            "IR" -> {
                enableFragment = true
                fragmentLength = "10-20"
                fragmentInterval = "10-20"
            }
            "RU" -> {
                enableFragment = true
                fragmentLength = "100-200"
                fragmentInterval = "10-20"
            }
        }
    }

    // ── export / import ───────────────────────────────────────────────────────
    /** Every stored preference except device-only keys (see [isDeviceOnly]). */
    fun exportAll(): Map<String, *> = prefs.getAll().filterKeys { !isDeviceOnly(it) }

    /** Import a settings map back in. Device-only keys are skipped, and a value
     *  is only written when its type fits the one already stored. */
    fun importAll(values: Map<String, Any?>) {
        // Merges into existing settings: keys absent from values are left alone, and all puts go
        // into one editor applied once at the end. Numbers may arrive as Int, Long, Float or
        // Double, and the branches below map them onto the stored type.
        val e = prefs.edit()
        // Snapshot taken before any put, so every type check compares against the values stored
        // before the import.
        val current = prefs.getAll()
        for ((k, v) in values) {
            // A null value is always skipped, so import cannot remove a key. An integer headed for
            // a Float slot is allowed; a Double headed for an Int slot is not.
            if (isDeviceOnly(k) || !sameKind(current[k], v)) continue
            val stored = current[k]
            // Example: stored Long with incoming Int 7 gives putLong(7); stored Int with incoming
            // Long 7 gives putInt(7); a new key with Double 1.5 gives putFloat(1.5f). A Set passes
            // sameKind only for a new key and then hits else, so nothing is written.
            when (v) {
                is Number -> when {
                    // Any accepted number goes into a Float slot as a Float, whether it arrived as
                    // an integer or a floating value.
                    stored is Float -> e.putFloat(k, v.toFloat())
                    // Only Int and Long reach this branch, since sameKind rejects floating values
                    // for integer slots.
                    stored is Long -> e.putLong(k, v.toLong())
                    else -> when (v) {
                        is Int -> e.putInt(k, v)
                        is Long -> if (stored == null) e.putLong(k, v) else e.putInt(k, v.toInt())
                        is Double -> e.putFloat(k, v.toFloat())
                        is Float -> e.putFloat(k, v)
                        else -> Unit
                    }
                }
                is Boolean -> e.putBoolean(k, v)
                is String -> e.putString(k, v)
                else -> Unit
            }
        }
        // One apply and one explicit bump cover the whole import; the change listener may bump
        // further for each changed key.
        e.apply()
        bump()
    }

    /** Factory reset for user-facing settings. Keeps the selected server,
     *  onboarding state, lock state and PIN hash, the WARP account and the
     *  one-time default flags. */
    fun resetToDefaults() {
        // Keys that survive a reset. Every other stored key is removed, including device-only ones
        // such as lockFailures, lockUntil, lastGood_ entries and startKeys lists.
        val keep = setOf(
            "selectedServerId",
            "hasSeenOnboarding",
            "stealthEnabled",
            "lockPinHash",
            "warpAccountJSON",
            "fragmentGeoDefaultApplied",
            "tvDefaultsApplied",
        )
        val e = prefs.edit()
        // Iterates a snapshot of the current keys; afterwards each getter returns its default, for
        // example connectionTimeout 30 and mtu Constants.Network.MTU_DEFAULT.
        prefs.getAll().keys.filter { it !in keep }.forEach { e.remove(it) }
        e.apply()
        bump()
    }

    /**
     * NEVER_EXPORTED holds exact stored key strings, so a property's key, not its Kotlin name,
     * must be listed; lockEnabled, for instance, is stored as "stealthEnabled".
     */
    companion object {
        /** Keys that stay on this device and are never exported or imported. */
        val NEVER_EXPORTED: Set<String> = setOf(
            "tvDefaultsApplied",
            "lockPinHash",
            "stealthEnabled",
            "lockBiometrics",
            "lockFailures",
            "lockUntil",
            "warpAccountJSON",
            "homeCountryCode",
            "lastVerifiedServerId",
            "lastVerifiedAt",
            "selectedServerId",
        )

        /**
         * Allowed values for muxXudpProxyUDP443; both its getter and its setter check membership
         * here.
         */
        val MUX_QUIC: Set<String> = setOf("allow", "skip", "reject")

        /** The pause lengths offered, in minutes. */
        val PAUSE_MINUTES: List<Int> = listOf(5, 15, 30, 60)

        /** Whether [incoming] may replace [stored]: same value kind, or an
         *  integer going into a floating-point slot. */
        internal fun sameKind(stored: Any?, incoming: Any?): Boolean {
            // A null incoming value never passes, so importAll never writes null.
            if (incoming == null) return false
            // A key not yet stored accepts any non-null value, and importAll then picks the put
            // type from the value itself.
            if (stored == null) return true
            // Int and Long share a kind, as do Float and Double; sets and any other type get 0,
            // which the final check rejects.
            fun kind(x: Any): Int = when (x) {
                is Boolean -> 1
                is Int, is Long -> 2
                is Float, is Double -> 3
                is String -> 4
                else -> 0
            }
            val a = kind(stored)
            val b = kind(incoming)
            // Examples: stored Float with incoming Int gives true; stored Int with incoming Double
            // gives false; stored String with incoming String gives true; a stored Set always
            // gives false.
            return a != 0 && (a == b || a == 3 && b == 2)
        }

        /**
         * Matches exact keys from NEVER_EXPORTED plus any key starting with "lastGood" or
         * "startKeys.", for example "lastGoodAt_wifi" or "startKeys.<subUrl>".
         */
        fun isDeviceOnly(key: String): Boolean =
            key in NEVER_EXPORTED || key.startsWith("lastGood") || key.startsWith("startKeys.")

        /** "lo-hi" with both ends positive integers and lo <= hi. */
        fun isValidRange(v: String): Boolean {
            // Requires exactly one '-' separator, so a negative end such as "-5-10" splits into
            // three parts and fails.
            val parts = v.split('-')
            if (parts.size != 2) return false
            // Ends are trimmed before parsing, so "10 - 20" passes, while a non-number such as
            // "a-5" fails.
            val lo = parts[0].trim().toIntOrNull() ?: return false
            val hi = parts[1].trim().toIntOrNull() ?: return false
            // Zero is rejected and equal ends are allowed: "5-5" passes, while "0-3" and "9-3"
            // fail.
            return lo > 0 && hi > 0 && lo <= hi
        }
    }
}

/**
 * Any exception from the system service or package manager lookups yields false through
 * getOrDefault.
 */
internal fun isTelevision(context: Context): Boolean = runCatching {
    val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // True if the current UI mode type is television or the device declares the leanback feature;
    // either one alone is enough.
    ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature("android.software.leanback")
}.getOrDefault(false)
