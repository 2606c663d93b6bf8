/*
 * Renders the routing section's three pickers (mode, sort order and home-region override) into the
 * caller's column, with a RowDivider between each. Each picker turns the current Settings value
 * into a selected index and writes the chosen list entry back to Settings in its callback.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable

import com.velnovel.app.R
import com.velnovel.app.core.model.CountryInfo
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.green

/** Routing section body: mode picker, sort order, manual home-region override */
internal class RoutingModesContent(
    private val settings: Settings,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val modes = RoutingMode.entries
        // Labels match modes by position only, because the picked index is read back as modes[it].
        // So this list must follow the declaration order of RoutingMode.entries and hold one label
        // per entry.
        val modeOptions = listOf(
            Option(stringResource(R.string.routing_proxy_all)),
            Option(stringResource(R.string.routing_bypass_lan)),
            Option(stringResource(R.string.routing_bypass_lan_cn)),
            Option(stringResource(R.string.routing_custom)),
        )
        PickerRow(
            title = stringResource(R.string.routing_mode),
            desc = stringResource(R.string.desc_routing_mode),
            options = modeOptions,
            selected = modes.indexOf(settings.routingMode),
            icon = Icons.AutoMirrored.Filled.CallSplit,
            tint = green,
        ) { settings.routingMode = modes[it] }
        RowDivider()
        val sortOrders = SortOrder.entries
        // The same positional rule applies here: the chosen index is read back as sortOrders[it],
        // so these labels must follow the order of SortOrder.entries.
        val sortOptions = listOf(
            Option(stringResource(R.string.sort_name)),
            Option(stringResource(R.string.sort_ping)),
            Option(stringResource(R.string.sort_country)),
            Option(stringResource(R.string.sort_without)),
        )
        PickerRow(
            title = stringResource(R.string.settings_sort_order),
            desc = stringResource(R.string.desc_sort_order),
            options = sortOptions,
            selected = sortOrders.indexOf(settings.sortOrder),
            icon = Icons.AutoMirrored.Filled.List,
        ) { settings.sortOrder = sortOrders[it] }
        RowDivider()
        // Manual home-region override: "" = auto-detect.
        val regions = listOf(
            "", "RU", "BY", "KZ", "UZ", "IR", "CN", "TM", "TR", "UA",
            "AZ", "KG", "TJ", "AE", "PK", "EG", "VN", "MM",
        )
        // The first, empty code builds the auto-detect option, whose second field can carry the
        // detected country. Every other code is shown as its flag, two spaces, then the code.
        val regionOptions = regions.map { code ->
            if (code.isEmpty()) {
                // An empty detected value is passed as null, so the auto option then shows no
                // detected country.
                val detected = settings.homeCountryDetected
                Option(
                    stringResource(R.string.home_region_auto),
                    if (detected.isEmpty()) null else detected,
                )
            } else {
                Option(CountryInfo.flagEmoji(code) + "  " + code)
            }
        }
        // An override that is not in the list gives an indexOf of -1, which coerceAtLeast turns
        // into 0. A stored "FR", for example, shows as auto. When homeCountry is non-null,
        // valueOverride shows its flag and code as the row's value.
        PickerRow(
            title = stringResource(R.string.settings_home_region),
            desc = stringResource(R.string.desc_home_region),
            options = regionOptions,
            selected = regions.indexOf(settings.homeRegionOverride).coerceAtLeast(0),
            icon = Icons.Filled.Home,
            tint = amber,
            valueOverride = settings.homeCountry?.let {
                "${CountryInfo.flagEmoji(it)} $it"
            },
        ) { settings.homeRegionOverride = regions[it] }
    }
}
