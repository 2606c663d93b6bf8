/*
 * Checks which servers can reach a chosen website and lets the user connect through one that can.
 * SmartPingScreen gathers the run state from app.smartPing, the visible servers and subscriptions
 * from app.repo, and scope and templates from app.settings, then narrows the servers to the chosen
 * sources. It shows a lazy list: a header for input and the run button, then either an explanation
 * card or the progress summary, and one row per result. startSmartPing checks the typed host
 * before starting a run on the servers in scope. ScopeDialog edits its settings in local state and
 * writes them back only when OK is pressed.
 */
package com.velnovel.app.ui.smartping

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.SiteStatus
import com.velnovel.app.core.SmartPingState
import com.velnovel.app.core.SmartRow
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingQuality
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.Tab
import com.velnovel.app.ui.components.HammerTopBar
import com.velnovel.app.ui.components.PrimaryButton
import com.velnovel.app.ui.components.ProtocolBadge
import com.velnovel.app.ui.components.qualityColor
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.isLargeText
import com.velnovel.app.ui.theme.red
import com.velnovel.app.platform.stringResource

/**
 * Bare host names with no scheme or trailing slash, the same form the input field starts in.
 */
internal val PRESETS = listOf("youtube.com", "instagram.com", "x.com", "chatgpt.com", "discord.com", "telegram.org", "netflix.com", "spotify.com")

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SmartPingScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    // The State object itself is kept, as well as the delegated value, because SmartPingHeader
    // receives it and can read the latest value.
    val stState = app.smartPing.state.collectAsState()
    val st by stState
    val serversState = app.repo.visible.collectAsState()
    val servers by serversState
    val subs by app.repo.subscriptions.collectAsState()
    val version by app.settings.version.collectAsState()
    // Settings reads here are not observed directly, so values remembered with version as the key
    // are read again each time the version flow emits a new value.
    val templates = remember(version) { app.settings.smartPingTemplates }
    val inputState = remember { mutableStateOf(st.target.removePrefix("https://").removeSuffix("/")) }
    val scopeDialogState = remember { mutableStateOf(false) }
    var scopeDialog by scopeDialogState
    // An empty set means no source was ticked, so every server is tested.
    val scope = remember(version) { app.settings.smartPingScope.toSet() }
    // servers without a subscription belong to the "keys" source
    val scoped = remember(servers, scope) {
        // For example, with scope {"keys"} only servers whose subscriptionId is null are kept.
        // With scope {"a"} only servers from subscription "a" are kept.
        if (scope.isEmpty()) servers else servers.filter { scope.contains(it.subscriptionId ?: "keys") }
    }

    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.smartping_title)) {
            IconButton(onClick = { scopeDialog = true }) {
                Icon(Icons.Filled.Tune, null)
            }
        }
        // This tests the unfiltered list, so a scope that leaves nothing still shows the normal
        // screen rather than the empty state.
        if (servers.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Filled.Language, null, Modifier.size(48.dp), tint = Hammer.colors.secondaryText)
                Text(
                    stringResource(R.string.smartping_no_profile),
                    modifier = Modifier.padding(top = 12.dp),
                    color = Hammer.colors.primaryText,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.smartping_no_profile_desc),
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    color = Hammer.colors.secondaryText,
                )
                PrimaryButton(stringResource(R.string.smartping_go_settings)) { nav.reset(Tab.CONNECT) }
            }
            // Column is inline, so this returns from SmartPingScreen itself. The scope dialog
            // below is not composed while there are no servers.
            return
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // input, preset and template chips, scope summary, run or cancel button
            item {
                Column(Modifier.padding(top = 12.dp)) {
                    with(SmartPingHeader(scoped, app, platform, stState, templates, inputState, serversState, scopeDialogState)) {
                        Content()
                    }
                }
            }
            // Phase 0 shows the explanation card. Any higher phase shows the target, the progress
            // and the connect-best button instead.
            if (st.phase == 0) {
                item { HowItWorks() }
            }
            if (st.phase > 0) {
                item {
                    // This picks the reachable row with the lowest siteMs. A missing siteMs counts
                    // as Int.MAX_VALUE, so it is chosen only when no reachable row has a time.
                    // With reachable rows at 120, null and 80 ms, the 80 ms row wins. No button
                    // appears when nothing is reachable.
                    val best = st.rows
                        .filter { it.status == SiteStatus.ACCESSIBLE }
                        .minByOrNull { it.siteMs ?: Int.MAX_VALUE }
                    Column(Modifier.padding(vertical = 12.dp)) {
                        Text(st.target, color = Hammer.colors.primaryText, fontWeight = FontWeight.SemiBold)
                        SmartPingProgress(st)
                        if (best != null) {
                            PrimaryButton(
                                stringResource(R.string.smartping_connect_best),
                                Modifier.padding(top = 8.dp),
                                onClick = SmartRowAction(app, best, nav),
                            )
                        }
                    }
                }
            }
            // Rows are keyed by server id, so each id must appear only once in st.rows. LazyColumn
            // rejects duplicate keys. SmartRowItem builds the item content, which is then called
            // with the item scope and the index.
            items(st.rows.size, key = { st.rows[it].server.id }) { SmartRowItem(st.rows, app, nav)(this, it) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // This is composed outside the Column, so the dialog overlays the whole screen.
    if (scopeDialog) {
        // Subscriptions are listed first, then the pseudo-source "keys" for servers without a
        // subscription. Its id matches the fallback used when filtering.
        ScopeDialog(
            subs.map { it.id to it.name } + listOf("keys" to stringResource(R.string.scope_keys)),
            scope,
            onDismiss = { scopeDialog = false },
        )
    }
}

/** Starts a run on the typed site with the servers in scope. */
internal fun startSmartPing(app: HammerApp, platform: PlatformActions, scoped: List<Server>, input: MutableState<String>) {
    // normalize returns null for input it cannot turn into a target. The user then gets a toast
    // and no run starts.
    val url = app.smartPing.normalize(input.value)
    if (url == null) {
        platform.toast(app.getString(R.string.smartping_bad_host))
        return
    }
    // Only the servers that passed the scope filter are handed to the run.
    app.smartPing.start(url, scoped)
}

/** Progress of a run: the ring fills over phase 1 (TCP) and phase 2 (site check), then the outcome. */
@Composable
private fun SmartPingProgress(st: SmartPingState) {
    // The branches are checked in order. Once the run is no longer in an active phase, the message
    // reports the reachable count if there is one. If no row got a TCP time, it says no server
    // answered. Otherwise it says the site was reachable through none of them.
    val status: String = when {
        st.phase == 1 -> stringResource(R.string.smartping_pinging_progress, st.done, st.total)
        st.phase == 2 && st.running -> stringResource(R.string.smartping_progress, st.done, st.total, st.accessible.size)
        st.accessible.isNotEmpty() -> stringResource(R.string.smartping_done, st.accessible.size)
        st.rows.none { it.tcpMs != null } -> stringResource(R.string.smartping_no_servers)
        else -> stringResource(R.string.smartping_none_accessible)
    }
    // While running, phase 1 maps done/total onto 0-0.5 and phase 2 onto 0.5-1; once stopped the
    // ring is full. A zero total counts as no progress.
    val base = if (st.phase == 1) 0f else 0.5f
    // For example, phase 2 with 3 of 6 done gives 0.5 + 0.5 × 0.5 = 0.75. Phase 1 with 3 of 6 done
    // gives 0.25.
    val frac = if (st.running) base + (if (st.total > 0) st.done.toFloat() / st.total else 0f) * 0.5f else 1f
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(progress = { frac }, modifier = Modifier.size(28.dp), color = brand, strokeWidth = 3.dp)
        Spacer(Modifier.width(12.dp))
        Text(status, color = Hammer.colors.secondaryText, fontSize = 13.sp)
    }
}

/** Card with the numbered steps explaining how the check works. */
@Composable
private fun HowItWorks() {
    Column(
        Modifier
            .padding(top = 18.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Hammer.radiusMedium))
            .background(Hammer.colors.surface)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.HelpOutline, null, tint = brand)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.smartping_how_title), color = Hammer.colors.primaryText, fontWeight = FontWeight.SemiBold)
        }
        listOf(R.string.smartping_how_step1, R.string.smartping_how_step2, R.string.smartping_how_step3).forEachIndexed { i, res ->
            Text("${i + 1}. ${stringResource(res)}", color = Hammer.colors.secondaryText, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** One server's result; tappable only when the site was reachable through it. */
@Composable
internal fun ResultRow(row: SmartRow, onConnect: () -> Unit) {
    val s = row.server
    val large = isLargeText()
    // The status cell is built once as a composable lambda and placed in whichever layout the text
    // size selects.
    val status = @Composable {
        when (row.status) {
            SiteStatus.CHECKING -> CircularProgressIndicator(Modifier.size(18.dp), color = brand, strokeWidth = 2.dp)
            SiteStatus.ACCESSIBLE -> Row(verticalAlignment = Alignment.CenterVertically) {
                // This shows the time and unit separated by a thin space, or an em dash when the
                // reachable row has no time. The colour comes from the quality band for that
                // delay.
                Text(
                    row.siteMs?.let { "$it\u2009${stringResource(R.string.unit_ms)}" } ?: "\u2014",
                    color = row.siteMs?.let { PingQuality.forDelay(it).qualityColor() } ?: Hammer.colors.secondaryText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = green)
            }
            SiteStatus.BLOCKED -> Icon(Icons.Filled.Cancel, null, Modifier.size(20.dp), tint = red)
            SiteStatus.UNVERIFIABLE -> Text("?", color = amber, fontWeight = FontWeight.Bold)
            // A pending row shows a dash when no TCP time was recorded, and stays blank while it
            // is waiting for the site check.
            SiteStatus.PENDING -> Text(if (row.tcpMs == null) "\u2014" else "", color = Hammer.colors.secondaryText)
        }
    }
    // Clipping comes before the background and the click handler, so both the fill and the ripple
    // keep the rounded shape. The inner padding comes last, so the whole card, minimum 56 dp tall,
    // is the tap target.
    val modifier = Modifier
        .padding(vertical = 3.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(Hammer.radiusMedium))
        .background(Hammer.colors.surface)
        .clickable(enabled = row.status == SiteStatus.ACCESSIBLE, role = Role.Button, onClick = onConnect)
        .heightIn(min = 56.dp)
        .padding(12.dp)
    // With large text the name gets its own line of up to four lines, and the badge and status sit
    // below it. Otherwise everything fits on one row and the name is capped at two lines.
    if (large) {
        Column(modifier) {
            Text(
                "${s.countryFlag}  ${s.name}",
                color = Hammer.colors.primaryText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                ProtocolBadge(s.protocolBadge)
                Spacer(Modifier.weight(1f))
                status()
            }
        }
    } else {
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            Text(s.countryFlag, fontSize = 22.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    s.name,
                    color = Hammer.colors.primaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                ProtocolBadge(s.protocolBadge)
            }
            Spacer(Modifier.width(8.dp))
            status()
        }
    }
}

/** Test scope dialog: which sources to batch (none ticked = everything). */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun ScopeDialog(
    sources: List<Pair<String, String>>,
    current: Set<String>,
    onDismiss: () -> Unit,
) {
    val app = rememberApp()
    // These are seeded from settings when the dialog enters composition. Because the dialog leaves
    // composition on dismiss, reopening it reads the stored values again.
    val limitState = remember { mutableStateOf(app.settings.smartPingLimit) }
    val budgetState = remember { mutableStateOf(app.settings.smartPingBudgetMinutes) }
    // This starts from the scope the screen currently applies. Ticking and unticking only change
    // this local copy.
    val selectedState = remember { mutableStateOf(current) }
    val limit by limitState
    val budget by budgetState
    val selected by selectedState
    // Only the confirm button writes the limit, the budget and the scope to settings. Cancel or
    // tapping outside discards the edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.scope_title)) },
        text = {
            LazyColumn {
                // settings that govern the whole-list batched test
                item { with(ScopeDialogHeader(limitState, budgetState, selectedState)) { invoke() } }
                // Items are keyed by source id, so each subscription id and "keys" must be
                // distinct.
                items(sources.size, key = { sources[it].first }) { with(ScopeListItem(sources, selectedState)) { invoke(it) } }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                app.settings.smartPingLimit = limit
                app.settings.smartPingBudgetMinutes = budget
                app.settings.smartPingScope = selected.toList()
                onDismiss()
            }) { Text(stringResource(R.string.alert_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.alert_cancel)) } },
    )
}
