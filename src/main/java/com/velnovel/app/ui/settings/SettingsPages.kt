/*
 * Edits one of four custom routing rule lists, chosen by the key string, inside a sub-screen. The
 * key picks the title and the backing list from the settings returned by rememberSettings, and any
 * key other than the first three falls through to the blocked-IP list. Typed text goes through
 * ruleEditorAdd, which validates it and saves the merged list through ruleEditorSave. Each listed
 * rule has a remove button that saves the list without that rule. A geo selector of the wrong
 * kind raises a dialog.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.CircleMinus
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.SettingsRow
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.theme.Hammer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.ui.connect.rememberApp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import com.velnovel.app.core.RoutingConflict
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.ui.components.HammerTopBar
import com.velnovel.app.ui.components.RoutingConflictDialog
import com.velnovel.app.ui.components.SegmentedControl
import com.velnovel.app.ui.theme.HmCap
import com.velnovel.app.ui.theme.HmText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.ui.text.font.FontWeight
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.lock.Biometrics
import com.velnovel.app.ui.lock.PinDialog
import com.velnovel.app.ui.connect.subscriptionTitle
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontFamily
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.log.LogRedactor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.velnovel.app.platform.painterResource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextOverflow
import com.velnovel.app.ui.components.TextInputDialog
import androidx.compose.runtime.MutableState
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Radar
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.components.NavRow
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.State
import com.velnovel.app.HammerApp
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.ping.PingResult
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnovel.app.core.xray.XrayCore
import com.velnovel.app.ui.components.RoutingConflictLine
import androidx.compose.foundation.layout.ColumnScope

/** Routing → rule editor for one custom list. [key] ∈ directIPs/directDomains/blockDomains/blockIPs. */
@Composable
fun RuleEditorScreen(key: String) {
    val nav = LocalNav.current
    val (s) = rememberSettings()
    // Whether the list holds IPs comes only from the key suffix, so both directIPs and blockIPs
    // use the IP checks and hints.
    val isIp = key.endsWith("IPs")
    val title = stringResource(
        when (key) {
            "directIPs" -> R.string.routing_direct_ips
            "directDomains" -> R.string.routing_direct_domains
            "blockDomains" -> R.string.routing_block_domains
            else -> R.string.routing_block_ips
        }
    )
    val list = when (key) {
        "directIPs" -> s.customDirectIPs
        "directDomains" -> s.customDirectDomains
        "blockDomains" -> s.customBlockDomains
        else -> s.customBlockIPs
    }
    // Both states survive recomposition: input holds the field text, and geoWarn controls whether
    // the dialog is shown.
    val input = remember { mutableStateOf("") }
    val geoWarn = remember { mutableStateOf(false) }

    SubScreen(title, { nav.pop() }) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = {
                    Text(stringResource(if (isIp) R.string.routing_ip_placeholder else R.string.routing_domain_placeholder))
                },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { ruleEditorAdd(isIp, list, input, geoWarn, key, s) }) { Icon(Lucide.Plus, null, tint = Hammer.colors.accent) }
        }
        Text(
            stringResource(if (isIp) R.string.rules_hint_ip else R.string.rules_hint_domain),
            fontSize = 12.sp, color = Hammer.colors.secondaryText,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
        )
        if (list.isEmpty()) {
            Text(stringResource(R.string.rules_empty), color = Hammer.colors.secondaryText, modifier = Modifier.padding(top = 20.dp))
        } else {
            Group {
                list.forEachIndexed { i, rule ->
                    if (i > 0) RowDivider()
                    SettingsRow(
                        title = rule,
                        trailing = {
                            IconButton(onClick = { ruleEditorSave(key, s, list - rule) }) {
                                Icon(Lucide.CircleMinus, null, tint = Hammer.colors.danger)
                            }
                        }
                    )
                }
            }
        }
    }
    // Dismissing clears the flag, so the dialog returns only after the next rejected entry.
    if (geoWarn.value) {
        ConfirmDialog(
            title = stringResource(R.string.geo_title),
            message = stringResource(if (isIp) R.string.rules_hint_ip else R.string.rules_hint_domain),
            confirmLabel = stringResource(R.string.alert_ok),
            onConfirm = { },
            onDismiss = { geoWarn.value = false }
        )
    }
}

/*
 * Shows a settings subscreen that lists the two-letter country codes of the visible servers, each
 * with its server count, and checks the codes already in the auto-excluded set. The screen
 * collects the repository's visible servers as state and reads the settings, then derives the
 * sorted, distinct codes. It passes the codes and the excluded set to ExcludedCountryRows, whose
 * rows toggle a code in or out of the set, and shows a placeholder message when no codes are left.
 */
// One row per country that has visible servers, with the number of servers in it.
@Composable
private fun excludedCountriesGroup(
    countries: List<String>,
    excluded: Set<String>,
    s: Settings,
    servers: List<Server>,
) {
    for (code in countries) {
        // Both sides are uppercase, so a server with country "de" counts toward the DE row;
        // servers DE, de and US give "DE (2)".
        val count = servers.count { it.country.uppercase() == code }
        if (code in excluded) {
            Text("$code ($count)", color = Hammer.colors.secondaryText)
        } else {
            Text("$code ($count)")
        }
    }
}

@Composable
fun ExcludedCountriesScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val (s, _) = rememberSettings()
    val serversState = app.repo.visible.collectAsState()
    val servers by serversState
    // Two-letter country codes of the visible servers, without duplicates and in order.
    val countries = remember(servers) {
        // Uppercasing comes before the length filter and distinct, so "us", "US" and "gbr" yield
        // just ["US"].
        servers.map { it.country.uppercase() }.filter { it.length == 2 }.distinct().sorted()
    }
    val ex = s.autoExcludedCountries
    SubScreen(stringResource(R.string.settings_exclude_countries), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.desc_exclude_countries), color = Hammer.colors.secondaryText,
            fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp),
        )
        if (countries.isEmpty()) {
            Text(stringResource(R.string.exclude_empty), color = Hammer.colors.secondaryText)
        } else {
            Group { with(ExcludedCountryRows(countries, ex, s, serversState)) { invoke() } }
        }
    }
}

/*
 * Compose screen for choosing which installed apps the proxy covers, and whether it covers all
 * apps, only the selected ones, or all but the selected ones. The mode and package list live in
 * the settings object `s` and are read and written directly. The search text, the system-app
 * toggle and a mode awaiting confirmation are local UI state. A mode change first goes through
 * `perAppScreenPick`; if it asks, the mode is parked in `pending` and a dialog decides what gets
 * applied.
 */
@Composable
fun PerAppScreen() {
    rememberApp(); val nav = LocalNav.current; val ctx = LocalContext.current
    // Only the first component of the remembered settings is used.
    val (s) = rememberSettings()
    val query = remember { mutableStateOf("") }
    val showSystem = remember { mutableStateOf(false) }
    // Starts as null, and the rest of the screen treats null as "still loading"; `loadApps` runs
    // once on the IO dispatcher.
    val apps by produceState<List<AppEntry>?>(null) { value = withContext(Dispatchers.IO) { loadApps(ctx) } }
    // Rebuilt on each recomposition, so it also serves as a key that refreshes `filtered` whenever
    // the selection changes.
    val chosen = s.perAppPackages.toSet()
    val mode = s.perAppMode
    val pending = remember { mutableStateOf<PerAppMode?>(null) }
    // The dialog stays up while a mode is pending.
    pending.value?.let { nm ->
        RoutingConflictDialog { ch -> resolvePerAppChoice(s, nm, pending, ch) }
    }
    // Hide system apps unless shown or already chosen, match the query on label or package,
    // and list chosen apps first.
    val filtered = remember(apps, showSystem.value, query.value, chosen) {
        (apps ?: emptyList()).filter {
            // With `showSystem` off, an unchosen system app is dropped, but a chosen one stays. A
            // query like "chr" matches label or package case-insensitively. Sorting on the Boolean
            // puts true (chosen) first, and the stable sort keeps load order within each group.
            !(!showSystem.value && it.system && it.pkg !in chosen) &&
                !(query.value.isNotBlank() && !it.label.contains(query.value, true) && !it.pkg.contains(query.value, true))
        }.sortedByDescending { it.pkg in chosen }
    }
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.x_per_app), { nav.pop() })
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            perAppListContent(mode, apps, filtered, s, pending, query, showSystem, chosen, this)
        }
    }
}

// The routing warning that concerns the app list, such as browsers left outside the tunnel.
@Composable
private fun conflictCard() = RoutingConflictLine(Modifier.padding(bottom = 8.dp), sitesScreen = false)

@Composable
private fun perAppModesBlock(mode: PerAppMode, s: Settings, pending: MutableState<PerAppMode?>) {
                Text(stringResource(R.string.apps_mode), style = HmText, color = Hammer.colors.muted,
                    modifier = Modifier.padding(bottom = 4.dp))
                // A mode outside the entries is displayed as ALL. The tap callback either sets the
                // mode at once or, on a conflict, defers it to the dialog.
                SegmentedControl(PerAppMode.entries, mode.takeIf(PerAppMode.entries::contains) ?: PerAppMode.ALL,
                    { stringResource(when(it){PerAppMode.ALL->R.string.x_per_app_all;PerAppMode.ONLY_SELECTED->R.string.x_per_app_only;PerAppMode.EXCEPT_SELECTED->R.string.x_per_app_except}) },
                    Modifier.fillMaxWidth(),
                    { nm -> perAppScreenPick(s, pending, nm) },
                    PerAppMode.EXCEPT_SELECTED)
}

@Composable
private fun perAppDescBlock(mode: PerAppMode) {
                // The explanation follows the stored mode, with any mode other than ONLY_SELECTED or
                // EXCEPT_SELECTED using the ALL text.
                Text(stringResource(when (mode) {
                    PerAppMode.ONLY_SELECTED -> R.string.x_per_app_only_desc
                    PerAppMode.EXCEPT_SELECTED -> R.string.x_per_app_except_desc
                    else -> R.string.x_per_app_all_desc }), style = HmCap, color = Hammer.colors.muted,
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp))
}

@Composable
private fun perAppSearchBlock(query: MutableState<String>, showSystem: MutableState<Boolean>) {
                OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text(stringResource(R.string.search)) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(showSystem.value, { showSystem.value = it })
                    Text(stringResource(R.string.x_per_app_system), style = HmCap, color = Hammer.colors.muted)
                }
}

// One app row; tapping it adds the package to the selection or takes it out.
@Composable
private fun perAppRow(entry: AppEntry, on: Boolean, s: Settings) {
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

// The installed apps, by label, with the system flag the "show system apps" filter reads.
internal fun loadApps(ctx: Context): List<AppEntry> {
    val pm = ctx.packageManager
    return pm.getInstalledApplications(PackageManager.GET_META_DATA).map {
        AppEntry(it.packageName, pm.getApplicationLabel(it).toString(), null, it.flags and ApplicationInfo.FLAG_SYSTEM != 0)
    }.sortedBy { it.label.lowercase() }
}

/*
 * Renders the app lock settings page, whose contents switch on whether app.lock is enabled: a
 * set-PIN row while it is off, and hold-duration chips plus a change-PIN row while it is on. Both
 * PIN rows only raise local flags, and one shared PinDialog at the end of the composable handles
 * either flag. Confirming that dialog goes through appLockSubmitPin, which stores the code
 * through app.lock, turns the lock on when the PIN was first set and shows a toast. A biometric
 * row, shown only when Biometrics reports availability, turns the lock off from its prompt
 * callback.
 */
// App lock settings screen: description, PIN setup, biometrics, hold duration and the PIN dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLockScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    // Destructuring takes only the first component of rememberSettings(), and the hold-duration
    // chips both read and write it.
    val (s) = rememberSettings()
    // setPin and changePin are kept as separate flags, but they open the same dialog and are
    // always cleared together.
    val setPin = remember { mutableStateOf(false) }
    val changePin = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val activity = LocalActivity.current
    // These strings are resolved during composition so the click handler below can pass plain
    // strings to the prompt.
    val bioTitle = stringResource(R.string.x_lock_bio_prompt)
    val bioPin = stringResource(R.string.decoy_cancel)
    SubScreen(title = stringResource(R.string.settings_stealth), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.stealth_desc),
            color = Hammer.colors.secondaryText, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )

        Group {
            // This row and the change-PIN row further down have opposite conditions, so exactly
            // one of them is on screen at a time.
            if (!app.lock.enabled) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .rowClick { setPin.value = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stealth_set_pin), fontSize = 14.sp, color = Hammer.colors.primaryText, fontWeight = FontWeight.Medium)
                        Text(
                            stringResource(R.string.stealth_set_pin_sub),
                            color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // Biometrics — only when the hardware/enrollment supports it.
        if (Biometrics.available(ctx)) {
            Group {
                Row(
                    modifier = Modifier.fillMaxWidth().rowClick {
                        // Without an activity there is nothing to host the prompt, so the click
                        // does nothing.
                        if (activity != null) {
                            // A passed prompt turns the lock off, so the hold-duration and
                            // change-PIN sections below are no longer composed.
                            Biometrics.authenticate(activity, bioTitle, bioPin) { ok ->
                                if (ok) app.lock.disable()
                            }
                        }
                    }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.x_lock_adjust_threshold_label), fontWeight = FontWeight.Medium)
                        // The subtitle formats the current lockHoldSeconds value into its string
                        // resource.
                        Text(
                            stringResource(R.string.x_settings_label, s.lockHoldSeconds),
                            color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        )
                    }
                    Icon(Icons.Filled.Description, contentDescription = null, tint = Hammer.colors.secondaryText)
                }
                Text(
                    stringResource(R.string.stealth_bio_to_disable),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Hammer.colors.secondaryText, fontSize = 12.sp,
                )
            }
        }

        // Hold duration and PIN options, shown only while the lock is enabled.
        if (app.lock.enabled) {
            SectionLabel(stringResource(R.string.stealth_hold_section))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is selected by exact float equality, so a stored value outside this
                // list, such as 1.5, selects no chip. The label keeps one decimal only for 0.5;
                // the other values are cut to whole numbers, so 2f shows as "2s".
                listOf(0.5f, 1f, 2f, 3f).forEach { sec ->
                    FilterChip(
                        selected = s.lockHoldSeconds == sec,
                        onClick = { s.lockHoldSeconds = sec },
                        label = { Text(if (sec == 0.5f) "0.5s" else "${sec.toInt()}s") },
                    )
                }
            }

            SectionLabel(stringResource(R.string.stealth_pin_section))
            Group {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .rowClick { changePin.value = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stealth_change_pin), fontSize = 14.sp, color = Hammer.colors.primaryText, fontWeight = FontWeight.Medium)
                        Text(
                            stringResource(R.string.stealth_change_pin_sub),
                            color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        )
                    }
                }
            }

            Text(
                stringResource(R.string.stealth_unlock_note),
                color = Hammer.colors.secondaryText, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }

    // Either flag shows the same dialog. It stays composed until confirm or dismiss clears both
    // flags.
    if (setPin.value || changePin.value) {
        PinDialog(
            onDone = { code -> appLockSubmitPin(app, s, platform, setPin, changePin, code) },
            onCancel = { setPin.value = false; changePin.value = false },
        )
    }
}

// The tap target of the app lock page's rows.
internal fun Modifier.rowClick(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/*
 * Shows the subscriptions settings page, whose list comes from the app repository's subscription
 * state and whose deletions go through a confirmation step. The page keeps one piece of local
 * state, the id of the subscription awaiting deletion. The list sets it, and the dialog reads it
 * to show that subscription's title and then either removes it through the repository or clears
 * the id.
 */
// The subscriptions screen draws its back-navigable page, a hint, the list of
// subscriptions and, when one is selected, a confirmation dialog for deleting it.
// ── 订阅排序 & 删除订阅 ──────────────────────────────────────────

@Composable
fun SubscriptionsScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    // Collecting as state recomposes the screen whenever the repository's list changes, so a
    // removed entry drops out of the list on its own.
    val subsState = app.repo.subscriptions.collectAsState()
    val subs by subsState
    // Null means no dialog is shown; the value survives recomposition.
    val deleteTarget = remember { mutableStateOf<String?>(null) }
    // Back simply pops this page off the navigation stack.
    SubScreen(stringResource(R.string.sub_reorder_title), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.sub_reorder_hint),
            color = Hammer.colors.secondaryText, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        Group {
            subscriptionsContent(subsState, app, deleteTarget)(this)
        }
    }
    // If the id no longer matches any subscription, the message is built with an empty title
    // instead of failing.
    deleteTarget.value?.let { id ->
        ConfirmDialog(
            stringResource(R.string.sub_delete_confirm_title),
            stringResource(
                R.string.sub_delete_confirm_msg,
                subs.firstOrNull { it.id == id }?.let { subscriptionTitle(it) } ?: "",
            ),
            confirmLabel = stringResource(R.string.alert_delete),
            destructive = true,
            onConfirm = { app.repo.removeSubscription(id) },
            onDismiss = { deleteTarget.value = null },
        )
    }
}

/*
 * Shows the app's log as a scrollable monospace list with search, an errors-only toggle and
 * refresh, share and clear actions. The raw text comes from app.readLogs on the IO dispatcher and
 * is keyed on a reload counter, which the refresh and clear buttons bump to force a fresh read.
 * Lines are filtered in memory and capped to the newest 3000, and the list jumps to the last entry
 * whenever the count changes. Sharing sends the whole loaded text through LogRedactor before it
 * reaches the platform.
 */
// Log viewer with a text filter, an errors-only toggle, reload, share and clear actions.
@Composable
fun LogsScreen() {
    val app = rememberApp(); val nav = LocalNav.current; val platform = LocalPlatform.current
    val filter = remember { mutableStateOf("") }
    val errorsOnly = remember { mutableStateOf(false) }
    // Bumping this counter is the only thing that makes produceState restart and re-read the log,
    // since it is the effect's key.
    val reload = remember { mutableStateOf(0) }
    // Read off the main thread; re-read whenever the reload counter changes.
    val text by produceState("", reload.value) { value = withContext(Dispatchers.IO) { HLog.readAll(app) } }
    // Errors-only keeps lines containing "ERROR" or "WARN" (case-sensitive), a blank search
    // matches everything, and takeLast keeps the newest lines; for example, 5000 matches leave
    // indices 2000 to 4999.
    val lines = remember(text, filter.value, errorsOnly.value) {
        text.lines().filter { line ->
            (!errorsOnly.value || line.contains("ERROR") || line.contains("WARN")) &&
                (filter.value.isBlank() || line.contains(filter.value, ignoreCase = true))
        }.takeLast(3000)
    }
    // Pin the viewport to the newest line.
    val listState = rememberLazyListState()
    // Keyed on the line count, so a reload that returns the same number of lines does not scroll
    // again; the empty check avoids scrolling to index -1.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.settings_logs), { nav.pop() }) {
            IconButton({ reload.value++ }) { Icon(IconRefresh, null, tint = Hammer.colors.onBackground) }
            // Shares the full loaded text, not the filtered lines, and redacts it first.
            IconButton({ platform.shareFile("hammer-logs.txt", LogRedactor.redact(text)) }) { Icon(IconShare, null, tint = Hammer.colors.onBackground) }
            // Bumps the counter after clearing so the screen re-reads the log instead of keeping
            // the old text.
            IconButton({ HLog.clear(app); reload.value++ }) { Icon(IconDelete, null, tint = Hammer.colors.onBackground) }
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(filter.value, { filter.value = it }, Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.logs_search)) },
                leadingIcon = { Icon(IconSearch, null) },
                singleLine = true)
            FilterChip(errorsOnly.value, { errorsOnly.value = !errorsOnly.value },
                label = { Text(stringResource(R.string.log_only_errors)) }, modifier = Modifier.padding(start = 6.dp))
        }
        // Lets the user select and copy log lines.
        SelectionContainer {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), state = listState) {
                // softWrap is off so each log line stays on one row and long lines run past the
                // edge instead of wrapping.
                items(lines) { line ->
                    Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = Hammer.colors.onSurface, softWrap = false)
                }
            }
        }
    }
}

// The log viewer's toolbar and search icons.
internal val IconRefresh: ImageVector get() = Icons.Filled.Refresh
internal val IconShare: ImageVector get() = Icons.Filled.Share
internal val IconDelete: ImageVector get() = Icons.Filled.Delete
internal val IconSearch: ImageVector get() = Icons.Filled.Search

/*
 * Builds the About settings page as a Compose screen: a header with the app icon, name and
 * description, then grouped sections for app details, an optional desktop section and a footer,
 * ending with a credits line. The core version is loaded once on the IO dispatcher and fills in
 * after the first frame. A remembered flag, shared with the footer section, decides whether the
 * reset confirmation dialog is shown. Confirming that dialog resets the stored settings to
 * defaults and shows a toast.
 */
@Composable
fun AboutScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current

    // The producer coroutine starts when the screen enters composition. Until XrayCore.version
    // returns, the version reads as the ellipsis placeholder, and the screen recomposes once the
    // loaded value is assigned.
    val coreVersion = produceState(initialValue = "…") {
        value = withContext(Dispatchers.IO) { XrayCore.version() }
    }
    // Kept across recompositions. The footer section receives this same state object so it can set
    // it, and the dialog's dismiss handler clears it.
    val showReset = remember { mutableStateOf(false) }
    // The Android device id, or empty when it is not available.
    val deviceId = remember { android.provider.Settings.Secure.getString(app.contentResolver, "android_id") ?: "" }

    SubScreen(title = stringResource(R.string.about_title), onBack = { nav.pop() }) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF070809)),
            )
            Text(
                "Hammer Proxy",
                modifier = Modifier.padding(top = 10.dp),
                color = Hammer.colors.primaryText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.about_description),
                modifier = Modifier.padding(start = 24.dp, top = 4.dp, end = 24.dp),
                color = Hammer.colors.secondaryText,
                fontSize = 13.sp,
            )
        }

        Group {
            // Reads the version as it stands at each composition, so this section first shows the
            // placeholder and later the loaded text.
            AboutScreenInfoContent(platform, app, coreVersion, deviceId)
        }
        // The desktop group and the label before it are composed only while the updater reports
        // itself enabled.
        if (app.updater.enabled) {
            SectionLabel("")
            Group(content = hammerDesktopContent())
        }
        SectionLabel("")
        Group {
            AboutScreenLinksContent(platform, showReset)
        }

        Text(
            stringResource(R.string.about_made_with),
            modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
            color = Hammer.colors.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    // Composed after SubScreen rather than inside its content, and only while the flag is true.
    if (showReset.value) {
        ConfirmDialog(
            title = stringResource(R.string.about_reset_confirm),
            message = stringResource(R.string.about_reset_message),
            confirmLabel = stringResource(R.string.about_reset_settings),
            destructive = true,
            onConfirm = {
                app.settings.resetToDefaults()
                platform.toast(app.getString(R.string.about_reset_done))
            },
            onDismiss = { showReset.value = false },
        )
    }
}

// The desktop updater's rows; AppUpdater is off in this build, so the group is never composed.
private fun hammerDesktopContent(): @Composable ColumnScope.() -> Unit = {}

/*
 * Builds the settings screen for choosing a VPN profile name, plus a private title–value row.
 * VpnProfileScreen reads the settings, passes preset pairs and a callback to VpnProfileContent, and
 * shows a TextInputDialog whenever that callback sets the local flag to true.
 */
/** Краткая строка «подпись — значение». */
@Composable
internal fun Info(title: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(title, color = Hammer.colors.primaryText, maxLines = 1)
        // The title is measured first without a weight. The width left over is split equally
        // between this spacer and the value. For example, with 300dp of inner width and a 100dp
        // title, the spacer and the value each get 100dp.
        Spacer(Modifier.weight(1f))
        // The 12dp start padding is part of the value's weighted share, so the text itself gets a
        // little less than half of the leftover width. Longer values are cut to one line with an
        // ellipsis.
        Text(
            value,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            color = Hammer.colors.secondaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
        )
    }
}

/** Экран VPN-профиля: готовые варианты и диалог ввода собственного имени профиля. */
@Composable
internal fun VpnProfileScreen() {
    val nav = LocalNav.current
    // Only the first component of the remembered settings is used here.
    val (settings) = rememberSettings()

    val defaultLabel = stringResource(com.velnovel.app.R.string.vpn_profile_default)
    // The first entry pairs an empty string with the default-profile label. Each of the other
    // entries pairs a localized label with null.
    val presets = listOf(
        "" to defaultLabel,
        stringResource(com.velnovel.app.R.string.vpn_profile_neutral) to null,
        stringResource(com.velnovel.app.R.string.vpn_profile_work) to null,
        stringResource(com.velnovel.app.R.string.vpn_profile_corp) to null,
        stringResource(com.velnovel.app.R.string.vpn_profile_config) to null,
    )

    // The flag is held with remember, so it survives recomposition but is lost when the screen
    // leaves composition.
    val showCustomName = remember { mutableStateOf(false) }

    SubScreen(stringResource(com.velnovel.app.R.string.vpn_profile_section), onBack = nav::pop) {
        Text(
            stringResource(com.velnovel.app.R.string.vpn_profile_note),
            modifier = Modifier.padding(vertical = 8.dp),
            fontSize = 13.sp,
            color = Hammer.colors.secondaryText,
        )
        Group {
            VpnProfileContent(presets, settings, showCustomName)(this)
        }
    }

    // The dialog is placed after SubScreen, so it is composed outside the screen's content lambda.
    // It stays visible only while the flag is true, and onDismiss is what sets the flag back to
    // false.
    if (showCustomName.value) {
        // The dialog opens with the stored profile name. Saving writes a copy of the settings in
        // which only vpnProfileName changes.
        TextInputDialog(
            title = stringResource(com.velnovel.app.R.string.vpn_profile_name),
            initial = settings.vpnProfileName,
            onConfirm = { v -> onVpnProfileNameChange(settings, v) },
            onDismiss = { showCustomName.value = false },
        )
    }
}

/*
 * Shows the visible servers grouped by country and provides helpers that add entries to a custom
 * routing rule list. GlobeScreen collects the server list and ping results as state. The country
 * groups are rebuilt whenever either changes, so pressing the radar button updates the ping
 * captions once results arrive. ruleEditorAdd parses and checks the user's input, then passes the
 * merged list to ruleEditorSave, which picks the Settings field by key.
 */
@Composable
fun GlobeScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val servers by app.repo.visible.collectAsState()
    val pings = app.ping.results.collectAsState()
    val pingMap by pings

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

        Group { GlobeServerRows(groups, app, nav, pings) }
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

/*
 * Wraps Compose state holders in small get and set helpers and holds the settings logic that acts
 * on those values: choosing a per-app routing mode, filling the per-app list, submitting a PIN,
 * capping the profile name and supplying globe sort keys. The per-app mode change is a two-step
 * flow. perAppScreenPick either applies a mode at once or parks it in the pending state, and
 * resolvePerAppChoice later consumes that pending mode with the user's answer and always clears
 * it. appLockSubmitPin reads the setPin flag to tell first-time setup from a change, then resets
 * both PIN dialog flags.
 */
// This file is one part of the settings pages. It holds the state accessors, the per-app
// routing and list helpers, the app lock and log callbacks, and the globe sorting functions.

private fun getExcludedServers(servers: State<List<Server>>): List<Server> { 
            return servers.value
        }

private fun getPerAppQuery(query: androidx.compose.runtime.MutableState<String>): String { 
            return query.value
        }
/**
 * Writing a MutableState value makes Compose recompose whatever read it, so these setters are how
 * the UI gets redrawn.
 */
private fun setPerAppQuery(query: androidx.compose.runtime.MutableState<String>, value: String) { 
            query.value = value
        }

private fun getPerAppShowSystem(showSystem: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return showSystem.value
        }
private fun setPerAppShowSystem(showSystem: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            showSystem.value = value
        }

/**
 * A null value means the app list has not arrived yet, which perAppListContent shows as a loading
 * row instead of an empty list.
 */
private fun getPerAppApps(apps: State<List<AppEntry>?>): List<AppEntry>? { 
            return apps.value
        }

private fun getPerAppPending(pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>): com.velnovel.app.core.settings.PerAppMode? { 
            return pending.value
        }
private fun setPerAppPending(pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, value: com.velnovel.app.core.settings.PerAppMode?) { 
            pending.value = value
        }

internal fun perAppScreenPick(s: Settings, pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, m: com.velnovel.app.core.settings.PerAppMode) { 
            // The prompt is only considered when the mode really changes, so tapping the current
            // mode never opens it; RoutingConflict.needsAsk also sees the site rule mode and
            // whether the combination was already accepted.
            if (m != s.perAppMode && RoutingConflict.needsAsk(m, s.siteRuleMode, s.routingComboAck)) {
                setPerAppPending(pending, m)
            } else {
                s.perAppMode = m
            }
        }
/**
 * nm is the mode the user asked for; a null choice means the prompt was dismissed, so neither mode
 * changes.
 */
internal fun resolvePerAppChoice(s: Settings, nm: com.velnovel.app.core.settings.PerAppMode, pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, ch: RoutingConflict.Choice?) { 
            if (ch != null) {
                // Only the per-app side changed, so the site rule mode is passed as both the old
                // and the new value; the returned pair replaces both settings together.
                val (a, si) = RoutingConflict.resolve(
                    ch, RoutingConflict.Changed.APPS,
                    s.perAppMode, s.siteRuleMode, nm, s.siteRuleMode,
                )
                // Recording the acknowledgement feeds routingComboAck into later needsAsk calls,
                // so the same combination is not asked about again.
                if (ch == RoutingConflict.Choice.COMBINE) s.routingComboAck = true
                s.perAppMode = a; s.siteRuleMode = si
            }
            // Runs for every outcome, including dismissal, so the pending mode never outlives one
            // answer.
            setPerAppPending(pending, null)
        }
/**
 * Lazy list keys let a row keep its identity when filtering changes the order; package names are
 * assumed distinct here.
 */
private fun perAppEntryKey(entry: AppEntry): Any = entry.pkg

private fun perAppListContent(mode: com.velnovel.app.core.settings.PerAppMode, list: List<AppEntry>?, filtered: List<AppEntry>, s: Settings, pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, query: androidx.compose.runtime.MutableState<String>, showSystem: androidx.compose.runtime.MutableState<Boolean>, chosen: Set<String>, lazyColumn: androidx.compose.foundation.lazy.LazyListScope) { 
                    lazyColumn.item(key = "conflict") { conflictCard() }
                    lazyColumn.item(key = "modes") { perAppModesBlock(mode, s, pending) }
                    lazyColumn.item(key = "desc") { perAppDescBlock(mode) }
                    // In ALL mode every app is routed the same way, so the search field and the
                    // app list are left out entirely.
                    if (mode != PerAppMode.ALL) {
                        lazyColumn.item(key = "search") { perAppSearchBlock(query, showSystem) }

                        // Only the loading state comes from list, while the rows come from
                        // filtered, so an empty filtered list shows no rows and no loading text.
                        if (list == null) {
                            lazyColumn.item(key = "loading") {
                                Text(
                                    stringResource(R.string.tv_apps_loading),
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(vertical = 20.dp),
                                )
                            }
                        } else {
                            // A row is checked only when its package name is in chosen,
                            // which is checked again for each row.
                            lazyColumn.items(
                                filtered,
                                key = ::perAppEntryKey,
                            ) { entry -> perAppRow(entry, entry.pkg in chosen, s) }
                        }
                    }
                    // The fixed keys such as "conflict" and "end" share one key space with the
                    // package-name keys of the rows.
                    lazyColumn.item(key = "end") { Spacer(Modifier.height(24.dp)) }
                }

private fun getAppLockSetPin(setPin: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return setPin.value
        }
private fun setAppLockSetPin(setPin: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            setPin.value = value
        }

private fun getAppLockChangePin(changePin: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return changePin.value
        }
private fun setAppLockChangePin(changePin: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            changePin.value = value
        }

/**
 * The new PIN is stored before any flag is read, so it is saved whether this is first-time setup
 * or a change.
 */
internal fun appLockSubmitPin(app: HammerApp, s: Settings, platform: com.velnovel.app.ui.PlatformActions, setPin: androidx.compose.runtime.MutableState<Boolean>, changePin: androidx.compose.runtime.MutableState<Boolean>, pin: String) { 
            app.lock.setPin(pin)
            // A true setPin flag means first-time setup, so the lock is switched on; any other
            // call counts as a PIN change and only shows a message.
            if (getAppLockSetPin(setPin)) { s.lockEnabled = true; platform.toast(app.getString(R.string.stealth_enabled_msg)) }
            else platform.toast(app.getString(R.string.stealth_pin_changed))
            // Both flags are cleared together, which closes whichever PIN dialog opened this call.
            setAppLockSetPin(setPin, false); setAppLockChangePin(changePin, false)
        }

// ---------------- Subscriptions ----------------

private fun getSubscriptions(subs: State<List<Subscription>>): List<Subscription> { 
            return subs.value
        }

private fun getDeleteTarget(delete: androidx.compose.runtime.MutableState<String?>): String? { 
            return delete.value
        }
private fun setDeleteTarget(delete: androidx.compose.runtime.MutableState<String?>, value: String?) { 
            delete.value = value
        }

private fun getLogsFilter(filter: androidx.compose.runtime.MutableState<String>): String { 
            return filter.value
        }
private fun setLogsFilter(filter: androidx.compose.runtime.MutableState<String>, value: String) { 
            filter.value = value
        }

private fun getErrorsOnly(errorsOnly: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return errorsOnly.value
        }
private fun setErrorsOnly(errorsOnly: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            errorsOnly.value = value
        }

private fun getLogsReload(reload: androidx.compose.runtime.MutableState<Int>): Int { 
            return reload.value
        }
private fun setLogsReload(reload: androidx.compose.runtime.MutableState<Int>, value: Int) { 
            reload.value = value
        }

private fun getLogsText(text: State<String>): String { 
            return text.value
        }
/**
 * The filter text is stored as typed, with no trimming or length limit.
 */
private fun onLogsFilterChange(filter: androidx.compose.runtime.MutableState<String>, text: String) { 
                            setLogsFilter(filter, text)
                        }

private fun getAboutCore(core: State<String?>): String? { 
            return core.value
        }

private fun getAboutReset(reset: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return reset.value
        }
private fun setAboutReset(reset: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            reset.value = value
        }

// ───────────────── VPN ─────────────────

private fun getVpnCustom(custom: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return custom.value
        }
private fun setVpnCustom(custom: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            custom.value = value
        }

internal fun onVpnProfileNameChange(s: Settings, text: String) { 
                        // Names are cut to their first 40 characters, so a 50-character name keeps
                        // 40 and a 12-character name stays unchanged.
                        s.vpnProfileName = text.take(40)
                    }

// ───────────────── Globe ─────────────────

private fun getGlobeServers(servers: State<List<Server>>): List<Server> { 
            return servers.value
        }

private fun getGlobePings(pings: State<Map<String, PingResult>>): Map<String, PingResult> { 
            return pings.value
        }

// Entries without a ping result sort last.
private fun globeSortByPing(item: Triple<String, *, Pair<*, Int>?>): Comparable<*> { 
                    // The third element pairs something with an Int ping, and a missing pair
                    // becomes Int.MAX_VALUE. Ascending order then gives 35, 120, then the missing
                    // one, and a real value of Int.MAX_VALUE would tie with it.
                    return item.third?.second ?: Int.MAX_VALUE

                }
private fun globeSortByName(item: Triple<String, *, Pair<*, Int>?>): Comparable<*> { 
                        // Sorts on the first String of the triple using String's natural order,
                        // which compares by character code, so "Zurich" comes before "amsterdam".
                        return item.first

                   }
