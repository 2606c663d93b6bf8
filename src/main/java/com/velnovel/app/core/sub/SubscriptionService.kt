package com.velnovel.app.core.sub

import com.velnovel.app.core.ServerOrder
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.net.BlockBypass
import com.velnovel.app.core.net.FetchResult
import com.velnovel.app.core.net.SubError
import com.velnovel.app.core.net.SubscriptionFetcher
import com.velnovel.app.core.panel.AppApiUrl
import com.velnovel.app.core.panel.PanelFeatures
import com.velnovel.app.core.panel.SubSignature
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.store.Repository
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Adds / refreshes subscriptions: a subscription is itself a server list.
 * Servers are matched by link value, so a refresh keeps the stored rows
 * (and with them the user's selection).
 */
class SubscriptionService(
    private val repo: Repository,
    private val fetcher: SubscriptionFetcher,
    private val settings: Settings,
    private val onRefreshed: (Subscription) -> Unit = {},
) {
    companion object {
        const val PLACEHOLDER = "Subscription"

        /** Name fragments that mark a provider-written server name; such names
         *  follow the provider on refresh instead of being kept. */
        private val FRAGMENT_TAILS = listOf("serverDescription=", "serverGroup=", "serverRole=")

        /** Upper bound for each direct attempt while walking the address list;
         *  a lower subscription timeout wins. */
        const val FALLBACK_WAIT_SEC = 9

        /** How often the main address is given another chance once a fallback answered. */
        const val MAIN_RETRY_MS = 24 * 3600_000L

        /**
         * An unparsable URL is returned whole as its own "host".
         */
        fun hostOf(url: String) = runCatching { URL(url).host }.getOrDefault(url)

        fun displayName(sub: Subscription): String {
            // Auto names give way to the provider's name when it has one.
            val auto = sub.name.isBlank() || sub.name == PLACEHOLDER || sub.name == hostOf(sub.url)
            // providerName replaces only automatic names: blank, the placeholder, or the bare
            // host. A name the user typed always wins.
            return (if (auto) sub.providerName?.takeIf { it.isNotBlank() } else null)
                ?: sub.name.ifBlank { hostOf(sub.url) }
        }
    }

    /** Supplies the id of the server currently in use; it is never dropped
     *  together with a subscription's start keys. */
    var liveServerId: () -> String? = NoLiveServerId

    data class RefreshOutcome(
        val subscription: Subscription,
        /** Servers shown after the refresh: the stored count when the state
         *  verdict kept the existing list, else the fetched count. */
        val serverCount: Int,
        val skippedSchemes: List<String>,
    )

    /** Fetches, merges and remembers. [name] empty → profile-title / host. */
    suspend fun add(
        url: String,
        name: String?,
        userAgent: String? = null,
        keepIfUnreachable: Boolean = false,
        /** Publisher key stored before the first fetch, so that fetch is
         *  already judged against it. */
        signKey: String? = null,
        /** Fallback mirrors installed before the first fetch. */
        mirrors: List<String> = emptyList(),
    ): RefreshOutcome {
        val clean = url.trim()
        // Adding a URL that is already stored refreshes it instead of minting a duplicate.
        val existing = repo.subscriptions.value.firstOrNull { it.url == clean }
        val sub = existing
            ?: (repo.addSubscription(clean, name?.ifBlank { null } ?: PLACEHOLDER, userAgent)
                ?: throw SubError.InvalidUrl)

        // Seed the mirror list before the first fetch so a blocked main is
        // survivable from this very attempt. A `fallback-url` the answer itself
        // carries replaces all of this from refresh onwards.
        val seeded = SubscriptionUrls.fallbackUrls(mirrors.joinToString(","), clean)
        /**
         * Mirrors are only seeded when the row has no fallback-url yet, so the provider's own list
         * is never overwritten.
         */
        if (seeded.isNotEmpty() && sub.directives["fallback-url"] == null) {
            repo.updateSubscriptions { list ->
                list.map { if (it.id == sub.id) it.copy(
                    directives = it.directives + ("fallback-url" to seeded.joinToString(","))) else it }
            }
        }
        // Same for the publisher key, so a signed subscription is judged
        // from its very first fetch.
        if (SubSignature.decodeKey(signKey) != null) {
            repo.updateSubscriptions { list ->
                list.map { if (it.id == sub.id) it.copy(signKey = signKey!!.trim()) else it }
            }
        }

        return try {
            refresh(sub.id, allowBypass = true)
        } catch (e: Exception) {
            // The stub is only removed for a URL that was not stored before, and only when it
            // never loaded. A bypassable failure with keepIfUnreachable leaves the stub for a
            // later retry.
            if (!(keepIfUnreachable && BlockBypass.applies(e)) && existing == null) {
                // keepIfUnreachable only covers failures BlockBypass applies to.
                // A first fetch that never succeeded must leave no
                // half-added stub (empty name, no servers) behind.
                val stub = repo.subscription(sub.id)
                // The row is re-read, because a concurrent refresh may have loaded it meanwhile; a
                // row that has loaded survives the failure.
                if (stub?.lastUpdated == null) repo.removeSubscription(sub.id)
            }
            throw e
        }
    }

    /**
     * Retries every subscription that never loaded (no lastUpdated). A success
     * drops the start keys recorded for its URL. Returns how many servers
     * were added.
     */
    suspend fun refreshNeverLoaded(): Int {
        var added = 0
        for (s in repo.subscriptions.value.filter { it.lastUpdated == null }) {
            // A failure is left for the next due refresh.
            runCatching { refresh(s.id, allowBypass = false) }.onSuccess { o ->
                added += o.serverCount
                HLog.i("Subscription", "loaded '${o.subscription.name}' through the tunnel")
                // This runs only after a successful load, so loose copies stay usable while the
                // subscription is still unreachable. The current selection is kept.
                dropStartKeys(s.url, settings.selectedServerId)
            }
        }
        return added
    }

    /** Records the links that a subscription URL contributed as loose servers. */
    fun rememberStartKeys(subUrl: String, links: List<String>) {
        settings.setStartKeys(subUrl.trim(), links)
    }

    /**
     * Removes the loose servers recorded as start keys of [subUrl], except
     * [keepSelected] and the live server, then forgets the keys. If the
     * selection vanished, the subscription's first server (or else the first
     * server at all) is selected.
     */
    fun dropStartKeys(subUrl: String, keepSelected: String?) {
        val links = settings.startKeys(subUrl.trim()).toSet()
        if (links.isEmpty()) return
        // The live server is kept even when it is a start key, so dropping never removes the
        // connection in use.
        val keep = setOfNotNull(keepSelected, liveServerId())
        repo.updateServers { list ->
            list.filter { !(it.link in links && it.subscriptionId == null && it.id !in keep) }
        }
        settings.setStartKeys(subUrl.trim(), emptyList())
        val sel = settings.selectedServerId
        // The new selection prefers the first server of this subscription. If no row matches the
        // URL, subId is null, and the search then hits the first loose server.
        if (sel != null && repo.servers.value.none { it.id == sel }) {
            val subId = repo.subscriptions.value.firstOrNull { it.url == subUrl.trim() }?.id
            val anchor = repo.servers.value.firstOrNull { it.subscriptionId == subId }
                ?: repo.servers.value.firstOrNull()
            settings.selectedServerId = anchor?.id
        }
    }

    /**
     * Fetches, verifies and applies one subscription. [allowBypass] lets the
     * final fetch attempt use the tunnel bypass; background callers pass false.
     */
    suspend fun refresh(subId: String, allowBypass: Boolean = false): RefreshOutcome =
        withContext(Dispatchers.IO) {
        val sub = repo.subscription(subId) ?: throw SubError.InvalidUrl
        val (r, servedUrl) = fetchWithFallback(sub, allowBypass)
        // A deletion can land while the fetch is in flight; if the row is
        // gone, this result has no owner and must not be applied.
        if (repo.subscription(subId) == null) throw SubError.InvalidUrl
        val verified = SubSignature.judge(
            repo.subscription(subId)?.signKey, r.directives, r.headers,
            r.rawBody)
        if (verified is SubSignature.Verdict.Reject) {
            // The row stays, with its signKey intact and signatureRejected set.
            repo.updateSubscriptions { list ->
                list.map { if (it.id == subId) it.copy(signatureRejected = true) else it }
            }
            HLog.w("Subscription",
                "answer for '${sub.name}' failed its signature check — not applied")
            throw SubError.Unsigned
        }
        // Any verdict other than Reject is assumed to be Accept here; the key it carries may be
        // null for an unsigned subscription.
        val signKey = (verified as SubSignature.Verdict.Accept).key
        val verdict = SubState.evaluate(r.subState, r.servers)
        if (!verdict.keepExisting) {
            // An empty or expired answer that does not keep the list throws before merge or
            // metadata. The stored servers and lastUpdated stay as they were.
            if (verdict.servers.isEmpty()) throw SubError.Empty // empty/expired → leave list intact
            merge(sub, verdict.servers)
        }
        var updated = applyMetadata(sub, r, verdict, servedUrl, signKey)
        if (updated.hasFeature("info")) updated = fetchAccountInfo(updated)
        HLog.i("Subscription", "refreshed '${updated.name}': ${verdict.servers.size} servers" +
            (if (SubState.isBlocking(updated.subState)) ", state=${updated.subState}" else ""))
        // Observer failures must not fail the refresh.
        runCatching { onRefreshed(updated) }
        // This mirrors serverCount as stored by applyMetadata, so callers see the count the user
        // sees.
        RefreshOutcome(updated, if (verdict.keepExisting) updated.serverCount else
            verdict.servers.size, r.skippedSchemes)
    }

    /**
     * Fetches [sub], walking its address list when there is more than one
     * address: each address is tried directly with a short timeout, and only
     * when all fail is the first one tried again with [allowBypass]. Returns
     * the result with the address that answered.
     */
    private fun fetchWithFallback(
        sub: Subscription,
        allowBypass: Boolean = false,
    ): Pair<FetchResult, String> {
        val now = System.currentTimeMillis()
        // The main address is only reconsidered once a fallback has answered before and more than
        // 24 hours (86,400,000 ms) have passed since the last try.
        val mainDue = sub.lastGoodUrl != null &&
            now - settings.mainTriedAt(sub.id) > MAIN_RETRY_MS
        val order = SubscriptionUrls.fetchOrder(
            sub.url, sub.fallbackUrls, sub.lastGoodUrl, mainDue)

        // A single address skips the walk: one ordinary fetch, with the bypass allowed when the
        // caller allowed it, and no main-retry timestamp is written.
        if (order.size == 1)
            return fetcher.fetch(sub.url, sub.id, sub.customUserAgent,
                allowBypass = allowBypass) to sub.url

        // The timestamp is written before the walk, so a failed walk still waits MAIN_RETRY_MS
        // before the main address is put first again.
        settings.setMainTriedAt(sub.id, now)
        var mainError: Exception? = null
        // Kept so the final report names the failure that started the walk,
        // not a later one.
        var firstError: Exception? = null
        // Every address in the order gets one direct attempt, capped at FALLBACK_WAIT_SEC. With a
        // subscription timeout of 5 that is 5 seconds each, and with 30 it is 9. The first answer
        // wins.
        for (current in order) {
            try {
                return fetcher.fetch(current, sub.id, sub.customUserAgent,
                    minOf(settings.subscriptionTimeout, FALLBACK_WAIT_SEC),
                    directOnly = true) to current
            } catch (e: Exception) {
                if (firstError == null) firstError = e
                if (current == sub.url) mainError = e
                // Only transport failures, device limits and 3xx–5xx answers
                // send the walk on when the main address fails.
                val bypassable = e is IOException ||
                    e is SubError.DeviceLimit ||
                    (e is SubError.Http && e.code in 300..599)
                // A non-transport failure of the main address, such as a parse or signature error,
                // ends the walk at once. The same failure on a mirror only moves the walk on.
                if (!bypassable && current == sub.url) throw e
                HLog.i("Subscription",
                    "${SubscriptionUrls.hostLabel(current)} " +
                    "failed directly (${e.message ?: e.javaClass.simpleName}) — " +
                    "trying the next address")
            }
        }
        // When every direct attempt failed, the first address in the order is retried once more
        // without the short cap. Only this attempt may use the bypass.
        val stalled = order.first()
        return try {
            fetcher.fetch(stalled, sub.id, sub.customUserAgent,
                allowBypass = allowBypass) to stalled
        } catch (e: Exception) {
            // A transport failure of this last attempt would mask the direct
            // failures that caused it; surface those instead.
            throw if (e is IOException)
                mainError ?: firstError ?: e else e
        }
    }

    /**
     * Refreshes every subscription, each on its own coroutine so one slow host
     * cannot starve the rest, and sums their server counts.
     */
    suspend fun refreshAll(): Int = coroutineScope {
        repo.subscriptions.value
            .map { s ->
                async {
                    try {
                        refresh(s.id).serverCount
                    } catch (e: Exception) {
                        // Cancellation is rethrown so the scope can cancel. Any other failure
                        // counts as 0 servers and does not cancel the sibling refreshes.
                        if (e is CancellationException) throw e
                        0
                    }
                }
            }
            .awaitAll()
            .sum()
    }

    /**
     * Refresh subscriptions that opted into auto-refresh AND are stale.
     * [Subscription.updateIntervalHours] is the minimum spacing (24h when unset).
     * Swallows per-subscription errors so one bad host doesn't stop the rest.
     */
    suspend fun refreshDue() {
        val now = System.currentTimeMillis()
        // A refresh-on-open subscription is always due.
        repo.subscriptions.value
            .filter { it.autoUpdate || settings.subAutoUpdateAll || it.updateOnOpen }
            .forEach { sub ->
                val hours = sub.updateIntervalHours?.coerceAtLeast(1) ?: 24
                // The interval is at least 1 hour. With the default of 24 hours, a refresh at
                // 10:00 is due again after 10:00 the next day.
                val due = sub.updateOnOpen || sub.lastUpdated == null ||
                    now - sub.lastUpdated > hours * 60L * 60 * 1000
                if (due) try {
                    refresh(sub.id, allowBypass = false)
                } catch (e: Throwable) { if (e is CancellationException) throw e }
            }
    }

    /**
     * Refresh every subscription that asked to be updated when the app opens.
     * Swallows per-subscription errors so one bad host doesn't break the rest.
     * Returns how many refreshed.
     */
    suspend fun refreshPending(): Int {
        var n = 0
        repo.subscriptions.value.filter { it.updateOnOpen }.forEach { sub ->
            try {
                refresh(sub.id, allowBypass = false)
                n++
            } catch (e: Throwable) { if (e is CancellationException) throw e
                HLog.w("Subscription", "pending refresh of '${sub.name}' failed: ${e.message}")
            }
        }
        return n
    }

    /**
     * Replaces the servers of [sub] with [fetched], matched by [Server.link]:
     * a link that was already stored keeps its row (and its name, unless the
     * name was provider-written), new links join the subscription. Links owned
     * by other entries are skipped. The subscription's block stays where it
     * was in the list; a custom order is carried over via [ServerOrder.mergeFetched].
     */
    private fun merge(sub: Subscription, fetched: List<Server>) {
        val prevSelectedId = settings.selectedServerId
        val prevSelected = repo.server(prevSelectedId)
        repo.updateServers { servers ->
            // A subscription deleted meanwhile must not get its servers back.
            if (repo.subscription(sub.id) == null) return@updateServers servers
            val byLink = servers.filter { it.subscriptionId == sub.id }.associateBy { it.link }
            val others = servers.filterNot { it.subscriptionId == sub.id }
            // A link already owned by another entry stays there; the
            // subscription merely becomes smaller.
            val ownedLinks = others.map { it.link }.toSet()
            // Duplicate links inside one answer collapse to their first occurrence, so a link
            // never occurs twice in the list.
            val freshUnique = fetched.filter { it.link !in ownedLinks }.distinctBy { it.link }
            val fresh = freshUnique.map { n ->
                val old = byLink[n.link]
                if (old != null) {
                    // A name carrying a provider fragment tail follows the
                    // provider; names the user set themselves survive.
                    val provider = FRAGMENT_TAILS.any { it in old.name }
                    // Only the name follows a rule; description, group and role always follow the
                    // provider. The row id is kept, so the selection survives.
                    old.copy(name = if (provider) n.name else old.name,
                        serverDescription = n.serverDescription,
                        serverGroup = n.serverGroup, serverRole = n.serverRole)
                } else n.copy(subscriptionId = sub.id)
            }
            val carriesCustomOrder =
                repo.subscription(sub.id)?.customOrder ?: false
            // With a custom order, the fresh servers are arranged by the links as previously
            // stored; ServerOrder.mergeFetched places the new ones.
            val reconciled = if (carriesCustomOrder) {
                val mine = servers.filter { it.subscriptionId == sub.id }
                ServerOrder.mergeFetched(fresh, mine.map { it.link })
            } else fresh
            // The subscription's block is reinserted where it was. "before" counts only foreign
            // rows ahead of the old block, so the new rows land right after those rows even when
            // the block grows or shrinks.
            val start = servers.indexOfFirst { it.subscriptionId == sub.id }
            // No row of this subscription exists yet, so its servers are appended after everything
            // else.
            if (start < 0) others + reconciled
            else {
                val before = servers.take(start).count { it.subscriptionId != sub.id }
                others.run { take(before) + reconciled + drop(before) }
            }
        }
        // A vanished selection is replaced via SelectionKeeper among the visible servers.
        if (prevSelected != null && repo.server(prevSelected.id) == null) {
            val vis = repo.visible.value
            val target = SelectionKeeper.replacement(prevSelected, vis)
            settings.selectedServerId = target.serverId
            target.groupKey?.let { settings.selectedGroup = it }
        } else if (prevSelectedId == null) {
            settings.selectedServerId = repo.servers.value.firstOrNull()?.id
        }
    }


    private fun applyMetadata(
        sub: Subscription,
        r: FetchResult,
        verdict: SubState.Verdict,
        servedUrl: String,
        verifiedKey: String?,
    ): Subscription { var updated = sub
        // Parsed before the update. An absent routing link yields null and keeps the stored
        // profile; Off clears it.
        val linkedRouting = RoutingProfile.parseLink(r.directives["routing"])
        repo.updateSubscriptions { list ->
            list.map { s ->
                if (s.id != sub.id) s else {
                    // A move announced as url+domain pulls the sub to the
                    // new home; otherwise it stays put.
                    val newUrl = SubscriptionUrls.migrated(s.url, r.newUrl, r.newDomain)
                    // The move also changes the key used for start keys and the duplicate check in
                    // add.
                    s.copy(
                        url = newUrl,
                        name = r.profileTitle?.takeIf(String::isNotBlank).let { title ->
                            // Auto names track the provider (renames follow
                            // it); explicit names are the user's.
                            if (title != null && (s.name == PLACEHOLDER || s.name.isBlank() ||
                                // A host name is auto as well until the
                                // first successful refresh.
                                (s.lastUpdated == null && s.name == hostOf(s.url)))) title
                            else s.name.takeUnless { it == PLACEHOLDER || it.isBlank() } ?: hostOf(s.url)
                        },
                        lastUpdated = System.currentTimeMillis(),
                        // The displayed count is the visible one — the stored
                        // count when the verdict kept the existing list.
                        serverCount = if (verdict.keepExisting) s.serverCount else verdict.servers.size,
                        // Quota fields are only overwritten when the response
                        // supplied them. An expiry of 0 means "no expiry".
                        uploadBytes = r.uploadBytes ?: s.uploadBytes,
                        downloadBytes = r.downloadBytes ?: s.downloadBytes,
                        totalBytes = r.totalBytes ?: s.totalBytes,
                        expireAt = when { r.expireAt == null -> s.expireAt
                            // An expiry of 0 clears the stored one. A null expiry keeps it.
                            r.expireAt != 0L -> r.expireAt
                            else -> null },
                        updateIntervalHours = r.updateIntervalHours ?: s.updateIntervalHours,
                        webPageUrl = r.webPageUrl ?: s.webPageUrl,
                        supportUrl = r.supportUrl ?: s.supportUrl,
                        announce = r.announce,
                        subInfoColor = r.subInfoColor,
                        subInfoText = r.subInfoText,
                        subInfoButtonText = r.subInfoButtonText,
                        subInfoButtonLink = r.subInfoButtonLink,
                        customUserAgent = r.customUserAgent ?: s.customUserAgent,
                        routingDirectDomains = r.routingDirectDomains ?: s.routingDirectDomains,
                        routingBlockDomains = r.routingBlockDomains ?: s.routingBlockDomains,
                        logoUrl = r.logoUrl ?: s.logoUrl,
                        backgroundUrl = r.backgroundUrl ?: s.backgroundUrl,
                        providerName = r.providerName ?: s.providerName,
                        brandColor = r.brandColor ?: s.brandColor,
                        username = r.username ?: s.username,
                        // 0 is the panel's "no expiry" — no days to show.
                        daysLeft = r.daysLeft ?: when {
                            // A daysLeft in the answer wins. Otherwise an expiry of 0 clears the
                            // count, and a missing expiry keeps it.
                            r.expireAt != null && r.expireAt == 0L -> null
                            else -> s.daysLeft
                        },
                        // Replaced wholesale on each refresh. `routing` is
                        // consumed above, so it's excluded here.
                        directives = r.directives.filterKeys { it != "routing" },
                        // Without a routing link in the answer the stored profile stays.
                        routingProfile = when (linkedRouting) {
                            is RoutingProfile.Link.Add -> linkedRouting.json
                            RoutingProfile.Link.Off -> null
                            null -> s.routingProfile },
                        subState = verdict.state,
                        // A blocking state shows the answer's text, or else
                        // the verdict's own reason.
                        subStateReason = if (SubState.isBlocking(verdict.state)) r.subInfoText ?: verdict.stubReason
                            else null,
                        // Remember a fallback address that answered.
                        lastGoodUrl = servedUrl.takeIf { it != s.url && it != newUrl },
                        // The key this refresh was verified against.
                        signKey = verifiedKey, signatureRejected = false,
                        // Stays on only while the panel still offers the reserve feature.
                        reserveActive = s.reserveActive &&
                            PanelFeatures
                                .of(r.directives).contains("reserve")).also { updated = it }
                }
            }
        }
        // Fragmentation directives only ever switch fragmenting on; the
        // provider's length and interval ride along.
        if (r.fragmentEnabled == true && !settings.enableFragment) {
            settings.enableFragment = true
            r.fragmentLength?.let { settings.fragmentLength = it }
            r.fragmentInterval?.let { settings.fragmentInterval = it }
        }
        // A collapsed section reopens when the subscription can no longer
        // collapse or the answer asks to expand it now.
        val skey = "s:${sub.id}"
        // The key format "s:<id>" must match the one used for collapsedSections elsewhere.
        if (skey in settings.collapsedSections && (!updated.collapsible ||
                Directives.bool(r.directives["subscriptions-expand-now"]) == true))
            settings.collapsedSections = settings.collapsedSections - skey
        // Retract withdrawn provider settings first, THEN apply the current ones.
        ProviderSettings.dropWithdrawn(sub.directives, r.directives, settings)
        ProviderSettings.apply(r.directives, settings)
        return updated
    }

    /**
     * Reads the panel's account info and fills the account fields the
     * subscription answer left empty. Any non-200 answer or error leaves the
     * subscription as it was.
     */
    private fun fetchAccountInfo(sub: Subscription): Subscription {
        /** `org.json` returns 0 for a missing/null number; distinguish "absent". */
        fun optLongOrNull(j: JSONObject, k: String): Long? =
            if (j.has(k) && !j.isNull(k)) j.optLong(k) else null

        try {
            val res = fetcher.appRequest("GET",
                AppApiUrl.info(sub.activeUrl), null, sub.customUserAgent)
            // Any answer other than 200 leaves the subscription untouched, with no partial
            // overlay.
            if (res.code != 200) return sub
            val j = JSONObject(res.body)
            // Re-find the row at commit time: a row deleted meanwhile gets no
            // overlay, and the original is returned.
            var current = sub
            repo.updateSubscriptions { list ->
                list.map { s ->
                    if (s.id != sub.id) return@map s
                    // Status is always replaced, lowercased, and set to null when the answer lacks
                    // it.
                    val status = j.optString("status").trim().lowercase(Locale.ROOT).ifEmpty { null }
                    // Used traffic is only taken when the answer carried no
                    // upload figure of its own.
                    val used = s.downloadBytes
                        ?: optLongOrNull(j, "usedTrafficBytes")?.takeIf { it >= 0 && s.uploadBytes == null }
                    val quota = s.totalBytes
                        ?: optLongOrNull(j, "trafficLimitBytes")?.takeIf { it > 0 }
                    val expire = s.expireAt
                        ?: optLongOrNull(j, "expireAt")?.let { SubscriptionFetcher.epochSeconds(it.toString()) }
                    // A missing or negative daysLeft leaves the field null.
                    val days = s.daysLeft ?: if (j.has("daysLeft")) j.optInt("daysLeft", -1).takeIf { it >= 0 } else null
                    s.copy(
                        downloadBytes = used, totalBytes = quota,
                        expireAt = expire, daysLeft = days, accountStatus = status,
                    ).also { current = it }
                }
            }
            return current
        } catch (_: Throwable) { return sub }
    }

    /**
     * Treat [text] as one WireGuard config or a URI list. A single
     * wg-quick `[Interface]`/`[Peer]` conf imports as one entry (keeping its
     * line breaks); anything else is split per line.
     */
    fun importText(text: String, wgName: String = "WireGuard"): Int {
        val trimmed = text.trim()
        // A single wg-quick conf is parsed whole, since splitting it by line would break it apart.
        // Its own name wins over wgName.
        val parsed = if (ConfigParser.isSingleWgConf(trimmed)) {
            listOfNotNull(Server.fromLink(trimmed, ConfigParser.wgConfName(trimmed) ?: wgName))
        } else {
            trimmed.lines().mapNotNull { Server.fromLink(it.trim()) }
        }
        var n = 0
        // Only rows that addServer accepts are counted, so duplicates rejected there do not add to
        // the total.
        parsed.forEach { if (repo.addServer(it)) n++ }
        if (settings.selectedServerId == null) settings.selectedServerId = repo.servers.value.firstOrNull()?.id
        return n
    }
}
