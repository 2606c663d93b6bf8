package com.velnovel.app.core

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.sub.SubscriptionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Rebuild a subscription from already fetched response bodies.
 *
 * Each cached body is parsed as an xray JSON config, a single WireGuard .conf or
 * one link per line. The servers replace those of the subscription with the same
 * URL (or a new one), and the subscription itself is created or updated.
 */
internal suspend fun Importer.importCachedBody(
    url: String,
    name: String?,
    cached: List<String>,
    meta: JSONObject?,
): Importer.CachedOutcome = withContext(Dispatchers.IO) {
    val clean = url.trim()
    val label = name?.takeIf { it.isNotBlank() } ?: SubscriptionService.hostOf(clean)
    if (!clean.startsWith("http://", true) && !clean.startsWith("https://", true))
        // An address without an http or https scheme is rejected before any parsing, and every
        // cached body counts as dropped.
        return@withContext Importer.CachedOutcome(label!!, 0, cached.size, "url")
    val existing = repo.subscriptions.value.firstOrNull { it.url == clean }
    val subId = existing?.id ?: UUID.randomUUID().toString()

    // xray JSON first, else a WireGuard .conf, else one link per line.
    val parsed = ArrayList<Server>()
    var total = 0
    for (entry in cached) {
        // A leading byte order mark would stop the first line or brace from being recognised, so
        // it is removed, with any whitespace after it, before any check.
        val t = entry.trim().removePrefix("\uFEFF").trim()
        if (t.startsWith("{") || t.startsWith("[")) {
            // A malformed JSON body yields no servers instead of aborting the whole import.
            val bundle = runCatching { ConfigParser.parseXrayJsonConfigs(t) }.getOrElse { emptyList() }
            total += maxOf(1, bundle.size)
            for (e in bundle) parsed.add(Server.fromXrayJson(e, subId))
        } else if (ConfigParser.isSingleWgConf(t)) {
            total++
            val wgName = ConfigParser.wgConfName(t) ?: "WireGuard"
            Server.fromLink(t, wgName, subId)?.let { parsed.add(it) }
        } else {
            for (l in t.lines().map { it.trim() }.filter { it.isNotEmpty() }.also { total += it.size })
                Server.fromLink(l, subscriptionId = subId)?.let { parsed.add(it) }
        }
    }
    // When a link repeats, the first parsed entry wins, so the order of the cached bodies decides
    // which one is kept.
    val unique = parsed.distinctBy { it.link }
    // The dropped count compares every candidate entry found in the bodies with the unique servers,
    // so duplicate links across bodies also count toward it.
    val dropped = total - unique.size
    if (unique.isEmpty()) return@withContext Importer.CachedOutcome(label!!, 0, dropped, "empty")

    // Existing subscription, else the passed metadata, else a bare one.
    val base = existing
        ?: meta?.let { runCatching { Subscription.fromJson(it) }.getOrNull() }
        ?: Subscription(url = clean, name = label!!)

    // Replace this subscription's servers; links already owned by another
    // subscription are skipped, and matching old entries keep their state
    // but take the new group.
    var added = 0
    repo.updateServers { list ->
        val old = list.filter { it.subscriptionId == subId }.associateBy { it.link }
        val others = list.filter { it.subscriptionId != subId }
        // A link owned by another subscription stays with that owner and is left out of this one's
        // count.
        val otherLinks = others.map { it.link }.toSet()
        val fresh = unique.filter { it.link !in otherLinks }
            .map { n -> old[n.link]?.copy(serverGroup = n.serverGroup) ?: n }
        added = fresh.size
        others + fresh
    }

    val subName = (name?.takeIf { it.isNotBlank() }
        ?: base.name.takeIf { it.isNotBlank() }
        ?: label)!!.take(80)
    val sub = base.copy(
        id = subId, url = clean, name = subName,
        lastUpdated = base.lastUpdated ?: System.currentTimeMillis(),
        serverCount = added)
    repo.updateSubscriptions { list ->
        if (existing != null) list.map { if (it.id == subId) sub else it }
        else list + sub
    }
    Importer.CachedOutcome(sub.name, added, dropped)
}
