/*
 * Compose screen for choosing which installed apps the proxy covers, and whether it covers all
 * apps, only the selected ones, or all but the selected ones. The mode and package list live in
 * the settings object `s` and are read and written directly. The search text, the system-app
 * toggle and a mode awaiting confirmation are local UI state. A mode change first goes through
 * `RoutingConflict.wouldConflict`; if that returns true, the mode is parked in `pending` and a
 * dialog decides what gets applied.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnovel.app.R
import com.velnovel.app.core.RoutingConflict
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.components.HammerTopBar
import com.velnovel.app.ui.components.RoutingConflictDialog
import com.velnovel.app.ui.components.SegmentedControl
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.HmCap
import com.velnovel.app.ui.theme.HmText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PerAppScreen() {
    rememberApp(); val nav = LocalNav.current; val ctx = LocalContext.current
    // Only the first component of the remembered settings is used.
    val (s) = rememberSettings()
    var query by remember { mutableStateOf("") }
    var showSystem by remember { mutableStateOf(false) }
    // Starts as null, and the rest of the screen treats null as "still loading"; `loadApps` runs
    // once on the IO dispatcher.
    val apps by produceState<List<AppEntry>?>(null) { value = withContext(Dispatchers.IO) { loadApps(ctx) } }
    // Rebuilt on each recomposition, so it also serves as a key that refreshes `filtered` whenever
    // the selection changes.
    val chosen = s.perAppPackages.toSet()
    val mode = s.perAppMode
    var pending by remember { mutableStateOf<PerAppMode?>(null) }
    // The dialog stays up while a mode is pending.
    pending?.let { nm ->
        RoutingConflictDialog { ch ->
            when (ch) {
                RoutingConflict.Choice.DisableTun -> { s.perAppMode = nm }
                // This choice always applies EXCLUDED, whatever mode was requested.
                RoutingConflict.Choice.SwitchToAllExceptSelected -> { s.perAppMode = PerAppMode.EXCLUDED }
                RoutingConflict.Choice.Cancel -> {}
            }
            // Every choice clears `pending`, so Cancel leaves the stored mode unchanged and closes
            // the dialog.
            pending = null
        }
    }
    // Hide system apps unless shown or already chosen, match the query on label or package,
    // and list chosen apps first.
    val filtered = remember(apps, showSystem, query, chosen) {
        (apps ?: emptyList()).filter {
            // With `showSystem` off, an unchosen system app is dropped, but a chosen one stays. A
            // query like "chr" matches label or package case-insensitively. Sorting on the Boolean
            // puts true (chosen) first, and the stable sort keeps load order within each group.
            !(!showSystem && it.system && it.pkg !in chosen) &&
                !(query.isNotBlank() && !it.label.contains(query, true) && !it.pkg.contains(query, true))
        }.sortedByDescending { it.pkg in chosen }
    }
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.x_per_app), { nav.pop() })
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            item {
                Text(stringResource(R.string.apps_mode), style = HmText, color = Hammer.colors.muted,
                    modifier = Modifier.padding(bottom = 4.dp))
                // A mode outside the entries is displayed as ALL. The tap callback either sets the
                // mode at once or, on a conflict, defers it to the dialog.
                SegmentedControl(PerAppMode.entries, mode.takeIf(PerAppMode.entries::contains) ?: PerAppMode.ALL,
                    { stringResource(when(it){PerAppMode.ALL->R.string.x_per_app_all;PerAppMode.SELECTED->R.string.x_per_app_only;PerAppMode.EXCLUDED->R.string.x_per_app_except}) },
                    Modifier.fillMaxWidth(),
                    { nm -> if (RoutingConflict.wouldConflict(s, nm)) pending = nm else s.perAppMode = nm },
                    PerAppMode.EXCLUDED)
                // The explanation follows the stored mode, with any mode other than SELECTED or
                // EXCLUDED using the ALL text.
                Text(stringResource(when (mode) {
                    PerAppMode.SELECTED -> R.string.x_per_app_only_desc
                    PerAppMode.EXCLUDED -> R.string.x_per_app_except_desc
                    else -> R.string.x_per_app_all_desc }), style = HmCap, color = Hammer.colors.muted,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp))
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text(stringResource(R.string.search)) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(showSystem, { showSystem = it })
                    Text(stringResource(R.string.x_per_app_system), style = HmCap, color = Hammer.colors.muted)
                }
            }
            // While loading, `filtered` is empty, so this row is the only content below the
            // controls.
            if (apps == null) {
                item {
                    Text(stringResource(R.string.tv_apps_loading), style = HmCap, color = Hammer.colors.muted,
                        modifier = Modifier.padding(vertical = 8.dp))
                }
            }
            // Rows are keyed by package name, so each package must appear once; Compose's lazy
            // lists reject duplicate keys.
            items(filtered, key = { it.pkg }) { entry ->
                val on = entry.pkg in chosen
                Row(Modifier.fillMaxWidth().clickable {
                    // The list is replaced, not mutated. Adding happens only when the package is
                    // absent, so no duplicate is created.
                    s.perAppPackages = if (on) s.perAppPackages - entry.pkg else s.perAppPackages + entry.pkg
                }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.label, style = HmText)
                        Text(entry.pkg, style = HmCap, color = Hammer.colors.muted)
                    }
                    // A null callback makes the checkbox display-only, and the row's click does
                    // the toggling.
                    Checkbox(on, null)
                }
            }
        }
    }
}
