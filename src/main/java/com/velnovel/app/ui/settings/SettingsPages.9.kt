/*
 * Shows the visible servers grouped by country and provides helpers that add entries to a custom
 * routing rule list. GlobeScreen collects the server list and ping results as state. The country
 * groups are rebuilt whenever either changes, so pressing the radar button updates the ping
 * captions once results arrive. ruleEditorAdd parses and checks the user's input, then passes the
 * merged list to ruleEditorSave, which picks the Settings field by key.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Radar
import com.velnovel.app.R
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.servers.Section
import com.velnovel.app.ui.theme.Hammer

@Composable
fun GlobeScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val servers by app.repo.visible.collectAsState()
    val pingMap by app.ping.results.collectAsState()

    // Агрегация по стране: список серверов + лучший пинг (мин. задержка среди пропингованных).
    // Сортировка: страны с известным лучшим пингом — от быстрой к медленной; без данных — в конце.
    val groups = remember(servers, pingMap) {
        // Example: a country has A at 80 ms and B with no verifiedDelay. Its best is then (A, 80).
        // A country whose servers are all unmeasured gets null and sorts after every measured one,
        // because false orders before true.
        servers.groupBy { it.country }
            .map { (country, list) ->
                val best = list.mapNotNull { server -> pingMap[server.id]?.verifiedDelay?.let { server to it } }
                    .minByOrNull { it.second }
                Triple(country, list, best)
            }
            .sortedWith(compareBy({ it.third == null }, { it.third?.second ?: Int.MAX_VALUE }))
    }

    val title = stringResource(R.string.globe_title)

    SubScreen(
        title = title, onBack = { nav.pop() },
        action = {
            IconButton(onClick = { app.ping.pingAll(servers) }) {
                Icon(Lucide.Radar, null, tint = Hammer.colors.highlight, modifier = Modifier.size(16.dp))
            }
        },
    ) {
        if (servers.isEmpty()) {
            Text(
                stringResource(R.string.globe_no_servers),
                Modifier.padding(24.dp),
                color = Hammer.colors.secondaryText,
            )
            // Leaving the content lambda here skips the summary line and the country list.
            return@SubScreen
        }

        Text(
            "${groups.size} ${stringResource(R.string.globe_countries)} \u00b7 ${servers.size} ${stringResource(R.string.globe_servers)}",
            Modifier.padding(vertical = 8.dp),
            color = Hammer.colors.secondaryText,
        )
        SectionLabel(stringResource(R.string.globe_list_header))

        Group {
            // The search query and section are set before the tab is replaced, so the servers tab
            // opens already filtered to this country.
            groups.forEachIndexed { index, (country, list, best) ->
                val caption = "${list.size} ${stringResource(R.string.globe_servers)}" +
                    if (best != null) "  \u00b7  ${best.second} ms" else ""
                NavRow(
                    icon = Lucide.Globe,
                    title = country,
                    desc = caption,
                    onClick = {
                        // Открыть локации этой страны в списке серверов.
                        app.layout.setSearchQuery(country)
                        app.layout.select(Section.ALL_SERVERS)
                        nav.reset(Tab.SERVERS)
                    },
                )
                // Dividers go only between rows, never after the last row.
                if (index < groups.lastIndex) RowDivider()
            }
        }
    }
}


/**
 * Any key other than the three named ones writes customBlockIPs.
 */
internal fun ruleEditorSave(key: String, s: Settings, list: List<String>) {
    when (key) {
        "directIPs" -> s.customDirectIPs = list
        "directDomains" -> s.customDirectDomains = list
        "blockDomains" -> s.customBlockDomains = list
        else -> s.customBlockIPs = list
    }
}

internal fun ruleEditorAdd(
    isIp: Boolean,
    list: List<String>,
    input: MutableState<String>,
    geoWarn: MutableState<Boolean>,
    key: String,
    s: Settings,
) {
    // Commas, newlines and spaces all act as separators. For example, "a.com, b.com\nc.com"
    // becomes [a.com, b.com, c.com]. Blank input gives an empty list, and the current list is then
    // saved again without duplicates.
    val entries = input.value.split(',', '\n', ' ').map { it.trim() }.filter { it.isNotEmpty() }
    val kind = if (isIp) GeoRules.Kind.IP else GeoRules.Kind.SITE
    // Geo-селекторы должны подходить к виду правила (IP или сайт).
    if (entries.any { GeoRules.isGeo(it) && !GeoRules.isValidSelector(it, kind) }) {
        // On rejection nothing is saved and the input text is kept. This function never resets
        // geoWarn.
        geoWarn.value = true
        return
    }
    // Existing entries keep their order and new ones are appended. Duplicates are dropped: [a.com]
    // plus [b.com, a.com] gives [a.com, b.com].
    ruleEditorSave(key, s, (list + entries).distinct())
    // The input is cleared only after a successful save.
    input.value = ""
}
