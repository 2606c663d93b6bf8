/*
 * Renders a checklist of countries inside a column and writes the exclusion choices back to
 * settings. Each row's checked state comes from the ex snapshot. Tapping a row calls toggle, which
 * replaces settings.autoExcludedCountries with a set built from that snapshot.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.core.model.CountryInfo
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.Hammer

// One toggleable row per country: flag and code, number of servers in it, and an exclusion checkbox.
internal class ExcludedCountryRows(
    private val countries: List<String>,
    private val ex: Set<String>,
    private val settings: Settings,
    private val servers: State<List<Server>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        for ((i, c) in countries.withIndex()) {
            // Dividers go only between rows, so three countries get two dividers.
            if (i > 0) RowDivider()
            val checked = c in ex
            // The key includes ex so the lambda sees the current snapshot; a stale ex would make
            // toggle undo other countries' choices.
            val onChange = remember(settings, ex, c) { { on: Boolean -> toggle(ex, c, on) } }
            Row(
                modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange).padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${CountryInfo.flagEmoji(c)}  $c", modifier = Modifier.weight(1f), color = Hammer.colors.primaryText)
                // Only the server side is uppercased, so a lowercase c such as "de" always counts
                // zero.
                val count = servers.value
                    .count { it.country.uppercase() == c }
                Text("$count", color = Hammer.colors.secondaryText, fontSize = 12.sp)
                Checkbox(
                    checked = c in ex,
                    onCheckedChange = null,
                )
            }
        }
    }
    internal fun toggle(ex: Set<String>, c: String, on: Boolean) {
        // With ex {"DE"}, checking "FR" stores {"DE","FR"}; adding a code already present changes
        // nothing.
        settings.autoExcludedCountries = if (on) ex + c else ex - c
    }
}
