/*
 * Builds the rows of the server list. `entries` turns one section's servers into single-server
 * rows and group rows. `serverSections` adds a header item per section to a lazy list and, unless
 * the section is collapsed, one item per entry. An expanded group is followed by its members,
 * inset under the group row. Each item key joins the section key with a server id or group key, so
 * rows keep their identity in the lazy list. The selection is either one server id or a group key.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.ping.PingResult

/**
 * A section's items flattened into renderable rows. Non-subscription sections, and
 * subscriptions without any groups, stay flat: one [Entry.One] per server. Otherwise each
 * group collapses into a single [Entry.Group] row at the position of its first member.
 */
fun entries(sec: Section): List<Entry> {
    // Only subscription sections are grouped, even if servers elsewhere carry a group key.
    if (sec.kind != SectionKind.SUBSCRIPTION) return sec.servers.map { Entry.One(it) }
    val groups = ServerGroups.groups(sec.servers)
    if (groups.isEmpty()) return sec.servers.map { Entry.One(it) }

    val out = ArrayList<Entry>()
    // Keys of groups already emitted, so each group yields exactly one row, placed at its first
    // member. For example, servers a(g1), b, c(g1) become [Group g1 {a, c}, One b].
    val done = HashSet<String>()
    for (s in sec.servers) {
        // A server with no key, or a key missing from `groups`, stays a single row.
        val g = ServerGroups.keyOf(s)?.let { groups[it] }
        when {
            g == null -> out += Entry.One(s)
            g.key in done -> {} // rest of this group already emitted inline below
            else -> {
                done += g.key
                // Member order from the section itself.
                val members = sec.servers.filter { ServerGroups.keyOf(it) == g.key }
                out += Entry.Group(ServerGroups.Group(g.key, g.subscriptionId, g.code, members))
            }
        }
    }
    return out
}

/** One header item per section (none in [SectionKind.ALL]) plus its rows, hidden when
 * collapsed. A non-empty [selectedGroup] marks that group's row selected instead of a
 * single server row.
 *
 * Groups whose keys are in [expandedGroups] also list their members, inset below the
 * group row.
 */
fun LazyListScope.serverSections(
    sections: List<Section>,
    collapsed: Set<String>,
    pings: Map<String, PingResult>,
    selectedId: String?,
    checking: Boolean,
    selectedGroup: String = "",
    expandedGroups: Set<String> = emptySet(),
) {
    for (sec in sections) {
        val sub = sec.sub
        // A subscription that is not collapsible ignores its entry in `collapsed`. Plain sections
        // without `sub` always honour it.
        val isCollapsed = sec.key in collapsed && (sub?.collapsible ?: true)
        // The header item is added even in ALL mode, where it draws nothing.
        item(key = "h:${sec.key}") {
            when {
                sub != null -> SubscriptionHeader(sub, sec.servers.size, isCollapsed, sec.key)
                sec.kind == SectionKind.ALL -> Unit // mode=all: no headers at all
                else -> PlainHeader(sec.title, sec.servers.size, isCollapsed, sec.key)
            }
        }
        if (!isCollapsed) {
            val list = entries(sec)
            list.forEachIndexed { i, e ->
                val first = i == 0
                // `first` and `last` count top-level entries, so members of an expanded group do
                // not shift them.
                val last = i == list.lastIndex
                when (e) {
                    is Entry.One -> item(key = "${sec.key}/${e.server.id}") {
                        // While a group is selected, no standalone row shows as selected.
                        val sel = e.server.id == selectedId && selectedGroup.isEmpty()
                        ServerRow(
                            s = e.server,
                            ping = pings[e.server.id],
                            selected = sel,
                            checking = checking,
                            first = first,
                            last = last,
                        )
                    }
                    is Entry.Group -> {
                        // Top level shows the group row alone; its members follow only
                        // when the group is expanded.
                        val open = e.group.key in expandedGroups
                        // The group row is marked selected only when `selectedGroup` equals its
                        // key.
                        item(key = "${sec.key}/g:${e.group.key}") {
                            GroupRow(
                                e.group,
                                pings,
                                e.group.key == selectedGroup,
                                open,
                                checking,
                                first,
                                last && !open,
                            )
                        }
                        // Member keys nest under the group key. This keeps them distinct from the
                        // same server's key as a standalone row.
                        if (open) e.group.members.forEachIndexed { j, s ->
                            item(key = "${sec.key}/g:${e.group.key}/${s.id}") {
                                // Expanded members are inset under their group row.
                                Box(
                                    modifier = Modifier.padding(start = 16.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    ServerRow(
                                        s = s,
                                        ping = pings[s.id],
                                        selected = s.id == selectedId && selectedGroup != e.group.key,
                                        checking = checking,
                                        first = false,
                                        last = last && j == e.group.members.lastIndex,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
