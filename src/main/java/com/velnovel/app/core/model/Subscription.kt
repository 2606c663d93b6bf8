package com.velnovel.app.core.model

import com.velnovel.app.core.net.SubscriptionFetcher
import com.velnovel.app.core.panel.PanelFeatures
import com.velnovel.app.core.sub.Directives
import com.velnovel.app.core.sub.RoutingProfile
import com.velnovel.app.core.sub.SubState
import com.velnovel.app.core.sub.SubscriptionUrls
import java.util.UUID

/**
 * A saved subscription: URL/name, last refresh time, traffic figures and the panel
 * directives that came with it. Persisted through [toJson] / [fromJson].
 */
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val name: String,
    val lastUpdated: Long? = null,
    val serverCount: Int = 0,
    val uploadBytes: Long? = null,
    val downloadBytes: Long? = null,
    val totalBytes: Long? = null,
    val expireAt: Long? = null,
    // Refresh interval the provider advertises, in hours. Null = none advertised.
    val updateIntervalHours: Int? = null,
    val webPageUrl: String? = null,
    val supportUrl: String? = null,
    val announce: String? = null,
    val subInfoColor: String? = null,
    val subInfoText: String? = null,
    val subInfoButtonText: String? = null,
    val subInfoButtonLink: String? = null,
    val customUserAgent: String? = null,
    val routingDirectDomains: List<String>? = null,
    val routingBlockDomains: List<String>? = null,
    val logoUrl: String? = null,
    val backgroundUrl: String? = null,
    // Provider branding: provider name and accent colour.
    val providerName: String? = null,
    val brandColor: String? = null,
    val username: String? = null,
    // Days remaining as reported by the panel.
    val daysLeft: Int? = null,
    val isHidden: Boolean = false,
    val autoUpdate: Boolean = true,  // include in auto-update cycles
    // Panel directive headers for this subscription, keyed by header name.
    val directives: Map<String, String> = emptyMap(),
    // Routing settings JSON, stored raw; decoded by activeRoutingProfile.
    val routingProfile: String? = null,
    // Subscription state and its reason.
    val subState: String? = null,
    val subStateReason: String? = null,
    // The URL that last fetched this profile successfully. Null until a fetch succeeds.
    val lastGoodUrl: String? = null,
    // True once the user reordered the subscription list manually.
    val customOrder: Boolean = false,
    // Refresh this subscription whenever the profile screen is opened.
    val updateOnOpen: Boolean = false,
    val fromPhone: Boolean = false,
    // Public key this profile is bound to; null when not bound.
    val signKey: String? = null,
    // The last fetch carried an access signature that did not verify.
    val signatureRejected: Boolean = false,
    // The origin reported its server reserve as active.
    val reserveActive: Boolean = false,
    val helpImprove: Boolean = false,
    val versionPollOff: Boolean = false,
    val accountStatus: String? = null
) {
    /** Raw value of a panel-directive header, for callers that read one directly
     *  rather than through a derived field. */
    fun directive(key: String): String? = directives[key]

    /** Panel features this subscription carries, derived from its directives. */
    val panelFeatures: Set<String>
        get() = PanelFeatures.of(directives)

    // Calls PanelFeatures.of(directives) again on every check, because panelFeatures is a getter
    // rather than a stored value.
    fun hasFeature(f: String): Boolean = f in panelFeatures

    /** `x-sub-version`: the profile version the provider advertises; null when blank. */
    val subVersion: String?
        get() = directives["x-sub-version"]?.trim()?.takeIf { it.isNotEmpty() }

    /** `renew-url` — accepted only as an HTTPS link. */
    val renewUrl: String?
        get() = directives["renew-url"]?.trim()?.takeIf { it.startsWith("https://") }

    /** The URL the next refresh should fetch: the last one that succeeded, or the
     *  canonical `url` when nothing has worked yet. */
    val activeUrl: String
        get() = lastGoodUrl ?: url

    /** Tri-state boolean directive: true/false when set, null otherwise. */
    private fun flag(key: String): Boolean? = Directives.bool(directives[key])

    /** `hide-settings`: on only for an explicit true. */
    val hideSettings: Boolean get() = flag("hide-settings") == true

    /** `subscription-pin`: on only for an explicit true. */
    val pinned: Boolean get() = flag("subscription-pin") == true

    /** `subscriptions-collapse`: on unless explicitly false. */
    val collapsible: Boolean get() = flag("subscriptions-collapse") != false

    /** `routing-enable`: on unless explicitly false. */
    val routingEnabled: Boolean get() = flag("routing-enable") != false

    /** `sub-expire`: on only for an explicit true. */
    val expireBanner: Boolean get() = flag("sub-expire") == true

    /** `notification-subs-expire`: the explicit value when set; otherwise follows
     *  whether the `info` feature is present. */
    val expireNotifications: Boolean get() = flag("notification-subs-expire") ?: hasFeature("info")

    /** Resolved mirror order for refreshing (SubscriptionUrls). */
    val fallbackUrls: List<String> get() = SubscriptionUrls.fallbackUrls(directives["fallback-url"], url)

    // Derived from the persisted subState string on every read, so it changes whenever subState is
    // replaced through copy().
    val isBlocked: Boolean get() = SubState.isBlocking(subState)

    /** `subscription-refill-date` as epoch seconds, or null when absent/unparseable. */
    val refillAt: Long?
        get() = directives["subscription-refill-date"]?.trim()
            ?.let { SubscriptionFetcher.epochSeconds(it) }

    // Recomputed from the directives map on every access; no result is cached on the instance.
    val hwidNotice: SubState.HwidNotice? get() = SubState.hwidNotice(directives)

    /** The routing profile in effect: null when routing is disabled, otherwise the
     *  stored routing settings decoded by RoutingProfile. */
    val activeRoutingProfile: RoutingProfile?
        get() = if (routingEnabled) RoutingProfile.fromJson(routingProfile) else null

    /** Traffic consumed (upload + download), or null when neither figure is known. */
    val usedBytes: Long?
        get() = if (uploadBytes == null && downloadBytes == null) null
        else (uploadBytes ?: 0L) + (downloadBytes ?: 0L)

    // Null fields are omitted rather than written as JSON null. fromJson relies on key absence
    // (has/optString) to restore null, so a new nullable field must follow the same pattern in
    // both directions.
    fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
        put("id", id); put("url", url); put("name", name)
        lastUpdated?.let { put("lastUpdated", it) }
        put("serverCount", serverCount)
        uploadBytes?.let { put("uploadBytes", it) }
        downloadBytes?.let { put("downloadBytes", it) }
        totalBytes?.let { put("totalBytes", it) }
        expireAt?.let { put("expireAt", it) }
        updateIntervalHours?.let { put("updateIntervalHours", it) }
        webPageUrl?.let { put("webPageUrl", it) }
        supportUrl?.let { put("supportUrl", it) }
        announce?.let { put("announce", it) }
        subInfoColor?.let { put("subInfoColor", it) }
        subInfoText?.let { put("subInfoText", it) }
        subInfoButtonText?.let { put("subInfoButtonText", it) }
        subInfoButtonLink?.let { put("subInfoButtonLink", it) }
        customUserAgent?.let { put("customUserAgent", it) }
        // JSONArray copies the list contents; the order is kept, so listOrNull reads the domains
        // back in the same order.
        routingDirectDomains?.let { put("routingDirectDomains", org.json.JSONArray(it)) }
        routingBlockDomains?.let { put("routingBlockDomains", org.json.JSONArray(it)) }
        logoUrl?.let { put("logoUrl", it) }
        backgroundUrl?.let { put("backgroundUrl", it) }
        providerName?.let { put("providerName", it) }
        brandColor?.let { put("brandColor", it) }
        username?.let { put("username", it) }
        daysLeft?.let { put("daysLeft", it) }
        put("isHidden", isHidden)
        put("autoUpdate", autoUpdate)
        // Directives are written only when non-empty; fromJson maps an absent "directives" object
        // back to emptyMap(), so both states round-trip the same. Each value is read back with
        // optString.
        if (directives.isNotEmpty()) put("directives", org.json.JSONObject(directives as Map<*, *>))
        routingProfile?.let { put("routingProfile", it) }
        subState?.let { put("subState", it) }
        subStateReason?.let { put("subStateReason", it) }
        lastGoodUrl?.let { put("lastGoodUrl", it) }
        // False booleans are left out of the JSON to keep entries small; fromJson defaults each of
        // these keys to false, so leaving one out means false. autoUpdate is the exception: it is
        // always written, because its missing-key default is true.
        if (customOrder) put("customOrder", true)
        if (updateOnOpen) put("updateOnOpen", true)
        if (fromPhone) put("fromPhone", true)
        signKey?.let { put("signKey", it) }
        if (signatureRejected) put("signatureRejected", true)
        if (reserveActive) put("reserveActive", true)
        if (helpImprove) put("helpImprove", true)
        if (versionPollOff) put("versionPollOff", true)
        accountStatus?.let { put("accountStatus", it) }
    }

    companion object {
        /**
         * optString returns "" for an absent key, so absent and empty are treated alike here; a
         * field saved as "" comes back as null.
         */
        private fun org.json.JSONObject.strOrNull(k: String) = optString(k).takeIf { it.isNotEmpty() }
        /**
         * has() guards the read so an absent key stays null instead of becoming optLong's default
         * of 0; a present but non-numeric value still reads as 0.
         */
        private fun org.json.JSONObject.longOrNull(k: String): Long? = if (has(k)) optLong(k) else null
        private fun org.json.JSONObject.intOrNull(k: String): Int? = if (has(k)) optInt(k) else null
        /**
         * A key holding something other than an array reads as null. getString throws on a null
         * element inside the array.
         */
        private fun org.json.JSONObject.listOrNull(k: String): List<String>? {
            val a = optJSONArray(k) ?: return null
            return (0 until a.length()).map { a.getString(it) }
        }
        /**
         * Round-trip rules: a missing or empty "id" gets a fresh random UUID, so an entry saved
         * without one changes identity on every load until it is saved again. Missing strings and
         * empty strings both read back as null, which matches toJson skipping nulls. Missing ints
         * and longs read as null, except serverCount, which reads as 0.
         */
        fun fromJson(o: org.json.JSONObject): Subscription = Subscription(
            id = o.optString("id").takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString(),
            url = o.optString("url"),
            name = o.optString("name"),
            lastUpdated = o.longOrNull("lastUpdated"),
            serverCount = o.optInt("serverCount"),
            uploadBytes = o.longOrNull("uploadBytes"),
            downloadBytes = o.longOrNull("downloadBytes"),
            totalBytes = o.longOrNull("totalBytes"),
            expireAt = o.longOrNull("expireAt"),
            updateIntervalHours = o.intOrNull("updateIntervalHours"),
            webPageUrl = o.strOrNull("webPageUrl"),
            supportUrl = o.strOrNull("supportUrl"),
            announce = o.strOrNull("announce"),
            subInfoColor = o.strOrNull("subInfoColor"),
            subInfoText = o.strOrNull("subInfoText"),
            subInfoButtonText = o.strOrNull("subInfoButtonText"),
            subInfoButtonLink = o.strOrNull("subInfoButtonLink"),
            customUserAgent = o.strOrNull("customUserAgent"),
            routingDirectDomains = o.listOrNull("routingDirectDomains"),
            routingBlockDomains = o.listOrNull("routingBlockDomains"),
            logoUrl = o.strOrNull("logoUrl"),
            backgroundUrl = o.strOrNull("backgroundUrl"),
            providerName = o.strOrNull("providerName"),
            brandColor = o.strOrNull("brandColor"),
            username = o.strOrNull("username"),
            daysLeft = o.intOrNull("daysLeft"),
            isHidden = o.optBoolean("isHidden"),
            // Entries without the key default to auto-updating; only an explicit false turns it off.
            autoUpdate = o.optBoolean("autoUpdate", true),
            directives = o.optJSONObject("directives")
                ?.let { j -> j.keys().asSequence().associateWith { j.optString(it) } }
                ?: emptyMap(),
            routingProfile = o.strOrNull("routingProfile"),
            subState = o.strOrNull("subState"),
            subStateReason = o.strOrNull("subStateReason"),
            lastGoodUrl = o.strOrNull("lastGoodUrl"),
            customOrder = o.optBoolean("customOrder", false),
            updateOnOpen = o.optBoolean("updateOnOpen", false),
            fromPhone = o.optBoolean("fromPhone", false),
            signKey = o.strOrNull("signKey"),
            signatureRejected = o.optBoolean("signatureRejected", false),
            reserveActive = o.optBoolean("reserveActive", false),
            helpImprove = o.optBoolean("helpImprove", false),
            versionPollOff = o.optBoolean("versionPollOff", false),
            accountStatus = o.strOrNull("accountStatus"),
        )
    }
}
