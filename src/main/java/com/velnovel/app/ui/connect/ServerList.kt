/*
 * Builds the server list's sections. A favorites section comes first when any server is marked
 * favorite, followed by country, flat or per-subscription sections according to the grouping mode.
 * Every section is ordered by one comparator built from the sort order and the ping results.
 * Favorites also stay in their regular section.
 */
package com.velnovel.app.ui.connect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.stringResource
import java.util.Locale

/**
 * NONE treats all servers as equal, and sortedWith is stable, so the input order is kept.
 */
private fun sortKey(order: SortOrder, pings: Map<String, PingResult>): Comparator<Server> = when (order) {
    SortOrder.NONE -> Comparator { _, _ -> 0 }
    SortOrder.NAME -> compareBy { it.name.lowercase(Locale.ROOT) }
    SortOrder.COUNTRY -> compareBy<Server> { it.country }.thenBy { it.name.lowercase(Locale.ROOT) }
    SortOrder.PING -> {
        // Rank: measured delay | unverified | failed | unknown.
        fun rank(s: Server): Int {
            // A server with no ping entry gets rank 3 and sorts after all measured, unverified and
            // failed ones.
            val r = pings[s.id] ?: return 3
            return when {
                r.delayMs == null -> 2
                r.isUnverified -> 1
                else -> 0
            }
        }
        // Within a rank, servers are ordered by delay, and a null delay counts as Int.MAX_VALUE.
        // For example, 40 ms sorts before 120 ms.
        compareBy<Server> { rank(it) }
            .thenBy { pings[it.id]?.delayMs ?: Int.MAX_VALUE }
    }
}

/**
 * Builds the visual sections of the server list for the given grouping mode
 * and per-mode sort order.
 */
fun buildSections(
    servers: List<Server>,
    subs: List<Subscription>,
    pings: Map<String, PingResult>,
    groupMode: String,
    order: SortOrder,
    favoritesTitle: String,
    keysTitle: String
): List<Section> {
    val cmp = sortKey(order, pings)
    val out = mutableListOf<Section>()

    val favs = servers.filter { it.isFavorite }
    if (favs.isNotEmpty()) {
        out.add(Section("fav", favoritesTitle, SectionKind.FAVORITES, favs.sortedWith(cmp)))
    }

    when (groupMode) {
        "country" -> {
            // groupBy keeps keys in first-seen order. Because the list is sorted first, countries
            // follow their best-ranked server.
            val groups = servers.sortedWith(cmp).groupBy { it.country }
            // Country mode: countries A→Z; in other modes keep the
            // ranking order (e.g. the top-ping country first).
            val keys = if (order == SortOrder.COUNTRY) groups.keys.sorted() else groups.keys.toList()
            for (c in keys) {
                val list = groups.getValue(c)
                // Lists from groupBy are never empty, so first() always has a server for the flag.
                out.add(Section("c:$c", "${list.first().countryFlag}  $c", SectionKind.COUNTRY, list))
            }
        }
        "flat" ->
            out.add(Section("all", "", SectionKind.ALL, servers.sortedWith(cmp)))
        else -> {
            val bySub = servers.groupBy { it.subscriptionId }
            // Descending on the boolean puts pinned subscriptions first. The stable sort keeps the
            // given order within each group.
            for (sub in subs.sortedByDescending { it.pinned }) {
                out.add(Section("s:${sub.id}", sub.name, SectionKind.SUBSCRIPTION,
                    (bySub[sub.id] ?: emptyList()).sortedWith(cmp), sub))
            }
            // Servers whose subscription id matches no listed subscription join the keys section
            // along with servers that have no subscription.
            val manual = servers.filter { s -> s.subscriptionId == null || subs.none { it.id == s.subscriptionId } }
            if (manual.isNotEmpty()) out.add(Section("keys", keysTitle, SectionKind.KEYS, manual.sortedWith(cmp)))
        }
    }
    return out
}

/** The app the window was opened with (provided as LocalContext at the window's root). */
@Composable
fun rememberApp(): HammerApp = LocalContext.current as HammerApp

/**
 * PLACEHOLDER for the Connect tab (HammerNavHost shows it for Tab.CONNECT): the Connect-tab
 * developer replaces this with the real screen, whose hero button calls [onHeroTriple] on a tap.
 */
@Composable
fun ConnectScreen(onHeroTriple: () -> Unit) {
    Text(stringResource(R.string.tab_connect))
}
