/*
 * Renders country groups as tappable rows in a column, with a divider between each pair of rows.
 * Each group gives a country label, its servers and an optional best server paired with an Int.
 * The best server drives the subtitle, the ping pill and which server a tap connects to. A tap
 * asks the app's coordinator to connect, then resets the navigator to the connect tab.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.Navigator
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.connect.PingPill
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.Hammer

// One row per country; tapping it connects to the group's fastest server, or its first one.
@Composable
internal fun ColumnScope.GlobeServerRows(
    groups: List<Triple<String, List<Server>, Pair<Server, Int>?>>,
    app: HammerApp,
    nav: Navigator,
    pings: State<Map<String, PingResult>>,
) {
    // Every group must hold at least one server, since `servers.first()` is called for the flag
    // and for the fallback target.
    groups.forEachIndexed { i, (country, servers, best) ->
        if (i > 0) RowDivider()
        // The click lambda is remembered on best, servers, app and nav, so it is rebuilt only when
        // one of them changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(best, servers, app, nav) {
                    {
                        app.coordinator.connect(best?.first ?: servers.first())
                        // Navigation is reset only after the connect call has been issued.
                        nav.reset(Tab.CONNECT)
                    }
                })
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(servers.first().countryFlag, fontSize = 24.sp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the text take the leftover width, so the ping pill stays at the row's
            // end.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = country,
                    color = Hammer.colors.primaryText,
                    fontWeight = FontWeight.SemiBold,
                )
                // For 3 servers with best "X" this reads "3 <servers> · <fastest>: X". Without a
                // best server it shows only the count.
                Text(
                    text = "${servers.size} ${stringResource(R.string.globe_servers)}" +
                            (best?.let {
                                " · ${stringResource(R.string.globe_fastest)}: ${it.first.name}"
                            } ?: ""),
                    color = Hammer.colors.secondaryText,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (best != null) {
                // Reading `pings.value` here recomposes the row when the ping map changes. A
                // server with no entry passes null.
                PingPill(pings.value[best.first.id], checking = false, onBrand = false)
            }
        }
    }
}
