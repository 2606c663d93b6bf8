/*
 * Renders one server group as a rounded card row that either selects the whole group or, through
 * its chevron, toggles the group's key in the stored set of expanded groups. Selection runs
 * through the local choose helper. A caller-supplied onPick takes priority, then the stored
 * auto-reconnect preference, and otherwise a confirmation dialog held in remembered state offers
 * three ways to switch. Colours, corner rounding and the best-ping pill are recomputed from the
 * parameters on every recomposition.
 */
package com.velnovel.app.ui.connect

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.model.CountryInfo
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.platform.pluralStringResource
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

// The group's own row in the selector: shows the currently-best ping among its
// members and an expand control that reveals the member servers to hand-pick.
@Composable
fun GroupRow(
    g: ServerGroups.Group, pings: Map<String, PingResult>, selected: Boolean, open: Boolean,
    checking: Boolean, first: Boolean, last: Boolean, onPick: (() -> Unit)? = null,
) {
    val app = rememberApp()
    // Set to true only by choose when there is no onPick and auto-reconnect is off; every dialog
    // button and a dismissal clear it again.
    var confirmSwitch by remember { mutableStateOf(false) }
    // Picks the group directly, or asks first how the switch should be applied.
    fun choose() {
        // The order of these checks matters: when a handler is passed, it fully replaces the
        // settings-driven path, so neither the dialog nor the coordinator is reached from here.
        if (onPick != null) onPick()
        else if (app.settings.autoReconnectOnSwitch) app.coordinator.selectGroup(g.key, true)
        else confirmSwitch = true
    }
    // Only the first row rounds its top corners and only the last its bottom ones, so stacked rows
    // read as one card; a row that is both first and last is rounded on all four corners.
    val shape = RoundedCornerShape(topStart = if (first) Hammer.radiusLarge else 0.dp, topEnd = if (first) Hammer.radiusLarge else 0.dp,
        bottomStart = if (last) Hammer.radiusLarge else 0.dp, bottomEnd = if (last) Hammer.radiusLarge else 0.dp)
    // When unselected, the surface colour is kept slightly translucent: alpha 0.75 in a dark theme
    // and 0.9 in a light one.
    val bg by animateColorAsState(if (selected) brand else Hammer.colors.surface.copy(alpha = if (Hammer.colors.isDark) 0.75f else 0.9f), label = "grow")
    val fg = if (selected) Color.White else Hammer.colors.primaryText
    val fg2 = if (selected) Color.White.copy(alpha = 0.92f) else Hammer.colors.secondaryText
    // Keeps members that have a ping entry with a delay and are not unverified, then takes the
    // lowest delay; for example, delays of 120, 45 (unverified) and 80 give 80. The filter
    // guarantees the !! holds. If no member qualifies, the first existing entry is used even
    // without a delay, and the result is null only when no member has any entry.
    val best = g.members.mapNotNull { pings[it.id] }.filter { it.delayMs != null && !it.isUnverified }.minByOrNull { it.delayMs!! }
        ?: g.members.mapNotNull { pings[it.id] }.firstOrNull()
    val title = "${CountryInfo.flagEmoji(g.code)}  ${stringResource(R.string.group_auto)}"
    val subtitle = pluralStringResource(R.plurals.group_servers, g.members.size, g.members.size)
    val toggleLabel = stringResource(if (open) R.string.a11y_expanded else R.string.a11y_collapsed)
    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(shape).background(bg)) {
        Row(Modifier.fillMaxWidth()
            .clickable(role = Role.Button, onClick = { choose() })
            .semantics { this.selected = selected }
            .heightIn(min = 64.dp).padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = fg2, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(top = 2.dp))
            }
            // The pill shows as loading only while a check runs and no member has any result yet.
            PingPill(best, checking && best == null, selected)
            // Adds the group key if it is absent and removes it if present, writing a new set back
            // to settings. The chevron itself follows the open parameter rather than this set.
            IconButton(onClick = { val e = app.settings.expandedGroups; app.settings.expandedGroups = if (e.contains(g.key)) e - g.key else e + g.key },
                modifier = Modifier.semantics { contentDescription = toggleLabel }) {
                // Points down when open and is turned a quarter turn left when closed.
                val rot by animateFloatAsState(if (open) 0f else -90f, label = "gchev")
                Icon(Icons.Filled.ExpandMore, stringResource(R.string.group_members), Modifier.rotate(rot),
                    tint = if (selected) Color.White else Hammer.colors.secondaryText)
            }
        }
        // No divider follows the last row, so the card's bottom edge stays clean.
        if (!last) HorizontalDivider(Modifier.padding(start = 16.dp), 0.5.dp,
            if (selected) Color.White.copy(alpha = 0.1f) else Hammer.colors.separator)
    }
    if (confirmSwitch) {
        AlertDialog(onDismissRequest = { confirmSwitch = false },
            title = { Text(stringResource(R.string.switch_title)) },
            text = { Text(stringResource(R.string.switch_message, title)) },
            confirmButton = { Column {
                // Switches this once with true, leaving the preference unchanged so the dialog
                // appears again next time.
                TextButton(onClick = { confirmSwitch = false; app.coordinator.selectGroup(g.key, true) }) { Text(stringResource(R.string.switch_reconnect)) }
                // Also stores the preference, so later choose calls go straight to selectGroup
                // with true.
                TextButton(onClick = { confirmSwitch = false; app.settings.autoReconnectOnSwitch = true; app.coordinator.selectGroup(g.key, true) }) { Text(stringResource(R.string.switch_reconnect_always)) }
                // Passes false to selectGroup, the only path here that does.
                TextButton(onClick = { confirmSwitch = false; app.coordinator.selectGroup(g.key, false) }) { Text(stringResource(R.string.switch_select_only)) } } })
    }
}
