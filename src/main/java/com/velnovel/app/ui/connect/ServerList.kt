/*
 * Builds the server list's sections. A favorites section comes first when any server is marked
 * favorite, followed by country, flat or per-subscription sections according to the grouping mode.
 * Every section is ordered by one comparator built from the sort order and the ping results.
 * Favorites also stay in their regular section.
 */
package com.velnovel.app.ui.connect

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.Importer
import com.velnovel.app.core.SortOffer
import com.velnovel.app.core.TrafficMeter
import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.model.CountryInfo
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.ping.PingProgress
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.core.settings.PingDisplay
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.sub.SubStateText
import com.velnovel.app.core.sub.SubscriptionService
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.pluralStringResource
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.BrandingImage
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.LocalPingDisplay
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.OptionDialog
import com.velnovel.app.ui.components.PrimaryButton
import com.velnovel.app.ui.components.SignalIcon
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.components.TunnelNoticeBanner
import com.velnovel.app.ui.components.qualityColor
import com.velnovel.app.ui.components.serverSubtitle
import com.velnovel.app.ui.components.signalColor
import com.velnovel.app.ui.theme.GlowConnectedOuter
import com.velnovel.app.ui.theme.GlowConnectingOuter
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.isLargeText
import com.velnovel.app.ui.theme.red
import com.velnovel.app.vpn.VpnState
import com.velnovel.app.vpn.VpnStatus
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.enums.EnumEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
 * The Connect tab: the hero button with the tunnel's status and exit country, the tunnel notice,
 * the sort offer, then the server list under its toolbar. Every tap on the hero also goes to
 * [onHeroTriple], which counts quick taps.
 */
@Composable
fun ConnectScreen(onHeroTriple: () -> Unit) {
    val app = rememberApp()
    val version by app.settings.version.collectAsState()
    val servers by app.repo.visible.collectAsState()
    val subs by app.repo.subscriptions.collectAsState()
    val pings by app.ping.results.collectAsState()
    val progress by app.ping.progress.collectAsState()
    val favoritesTitle = stringResource(R.string.servers_favorites)
    val keysTitle = stringResource(R.string.keys_title)
    // Keyed on the settings version, so a new sort order, grouping, collapse or selection shows at
    // once.
    val sections = remember(servers, subs, pings, version) {
        buildSections(servers, subs, pings, app.settings.groupMode, app.settings.sortOrder, favoritesTitle, keysTitle)
    }
    val collapsed = remember(version) { app.settings.collapsedSections }
    val expanded = remember(version) { app.settings.expandedGroups }
    val selectedId = remember(version) { app.settings.selectedServerId }
    val selectedGroup = remember(version) { app.settings.selectedGroup }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize().background(Hammer.colors.background), state = list) {
        item(key = "hero") { ConnectHero(onHeroTriple) }
        // "Choose a server" on the notice scrolls down to the list (item 3, the toolbar).
        item(key = "notice") {
            TunnelNoticeBanner(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                scope.launch { list.animateScrollToItem(3) }
            }
        }
        item(key = "offer") { SortOfferBanner() }
        item(key = "toolbar") { ServerListToolbar(servers.size, progress) }
        if (sections.isEmpty()) item(key = "empty") { EmptyServers() }
        serverSections(sections, collapsed, pings, selectedId, progress != null, selectedGroup, expanded)
        item(key = "end") { Spacer(Modifier.height(24.dp)) }
    }
}

/** How the hero shows a tunnel [s]; [finding] while the best server is being picked. */
internal fun heroVisual(s: VpnState, finding: Boolean): Visual = when {
    finding || s.status == VpnStatus.CONNECTING || s.status == VpnStatus.DISCONNECTING -> Visual.CONNECTING
    s.status == VpnStatus.CONNECTED -> Visual.ON
    s.status == VpnStatus.ERROR -> Visual.ERROR
    else -> Visual.OFF
}

/** The status line under the hero. Connecting while a tunnel was already up is a reconnect. */
internal fun statusRes(s: VpnState, finding: Boolean): Int = when {
    finding -> R.string.status_finding_best
    s.status == VpnStatus.CONNECTING && s.connectedAt > 0 -> R.string.status_reconnecting
    s.status == VpnStatus.CONNECTING -> R.string.status_connecting
    s.isPaused -> R.string.x_pause_state
    s.status == VpnStatus.CONNECTED -> R.string.status_connected
    s.status == VpnStatus.DISCONNECTING -> R.string.status_disconnecting
    s.status == VpnStatus.ERROR -> R.string.alert_vpn_error
    else -> R.string.status_disconnected
}

/** What a tap on the hero does, for accessibility: the same cases as ConnectionCoordinator.toggle. */
private fun heroHintRes(s: VpnState, finding: Boolean): Int = when {
    finding || s.status == VpnStatus.CONNECTING -> R.string.a11y_hint_cancel
    s.isActive -> R.string.a11y_hint_disconnect
    s.blocking -> R.string.a11y_hint_force_disconnect
    else -> R.string.a11y_hint_connect
}

// The round connect button in its glow, the status line, the line under it (what a tap does, the
// server or the error) and, once known, the exit country.
@Composable
private fun ConnectHero(onHeroTriple: () -> Unit) {
    val app = rememberApp()
    val state by app.vpn.state.collectAsState()
    val finding by app.coordinator.finding.collectAsState()
    val exit by app.coordinator.exitCountry.collectAsState()
    val visual = heroVisual(state, finding)
    val fill by animateColorAsState(when (visual) {
        Visual.ON -> brand
        Visual.CONNECTING -> amber
        Visual.ERROR -> red
        Visual.OFF -> Hammer.colors.disconnected
    }, label = "hero")
    val glow by animateColorAsState(when (visual) {
        Visual.ON -> GlowConnectedOuter
        Visual.CONNECTING -> GlowConnectingOuter
        Visual.ERROR -> red
        Visual.OFF -> Hammer.colors.glowDisconnectedOuter
    }, label = "glow")
    val status = stringResource(statusRes(state, finding))
    val hint = stringResource(heroHintRes(state, finding))
    val detail = when {
        finding || state.status == VpnStatus.CONNECTING -> stringResource(R.string.status_tap_to_cancel)
        state.isPaused -> stringResource(R.string.x_pause_until, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.pausedUntil)))
        state.status == VpnStatus.CONNECTED -> state.serverName
        state.status == VpnStatus.ERROR -> state.error
        state.status == VpnStatus.DISCONNECTED -> stringResource(R.string.status_tap_to_connect)
        else -> null
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(200.dp).background(Brush.radialGradient(listOf(glow.copy(alpha = 0.45f), Hammer.colors.glowDisconnected.copy(alpha = 0f)))),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(128.dp)
                    .clip(CircleShape)
                    .background(fill)
                    .clickable(role = Role.Button, onClickLabel = hint) { app.coordinator.toggle(); onHeroTriple() }
                    .semantics { contentDescription = status },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PowerSettingsNew, null, Modifier.size(56.dp), tint = Color.White)
            }
        }
        Text(
            status, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            color = when (visual) {
                Visual.ON -> green
                Visual.CONNECTING -> amber
                Visual.ERROR -> red
                Visual.OFF -> Hammer.colors.primaryText
            },
        )
        if (detail != null) Text(
            detail, color = Hammer.colors.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
        )
        // A live tunnel can be paused for a chosen time; a paused one resumed.
        var pauseDialog by remember { mutableStateOf(false) }
        if (state.isLive) TextButton(onClick = { pauseDialog = true }) { Text(stringResource(R.string.x_pause), color = brand) }
        if (state.isPaused) TextButton(onClick = { app.coordinator.resume() }) { Text(stringResource(R.string.x_pause_resume), color = brand) }
        if (pauseDialog) {
            val minutes = Settings.PAUSE_MINUTES
            OptionDialog(
                title = stringResource(R.string.x_pause_for),
                options = minutes.map { Option(if (it == 60) stringResource(R.string.x_pause_hour) else stringResource(R.string.x_pause_minutes, it)) },
                selected = minutes.indexOf(app.settings.pauseMinutes),
                description = stringResource(R.string.x_pause_desc),
                onSelect = { app.coordinator.pause(minutes[it]) },
                onDismiss = { pauseDialog = false },
            )
        }
        exit?.let { code ->
            Text("${CountryInfo.flagEmoji(code)}  $code", color = Hammer.colors.primaryText, fontSize = 15.sp)
            if (code.equals(app.settings.homeCountry, ignoreCase = true)) {
                Text(stringResource(R.string.exit_in_home), color = amber, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

// No servers yet: what can be added, and the add menu behind one button.
@Composable
private fun EmptyServers() {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.empty_protocols), color = Hammer.colors.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        AddMenuButton(trigger = { open ->
            PrimaryButton(stringResource(R.string.empty_add_server), Modifier.padding(top = 16.dp), icon = Icons.Rounded.Add, onClick = open)
        })
    }
}

/*
 * Wraps the Material 3 dropdown menu item in a private composable, so that menu entries in this
 * package get the theme's colors unless a caller passes its own tint.
 */
// Dropdown entry with a label, an icon and an optional tint; an unspecified tint
// falls back to the theme's text colors.
@Composable
private fun MenuItem(
    label: Int,
    icon: ImageVector,
    tint: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // An explicit tint colors the label and the icon alike, while the default gives them different
    // theme colors (primary and secondary text). The icon's null content description leaves it out
    // of accessibility services, so the resolved label alone names the entry.
    DropdownMenuItem(
        text = { Text(stringResource(label), color = if (tint == Color.Unspecified) Hammer.colors.primaryText else tint) },
        onClick = onClick,
        leadingIcon = {
            Icon(icon, null, tint = if (tint == Color.Unspecified) Hammer.colors.secondaryText else tint)
        },
    )
}

/*
 * Shows a tinted card only while the app's sortOffer state is non-null, and hides it again
 * whenever that state returns to null. The accept button calls acceptSortOffer and then shows a
 * toast with the done text. The later button only calls dismissSortOffer. Both buttons are built
 * as composable lambdas that take a Modifier, so the same styling can be laid out stacked or side
 * by side depending on the large-text setting.
 */
// Banner offering to sort the server list, with accept and later buttons.
@Composable
fun SortOfferBanner() {
    val app = rememberApp()
    val platform = LocalPlatform.current
    // collectAsState recomposes this function on every new value of sortOffer, which is what lets
    // the early return below hide the banner.
    val offer by app.sortOffer.collectAsState()
    // Nothing to show while no offer is pending.
    if (offer == null) return
    val large = isLargeText()
    // The done text is resolved once during composition, so the click callback only captures a
    // ready string.
    val doneText = stringResource(R.string.sort_offer_done)
    val shape = RoundedCornerShape(Hammer.radiusLarge)
    // Modifier order matters here. heightIn sets a minimum height of 56dp with large text and 48dp
    // otherwise. clip comes before background and clickable so the fill and the touch feedback
    // follow the rounded shape. wrapContentHeight centres the text within that minimum height.
    val accept: @Composable (Modifier) -> Unit = { m ->
        Text(
            stringResource(R.string.sort_offer_action),
            modifier = m
                .heightIn(min = if (large) 56.dp else 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brand)
                .clickable(role = Role.Button) { app.acceptSortOffer(); platform.toast(doneText) }
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
    // Same sizing and order as the accept button, but outlined with the theme border colour
    // instead of a brand fill, and it shows no toast.
    val later: @Composable (Modifier) -> Unit = { m ->
        Text(
            stringResource(R.string.sort_offer_later),
            modifier = m
                .heightIn(min = if (large) 56.dp else 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Hammer.colors.border, RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { app.dismissSortOffer() }
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Hammer.colors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }

    // The first padding is the outer margin and the last is the inner 16dp. The background alpha
    // is 0.16 on a dark theme and 0.10 on a light one, behind a 0.45-alpha brand border.
    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(brand.copy(alpha = if (Hammer.colors.isDark) 0.16f else 0.10f))
            .border(1.dp, brand.copy(alpha = 0.45f), shape)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The icon is decorative, so with a null description screen readers announce only the
            // message.
            Icon(Icons.Rounded.SwapVert, contentDescription = null,
                Modifier.padding(top = 1.dp).size(24.dp), tint = brand)
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.sort_offer_msg),
                modifier = Modifier.weight(1f),
                color = Hammer.colors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        // With large text the two buttons stack, and each one takes the full width.
        if (large) {
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                accept(Modifier.fillMaxWidth()); later(Modifier.fillMaxWidth())
            }
        } else {
            // Both weights are 1f, so the row splits its width equally after the 8dp gap; for
            // example, 300dp gives 146dp to each button.
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                accept(Modifier.weight(1f)); later(Modifier.weight(1f))
            }
        }
    }
}

/*
 * Builds the header row above the server list, with its title and count, a live ping counter or a
 * ping button, and buttons that open the sort and grouping dialogs. Two local flags, one per
 * dialog, are set by the toolbar buttons and cleared on dismiss. Each dialog turns the picked row
 * position into a setting value by indexing a parallel list. The picked value is then passed on to
 * the selection handlers.
 */
// Toolbar of the server list: title, count, ping progress, action buttons and the
// sort and group option dialogs.
@Composable
fun ServerListToolbar(count: Int, progress: PingProgress?) {
    val app: HammerApp = rememberApp()
    // These flags live only in this composition's remembered state, so an open dialog closes if
    // the composable leaves the tree or the state is recreated.
    var sortDialogShown by remember { mutableStateOf(false) }
    var groupDialogShown by remember { mutableStateOf(false) }
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.servers_title),
                color = Hammer.colors.primaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weight of 1 makes the count take up all spare width, which pushes the progress
            // text and the buttons to the right edge.
            Text(
                "  $count",
                modifier = Modifier.weight(1f),
                color = Hammer.colors.secondaryText,
                fontSize = 14.sp,
            )
            // A non-null progress replaces the ping button with the done/total counter and a
            // spinner, so a new ping cannot be started from here while one is shown.
            if (progress != null) {
                Text(
                    "${progress.done}/${progress.total}",
                    color = Hammer.colors.secondaryText,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.width(6.dp))
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = brand,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            } else {
                // The lambda reads repo.visible.value when it is clicked, not when it is composed,
                // so it pings whatever list is visible at tap time. It is rebuilt only when app
                // changes.
                val ping = remember(app) {
                    {
                        app.userPing(
                            app.repo.visible.value,
                        )
                    }
                }
                IconButton(onClick = ping) { pingIcon() }
            }
            // A remember with no keys is enough here because the lambda writes through the
            // delegated state, not through a captured copy of the value.
            val openSort = remember { { sortDialogShown = true } }
            IconButton(onClick = openSort) { sortIcon() }
            val openGroup = remember { { groupDialogShown = true } }
            IconButton(onClick = openGroup, modifier = Modifier.size(40.dp)) { groupIcon() }
            AddMenuButton()
        }
        // The total > 0 check keeps the division below from running with a zero divisor. For
        // example, done 3 and total 12 give a bar that is one quarter full.
        if (progress != null && progress.total > 0) {
            // The bar gets the fraction as a lambda, so it reads the value when the bar draws. The
            // lambda is rebuilt only when a new progress object arrives.
            val fraction = remember(progress) { { progress.done.toFloat() / progress.total } }
            LinearProgressIndicator(
                progress = fraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = brand,
                trackColor = Hammer.colors.surface,
            )
        }
    }
    if (sortDialogShown) {
        // Option i stands for orders[i], so the four labels must follow the declaration order of
        // SortOrder.entries.
        val orders = SortOrder.entries
        val sortOptions = listOf(
            Option(stringResource(R.string.sort_name)),
            Option(stringResource(R.string.sort_ping)),
            Option(stringResource(R.string.sort_country)),
            Option(stringResource(R.string.sort_without)),
        )
        // indexOf gives -1 when the stored order is not in entries.
        val sortSelected = orders.indexOf(app.settings.sortOrder)
        val selectSort = remember(app, orders) { { index: Int -> sortOrderSelected(app, orders, index) } }
        val dismissSort = remember { { sortDialogShown = false } }
        OptionDialog(
            title = stringResource(R.string.sort_title),
            options = sortOptions,
            selected = sortSelected,
            onSelect = selectSort,
            onDismiss = dismissSort,
        )
    }
    if (groupDialogShown) {
        // The labels below line up by position with these strings, which are compared with
        // settings.groupMode.
        val modes = listOf("subscription", "country", "flat")
        val groupOptions = listOf(
            Option(stringResource(R.string.group_subscription)),
            Option(stringResource(R.string.group_country)),
            Option(stringResource(R.string.group_flat)),
        )
        // coerceAtLeast(0) turns a missing mode into position 0, so an unknown stored mode shows
        // "subscription" as selected.
        val groupSelected = modes.indexOf(app.settings.groupMode).coerceAtLeast(0)
        val selectGroup = remember(app) { { index: Int -> groupModeSelected(app, modes, index) } }
        val dismissGroup = remember { { groupDialogShown = false } }
        OptionDialog(
            title = stringResource(R.string.settings_group_mode),
            options = groupOptions,
            selected = groupSelected,
            description = stringResource(R.string.desc_group_mode),
            onSelect = selectGroup,
            onDismiss = dismissGroup,
        )
    }
}

/*
 * Builds the rows of the server list. `entries` turns one section's servers into single-server
 * rows and group rows. `serverSections` adds a header item per section to a lazy list and, unless
 * the section is collapsed, one item per entry. An expanded group is followed by its members,
 * inset under the group row. Each item key joins the section key with a server id or group key, so
 * rows keep their identity in the lazy list. The selection is either one server id or a group key.
 */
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

/*
 * Renders one server group as a rounded card row that either selects the whole group or, through
 * its chevron, toggles the group's key in the stored set of expanded groups. Selection runs
 * through the local choose helper. A caller-supplied onPick takes priority, then the stored
 * auto-reconnect preference, and otherwise a confirmation dialog held in remembered state offers
 * three ways to switch. Colours, corner rounding and the best-ping pill are recomputed from the
 * parameters on every recomposition.
 */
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
    val confirmSwitchState = remember { mutableStateOf(false) }
    var confirmSwitch by confirmSwitchState
    // Picks the group directly, or asks first how the switch should be applied.
    fun choose() = chooseGroup(onPick, app, g, confirmSwitchState)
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

/*
 * Draws a tappable server-list section header and flips its collapsed state. PlainHeader shows the
 * uppercased title, item count and a Chevron, and passes its key to toggleCollapsed, which adds or
 * removes that key in settings.collapsedSections. Keys starting with "s:" toggle only when their
 * subscription allows collapsing.
 */
@Composable
private fun PlainHeader(title: String, count: Int, collapsed: Boolean, key: String) {
    val app = rememberApp()
    // Paired with the Button role, this lets screen readers announce whether the section is
    // collapsed or expanded.
    val a11y = stringResource(if (collapsed) R.string.a11y_collapsed else R.string.a11y_expanded)
    // Keyed on app and key, so the same click lambda is reused across recompositions.
    val click = remember(app, key) { { app.toggleCollapsed(key) } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = click)
            .semantics { stateDescription = a11y }
            .heightIn(min = 48.dp)
            .padding(start = 24.dp, end = 20.dp, top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title.uppercase(), Modifier.weight(1f), color = Hammer.colors.secondaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(count.toString(), color = Hammer.colors.secondaryText, fontSize = 12.sp)
        Chevron(collapsed)
    }
}

@Composable
private fun Chevron(collapsed: Boolean) {
    // Animates the turn between 0 and -90 degrees instead of jumping.
    val angle by androidx.compose.animation.core.animateFloatAsState(if (collapsed) -90f else 0f, label = "chev")
    Icon(Icons.Filled.ExpandMore, null, Modifier.rotate(angle), tint = Hammer.colors.secondaryText)
}

// Subscription sections that are not collapsible keep their state.
private fun HammerApp.toggleCollapsed(key: String) {
    // For "s:abc" the id "abc" is looked up; an unknown id gives null and falls through to an
    // ordinary toggle.
    if (key.startsWith("s:")) {
        val sub = repo.subscription(key.removePrefix("s:"))
        if (sub != null && !sub.collapsible) return
    }
    // Builds a new set and assigns it back, e.g. {"a"} with key "a" becomes {}, with "b" becomes
    // {"a","b"}.
    val cur = settings.collapsedSections
    settings.collapsedSections = if (key in cur) cur - key else cur + key
}

/*
 * Renders the details block for a subscription: the traffic usage line and bar, the expiry date, a
 * refill countdown, and then a stack of status notices, links and an announcement, all read from
 * the Subscription fields. Every value is recomputed on each composition against the current
 * clock, so the day counts follow wall time without any stored state. Large-text mode swaps the
 * shared row for a vertical column. The notices appear in this fixed order: blocked state, HWID,
 * panel status, signature, reserve, renew link, then either the expiry notice or the info note,
 * then the announcement. A blocked subscription hides both the expiry notice and the info note.
 */
@Composable
fun SubscriptionMeta(sub: Subscription, serverCount: Int = sub.serverCount) {
    val platform = LocalPlatform.current
    val used = sub.usedBytes
    // A total of zero or less counts as no limit. Such a total gives "used / ∞" and no progress
    // bar, so the ratio below never divides by zero.
    val total = sub.totalBytes?.takeIf { it > 0 }
    // In large-text mode the meta lines are stacked vertically instead of sharing a row.
    val stacked = isLargeText()
    // When usage is unknown, the server count is shown instead, even if a total is set.
    val usageText = when {
        used != null && total != null -> "${TrafficMeter.format(used)} / ${TrafficMeter.format(total)}"
        used != null -> "${TrafficMeter.format(used)} / ∞"
        else -> "$serverCount ${stringResource(R.string.servers_count_suffix)}"
    }
    // expireAt is in seconds, so it is multiplied by 1000 before it is compared with milliseconds.
    // A value of zero or less means there is no expiry line.
    val expire = sub.expireAt?.takeIf { it > 0 }?.let { es ->
        val expired = es * 1000 < System.currentTimeMillis()
        // daysLeft from the subscription takes priority. Otherwise the integer division truncates,
        // so 1.5 days left shows 1. A past expiry gives negative days, which drops the day suffix.
        val days = sub.daysLeft ?: ((es * 1000 - System.currentTimeMillis()) / 86_400_000).toInt()
        val text = if (expired) stringResource(R.string.sub_expired)
            else "${stringResource(R.string.sub_active_until)} " +
                DateFormat.getDateInstance(DateFormat.SHORT).format(Date(es * 1000)) +
                (if (days >= 0) " ($days${stringResource(R.string.unit_days_short)})" else "")
        // Red is used once the subscription has expired or has three days or fewer left. For
        // example, 3 days gives red and 4 days gives the secondary color.
        text to (if (expired || days <= 3) red else Hammer.colors.secondaryText)
    }
    if (stacked) {
        Column(
            modifier = Modifier.padding(top = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(usageText, color = Hammer.colors.secondaryText, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            expire?.let { (t, c) -> Text(t, color = c, fontSize = 12.sp) }
        }
    } else {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the usage text take the free width, which pushes the expiry text to
            // the right edge.
            Text(
                usageText,
                modifier = Modifier.weight(1f),
                color = Hammer.colors.secondaryText,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
            expire?.let { (t, c) -> Text(t, color = c, fontSize = 12.sp) }
        }
    }
    if (used != null && total != null) {
        // The ratio is clamped, so usage over quota shows a full bar. For example, 8 of 10 gives
        // 0.8 and an amber bar, above 0.9 turns red, and 0.7 or below stays brand.
        val f = (used.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        LinearProgressIndicator(
            progress = { f },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .height(5.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = if (f > 0.9f) red else if (f > 0.7f) amber else brand,
            trackColor = if (Hammer.colors.isDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.08f),
        )
    }
    // refillAt is in seconds. Adding 86_399_999 before dividing rounds up to whole days, so 1 ms
    // left shows 1 day and exactly two days shows 2. A refill time in the past shows nothing.
    sub.refillAt?.let { ra ->
        val left = ra * 1000 - System.currentTimeMillis()
        if (left > 0) Text(
            stringResource(R.string.sub_refill_in, ((left + 86_399_999) / 86_400_000).toInt()),
            color = Hammer.colors.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
        )
    }
    val blocked = sub.isBlocked
    // Expiry notice is suppressed when blocked (the sub-state notice below carries the message).
    val expNotice = if (blocked) null else expireNotice(sub)
    if (blocked) {
        // A non-blank reason from the panel wins. Otherwise the localized text for subState is
        // used.
        val reason = sub.subStateReason?.takeIf { it.isNotBlank() } ?: stringResource(SubStateText.reason(sub.subState))
        // The action label exists only when a button link is set. Its text falls back to the renew
        // string.
        NoticeBox(text = reason, tint = red, action = sub.subInfoButtonLink?.let { sub.subInfoButtonText ?: stringResource(R.string.sub_renew) }, actionColor = red,
            onAction = { platform.openUrl(sub.subInfoButtonLink!!) })
    }
    // HWID / device limit notice.
    sub.hwidNotice?.let { n ->
        Text(
            stringResource(SubStateText.hwid(n)),
            color = Hammer.colors.secondaryText, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
        )
    }
    // Account state reported by the panel. Not HWID.
    sub.accountStatus?.takeIf { it != "active" }?.let { st ->
        val label = when (st) {
            "expired" -> stringResource(R.string.panel_status_expired)
            "limited" -> stringResource(R.string.panel_status_limited)
            "disabled" -> stringResource(R.string.panel_status_disabled)
            else -> st
        }
        // Statuses other than the three known ones are shown verbatim, and "active" never reaches
        // this line.
        Text(
            stringResource(R.string.panel_status, label), color = amber, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
        )
    }
    if (sub.signatureRejected) {
        // This is a fixed warning with no action, so onAction does nothing.
        NoticeBox(
            text = stringResource(R.string.panel_unsigned), tint = red,
            action = null, actionColor = red, onAction = {},
        )
    }
    if (sub.reserveActive) {
        // Same as the signature notice, but amber.
        NoticeBox(
            text = stringResource(R.string.panel_reserve_active), tint = amber,
            action = null, actionColor = amber, onAction = {},
        )
    }
    // Renew link: rendered only when renewing is allowed.
    if (renewAllowed) {
        sub.renewUrl?.let { url ->
            Text(
                "${stringResource(R.string.panel_renew)} →",
                color = brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) { platform.openUrl(url) }
                    .heightIn(min = 48.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 2.dp),
            )
        }
    }
    if (expNotice != null) {
        // Expiry notice (sub-expire-*); its button link comes from the subscription directive.
        val btn = sub.directive("sub-expire-button-link")
        NoticeBox(text = expNotice, tint = red, action = if (btn != null) stringResource(R.string.sub_renew) else null, actionColor = red,
            onAction = { platform.openUrl(btn!!) })
    } else if (!blocked) {
        // Ordinary info note.
        sub.subInfoText?.takeIf { it.isNotBlank() }?.let { text ->
            val tint = when (sub.subInfoColor?.lowercase()) {
                "red" -> red
                "orange", "yellow" -> amber
                "green" -> green
                else -> brand
            }
            // This one value decides both whether the note has an action and which URL the action
            // opens.
            val link = sub.subInfoButtonLink
            NoticeBox(text = text, tint = tint,
                action = link?.let { sub.subInfoButtonText ?: stringResource(R.string.sub_renew) }, actionColor = tint,
                onAction = { platform.openUrl(link!!) })
        }
    }
    // Announcement from the panel, shown in an inset card beneath the notices/actions.
    sub.announce?.takeIf { it.isNotBlank() }?.let { a ->
        Text(
            a, color = Hammer.colors.primaryText, fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Hammer.colors.surfaceSecondary)
                .padding(10.dp),
        )
    }
}

/*
 * Builds the connect screen's inline notices. NoticeBox draws a tinted, rounded box with a message
 * and an optional tappable action. expireNotice turns a subscription's expiry time into localized
 * banner text, or returns null when no banner applies.
 */
/** Whether renewal may be offered; currently always allowed. */
private val renewAllowed: Boolean get() = true

/**
 * Inline notice. If [action] is set it renders as a tappable link on the right;
 * otherwise it's plain text (informational, not tappable).
 * Layout adapts to font scale: large text → stack vertically so neither
 * the message nor the action gets squeezed.
 */
@Composable
private fun NoticeBox(
    text: String,
    tint: Color,
    action: String?,
    actionColor: Color,
    onAction: () -> Unit
) {
    val large = isLargeText()
    // Action as a tappable link with a 48dp min-height (a11y).
    val actionView: @Composable (Modifier) -> Unit = { m ->
        Text(
            action ?: "",
            color = actionColor,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            modifier = m
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onAction)
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(horizontal = 6.dp)
        )
    }
    // Padding order matters here. The first 8dp sits outside the clip and tint, spacing the box
    // from content above. The final 10dp sits inside the tinted area around the message.
    val box = Modifier
        .padding(top = 8.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(tint.copy(alpha = 0.12f))
        .padding(10.dp)
    // At large font scales the action goes below the message, so neither has to share the row's
    // width.
    if (large) {
        Column(
            modifier = box,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text, color = Hammer.colors.primaryText, fontSize = 13.sp)
            // In the stacked layout the action needs no start gap, since nothing sits beside it.
            if (action != null) actionView(Modifier)
        }
    } else {
        Row(
            modifier = box,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the message all width the action doesn't take. This keeps the action
            // at its natural width against the right edge.
            Text(text, color = Hammer.colors.primaryText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            if (action != null) actionView(Modifier.padding(start = 8.dp))
        }
    }
}

/** Human notice text for an expiring/expired sub, or null if no banner to show. */
@Composable
private fun expireNotice(sub: Subscription): String? {
    if (!sub.expireBanner) return null // no banner → don't even compose the call
    // A missing, zero or negative expiry counts as no known expiry, so no banner is shown.
    val exp = sub.expireAt?.takeIf { it > 0 } ?: return null
    // expireAt is scaled from seconds to milliseconds before comparing with the current wall-clock
    // time.
    val ms = exp * 1000 - System.currentTimeMillis()
    if (ms <= 0) return stringResource(R.string.sub_expired_banner)
    // This rounds up to whole days. For example, 1 ms left gives 1 day, and 86,400,001 ms gives 2.
    val days = ((ms + 86_399_999L) / 86_400_000L).toInt()
    // Only 1 to 3 remaining days produce a countdown; 4 or more return null.
    return if (days <= 3) stringResource(R.string.sub_expire_in, days) else null
}

/**
 * Draws the header card for one subscription group and hosts every action on that subscription:
 * collapsing, refresh, the overflow menu and the dialogs the menu opens. The count is handed on to
 * SubscriptionMeta and the key is what toggleCollapsed receives. All the local flags below live
 * only while this header is in composition, so an open dialog or menu is lost if the group scrolls
 * out and is disposed.
 */
@Composable
private fun SubscriptionHeader(sub: Subscription, count: Int, collapsed: Boolean, key: String) {
    // Used only by the send-to-TV menu entry to push its route.
    val nav = LocalNav.current
    // With large text the title may take two lines and the group and refresh buttons
    // move into the overflow menu.
    val largeText = isLargeText()
    val app = rememberApp()
    val platform = LocalPlatform.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Each flag drives one piece of UI. Menu items set a flag, and the matching dialog at the end
    // of this function is shown while it is true.
    var menuOpen by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    var editUrl by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Drives the spinner that replaces the refresh button. Its state is passed to
    // refreshSubscription and editUrlSubmitted, so those helpers can switch the spinner on and
    // off.
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    var groupDialog by remember { mutableStateOf(false) }
    // Consent prompt for the help-improve option.
    var helpConsent by remember { mutableStateOf(false) }
    // Set only from the report menu entry, and only when help-improve is already on.
    var reportDialog by remember { mutableStateOf(false) }
    // Telemetry affordances only exist for panels that advertise the capabilities.
    val telemetryCapable = sub.hasFeature("report") || sub.hasFeature("health")
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val collapsedState = stringResource(if (collapsed) R.string.a11y_collapsed else R.string.a11y_expanded)

    Column(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Hammer.radiusLarge))
            .background(Hammer.colors.surface.copy(alpha = if (Hammer.colors.isDark) 0.92f else 1f))
            .border(
                0.5.dp,
                if (Hammer.colors.isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.08f),
                RoundedCornerShape(Hammer.radiusLarge),
            )
            // The whole strip toggles collapsing and is announced as a button.
            .clickable(role = Role.Button) { app.toggleCollapsed(key) }
            // Only this container's description and state are set; the menu button keeps its own semantics.
            .semantics(mergeDescendants = false) {
                // The container's spoken label comes from headerDescription, while collapsedState
                // supplies the separate expanded or collapsed state.
                contentDescription = headerDescription(sub)
                stateDescription = collapsedState
            }
            .padding(start = 18.dp, end = 6.dp, top = 12.dp, bottom = 14.dp)
            .animateContentSize(),
    ) {
        // Layout from left to right: logo, title with pin, group-mode button, refresh button or
        // spinner, overflow menu, then the chevron if the subscription is collapsible.
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandingImage(
                url = sub.logoUrl,
                modifier = Modifier.padding(end = 10.dp).size(36.dp).clip(CircleShape),
            )
            // Constrain the title so the trailing buttons stay on screen.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight with fill = false lets the title shrink and ellipsize but not
                // stretch. The pin then sits right after the text instead of at the far edge.
                Text(
                    subscriptionTitle(sub),
                    color = Hammer.colors.primaryText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = if (largeText) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The pin is decorative, so it has no content description; the pinned state is not
                // announced from here.
                if (sub.pinned) {
                    Icon(
                        Icons.Filled.PushPin, contentDescription = null,
                        tint = Hammer.colors.secondaryText,
                        modifier = Modifier.padding(start = 6.dp).size(16.dp).rotate(45f),
                    )
                }
            }
            // Group mode button; with large text it is in the overflow menu instead.
            if (!largeText) {
                // Only opens the dialog; the chosen mode is applied in the dialog's onSelect.
                IconButton(onClick = { groupDialog = true }) {
                    Icon(
                        Icons.AutoMirrored.Filled.Sort,
                        contentDescription = groupModeLabel(),
                        tint = Hammer.colors.secondaryText,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // The spinner shows whenever a refresh is running, even in large-text mode where no
            // refresh button was in the row. A refresh started from the overflow menu therefore
            // still shows progress in the row.
            if (refreshing) {
                // The spinner takes the same 48dp slot as the button it replaces.
                Box(
                    modifier = Modifier.size(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Sized to 18dp to match the icon it replaces, inside the 48dp touch slot.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Hammer.colors.secondaryText,
                    )
                }
            } else if (!largeText) {
                // With large text, refreshing is only offered in the overflow menu.
                IconButton(
                    onClick = { refreshSubscription(app, refreshingState, sub, platform) },
                    modifier = Modifier.size(48.dp),
                ) {
                    // Tapping starts the refresh, and the refreshing setter then swaps this button
                    // for the spinner until the helper clears it.
                    Icon(Icons.Filled.Refresh, contentDescription = refreshLabel(),
                        tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp))
                }
            }
            // The Box anchors the DropdownMenu to the overflow button so the menu opens next to
            // it.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.size(48.dp),
                ) {
                    // The three-dot overflow button; its description comes from menuLabel.
                    Icon(Icons.Filled.MoreVert, contentDescription = menuLabel(), tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp))
                }
                // Every entry sets menuOpen to false before doing its work, so the menu closes
                // even when the action opens a dialog or leaves the screen.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Same refresh path as the row button, so the spinner appears in the row.
                    MenuItem(R.string.sub_refresh_now, Icons.Filled.Refresh) {
                        menuOpen = false
                        refreshSubscription(app, refreshingState, sub, platform)
                    }
                    // Group mode moves into the menu only when large text has removed its button
                    // from the row.
                    if (largeText) {
                        MenuItem(R.string.settings_group_mode, Icons.AutoMirrored.Filled.Sort) {
                            menuOpen = false
                            groupDialog = true
                        }
                    }
                    // Pings only the servers of this subscription that are in the repository's
                    // current visible list. Servers filtered out of that list are not pinged.
                    MenuItem(R.string.ping_button, Icons.Filled.NetworkCheck) {
                        menuOpen = false
                        val list = app.repo.visible.value.filter { it.subscriptionId == sub.id }
                        app.userPing(list)
                    }
                    // Opens the send-to-TV screen scoped to this subscription's id.
                    MenuItem(R.string.send_tv_title, Icons.Filled.Tv) {
                        menuOpen = false; nav.push(Route.SendToTv(subscriptionId = sub.id))
                    }
                    // Rename and edit-URL only raise flags; their text dialogs are composed below
                    // the card.
                    MenuItem(R.string.sub_edit_name, Icons.Filled.Edit) { menuOpen = false; rename = true }
                    MenuItem(R.string.sub_edit_url, Icons.Filled.Link) { menuOpen = false; editUrl = true }
                    // The URL goes to the clipboard marked sensitive, then a toast confirms the
                    // copy.
                    MenuItem(R.string.sub_copy_url, Icons.Filled.ContentCopy) {
                        menuOpen = false; platform.copy(sub.url, sensitive = true); platform.toast(app.getString(R.string.sub_url_copied))
                    }
                    // The label and icon show the action, not the state: a hidden URL offers
                    // "show" with the visible-eye icon, and the reverse.
                    MenuItem(
                        if (sub.isHidden) R.string.sub_show_url else R.string.sub_hide_url,
                        if (sub.isHidden) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    ) {
                        menuOpen = false
                        // Rewrites the list by matching the id and flipping only that entry's
                        // isHidden. If the id is no longer present, the list comes back unchanged.
                        app.repo.updateSubscriptions { it.map { s -> if (s.id == sub.id) s.copy(isHidden = !s.isHidden) else s } }
                    }
                    // Auto-update toggle.
                    DropdownMenuItem(
                        text = { Text(autoUpdateLabel(), color = Hammer.colors.primaryText) },
                        onClick = {
                            menuOpen = false
                            app.repo.updateSubscriptions { it.map { s -> if (s.id == sub.id) s.copy(autoUpdate = !s.autoUpdate) else s } }
                        },
                        leadingIcon = {
                            Text(
                                if (sub.autoUpdate) "↻" else "―",
                                color = Hammer.colors.secondaryText,
                                fontSize = 20.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 20.sp,
                                modifier = Modifier.requiredSize(24.dp),
                            )
                        },
                    )
                    // Info link, falling back to the web page URL.
                    val infoUrl = sub.subInfoButtonLink ?: sub.webPageUrl
                    // The info link is preferred over the web page. For example, a null
                    // subInfoButtonLink with a webPageUrl set opens the web page. When both are
                    // null, no entry is shown.
                    if (infoUrl != null) {
                        DropdownMenuItem(
                            text = { Text(infoLabel(sub), color = Hammer.colors.primaryText) },
                            onClick = { menuOpen = false; platform.openUrl(infoUrl) },
                            leadingIcon = { Icon(Icons.Filled.Language, contentDescription = null,
                                tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp)) },
                        )
                    }
                    // Copied into a local so the non-null check also holds inside the onClick
                    // lambda.
                    val supportUrl = sub.supportUrl
                    if (supportUrl != null) {
                        DropdownMenuItem(
                            text = { Text(supportLabel(), color = Hammer.colors.primaryText) },
                            onClick = { menuOpen = false; platform.openUrl(supportUrl) },
                            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Help, contentDescription = null,
                                tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp)) },
                        )
                    }
                    // Renew entry, only when renewing is allowed and the subscription has a renew URL.
                    if (renewAllowed) {
                        // Both conditions must hold: renewAllowed must be true and the
                        // subscription must carry a renewUrl.
                        val renewUrl = sub.renewUrl
                        if (renewUrl != null) {
                            DropdownMenuItem(
                                text = { Text(renewLabel(), color = Hammer.colors.primaryText) },
                                onClick = { menuOpen = false; platform.openUrl(renewUrl) },
                                leadingIcon = { Icon(Icons.Filled.Language, contentDescription = null,
                                    tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp)) },
                            )
                        }
                    }
                    // Help-improve toggle: turning it on goes through the consent dialog.
                    if (telemetryCapable) {
                        // Telemetry capability means the subscription has the "report" or "health"
                        // feature. Turning help-improve off writes straight to the repository and
                        // clears telemetry for this id. Turning it on only opens the consent
                        // dialog, and the write happens in that dialog's onConfirm.
                        DropdownMenuItem(
                            text = { Text(helpImproveLabel(), color = Hammer.colors.primaryText) },
                            onClick = {
                                menuOpen = false
                                if (sub.helpImprove) {
                                    app.repo.updateSubscriptions { it.map { s -> if (s.id == sub.id) s.copy(helpImprove = false) else s } }
                                    // Opting out also drops what was collected for this subscription.
                                    app.panel.telemetry.forget(sub.id)
                                } else helpConsent = true
                            },
                            leadingIcon = {
                                Icon(
                                    if (sub.helpImprove) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                    contentDescription = null,
                                    tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp),
                                )
                            },
                        )
                    }
                    // Needs the "report" feature. Without help-improve, a toast asks for consent
                    // and no dialog opens.
                    if (sub.hasFeature("report")) {
                        MenuItem(R.string.panel_report, Icons.Filled.Edit) {
                            menuOpen = false
                            // Reports need consent first.
                            if (sub.helpImprove) reportDialog = true
                            else platform.toast(app.getString(R.string.panel_report_needs_consent))
                        }
                    }
                    // Separates the destructive delete entry from the other actions.
                    HorizontalDivider()
                    // The delete entry is tinted red. It only raises the confirmation flag.
                    MenuItem(R.string.sub_delete, Icons.Filled.Delete, red) {
                        menuOpen = false; confirmDelete = true
                    }
                }
            }
            // The chevron is only an indicator shown for collapsible subscriptions. The whole card
            // calls toggleCollapsed on any tap, whatever its collapsible flag.
            if (sub.collapsible) Chevron(collapsed)
        }
        // Meta lines under the title use the count passed in. The end padding keeps them clear of
        // the card edge.
        Column(modifier = Modifier.padding(end = 12.dp)) { SubscriptionMeta(sub, count) }
    }

    // The modes list must stay in the same order as the three options, because the chosen index is
    // mapped back through it by groupModeSelected.
    if (groupDialog) {
        // Index 0 is "subscription", 1 is "country" and 2 is "flat".
        val modes = listOf("subscription", "country", "flat")
        // indexOf gives -1 for a stored mode that is not in the list, and coerceAtLeast(0) then
        // preselects "subscription". For example, groupMode "country" selects index 1, while an
        // unknown value selects 0.
        OptionDialog(
            stringResource(R.string.settings_group_mode),
            listOf(
                com.velnovel.app.ui.components.Option(stringResource(R.string.group_subscription)),
                com.velnovel.app.ui.components.Option(stringResource(R.string.group_country)),
                com.velnovel.app.ui.components.Option(stringResource(R.string.group_flat)),
            ),
            selected = modes.indexOf(app.settings.groupMode).coerceAtLeast(0),
            description = stringResource(R.string.desc_group_mode),
            onSelect = { index -> groupModeSelected(app, modes, index) },
            onDismiss = { groupDialog = false },
        )
    }
    // Confirming rewrites the list through helpImproveEnabled for this subscription. Dismissing
    // clears the flag, and nothing else changes.
    if (helpConsent) {
        ConfirmDialog(
            title = stringResource(R.string.panel_help),
            message = stringResource(R.string.panel_help_desc),
            confirmLabel = stringResource(R.string.panel_help_on),
            onConfirm = { app.repo.updateSubscriptions { helpImproveEnabled(sub, it) } },
            onDismiss = { helpConsent = false },
        )
    }
    // The lambda clears the flag, and that is how the report dialog closes.
    if (reportDialog) {
        ReportDialog(sub) { reportDialog = false }
    }
    // The rename dialog is prefilled with the stored name, not the displayed title. The entered
    // text goes to renameSubscription.
    if (rename) {
        TextInputDialog(stringResource(R.string.sub_edit_name), sub.name, onConfirm = { v -> renameSubscription(app, sub, v) }, onDismiss = { rename = false })
    }
    // The refreshing setter is handed to editUrlSubmitted, so submitting a new URL can drive the
    // same row spinner as a refresh.
    if (editUrl) {
        TextInputDialog(
            stringResource(R.string.sub_edit_url), sub.url,
            onConfirm = { v -> editUrlSubmitted(app, sub, refreshingState, platform, v) },
            onDismiss = { editUrl = false },
        )
    }
    // The message shows the display title so the user sees which subscription goes. Confirming
    // removes it by id from the repository.
    if (confirmDelete) {
        ConfirmDialog(
            title = stringResource(R.string.sub_delete_confirm_title),
            message = stringResource(R.string.sub_delete_confirm_msg, subscriptionTitle(sub)),
            confirmLabel = stringResource(R.string.alert_delete),
            destructive = true,
            onConfirm = { app.repo.removeSubscription(sub.id) },
            onDismiss = { confirmDelete = false },
        )
    }
}

/*
 * A Compose dialog for reporting a subscription with an optional comment. The preview comes from
 * app.panel and is recomputed as the comment changes. Sending runs on app.appScope through
 * reportDialogSubmit, which calls app.panel.sendReport. While a send is in flight, the sending flag
 * disables both buttons and blocks outside dismissal. Success shows a toast and closes the dialog,
 * while failure shows a toast and unlocks the dialog again.
 */
// Dialog for reporting a subscription: a comment field, a live preview of the report,
// and send and cancel buttons.
@Composable
private fun ReportDialog(sub: Subscription, onDismiss: () -> Unit) {
    val app = rememberApp()
    val platform = LocalPlatform.current
    val commentState = remember { mutableStateOf("") }
    var comment by commentState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    // Keying remember on comment means the preview is rebuilt only when the text changes, not on
    // recompositions caused by toggling sending.
    val preview = remember(comment) {
        app.panel.reportPreview(sub, comment)
    }
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    sending = true
                    // The send, its toasts and the dismissal on success are reportDialogSubmit's.
                    app.appScope.launch { reportDialogSubmit(app, sub, commentState, sendingState, onDismiss, platform) }
                }
            ) { Text(stringResource(R.string.panel_report_send)) }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = onDismiss) { Text(stringResource(R.string.alert_cancel)) }
        },
        title = { Text(stringResource(R.string.panel_report)) },
        text = {
            Column {
                // Input is truncated to 1000 characters, so pasting 1500 characters keeps only the
                // first 1000.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it.take(1000) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.panel_report_hint)) },
                    maxLines = 4,
                    minLines = 2
                )
                Text(
                    stringResource(R.string.panel_report_preview),
                    color = Hammer.colors.secondaryText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
                // The preview is capped at 220dp tall, and any longer content scrolls inside that
                // box.
                Text(
                    preview,
                    color = Hammer.colors.secondaryText,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState())
                )
            }
        }
    )
}

/*
 * Draws one server entry of a grouped list as a rounded card segment, with a compact single-row
 * layout or, when large text is on, a stacked layout. A tap either goes to the caller's onPick or
 * to app.coordinator.select, sometimes by way of a three-choice dialog. A long press opens a
 * dropdown of actions for that server. Four remembered booleans drive the menu, the switch dialog,
 * the delete dialog and an in-row ping spinner, and each menu action closes the menu before it
 * acts. Callers pass first and last so that only the ends of a group get rounded corners and
 * dividers sit between rows.
 */
/**
 * ping is the latest result or null. checking marks a sweep in progress and shows the pending
 * state only while ping is still null, so an older result stays visible during a new sweep.
 * selected switches the row to the brand palette with white text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ServerRow(
    s: Server,
    ping: PingResult?,
    selected: Boolean,
    checking: Boolean,
    first: Boolean = true,
    last: Boolean = true,
    onPick: (() -> Unit)? = null,
) {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()

    // These flags are remembered per row and are lost when the row leaves composition. menu shows
    // the dropdown, confirmSwitch and delete show the two dialogs, and pinging swaps the ping pill
    // for a spinner.
    val menu = remember { mutableStateOf(false) }
    val confirmSwitch = remember { mutableStateOf(false) }
    val delete = remember { mutableStateOf(false) }
    val pinging = remember { mutableStateOf(false) }

    // A tap hands the row to onPick when given, otherwise switches to it (asking first unless told not to).
    fun choose() = serverRowChoose(onPick, app, s, confirmSwitch)

    // A server whose subscription has hideSettings set is locked, and the copy and edit menu
    // entries are left out. A missing subscription (null) counts as unlocked.
    val sub = app.repo.subscription(s.subscriptionId)
    val locked = sub?.hideSettings ?: false
    val r = Hammer.radiusLarge
    // Corners round only at the ends of a group. A lone row, with first and last both true (the
    // defaults), is fully rounded. A middle row, with both false, is square, so stacked rows read
    // as one card.
    val shape = RoundedCornerShape(
        topStart = if (first) r else 0.dp,
        topEnd = if (first) r else 0.dp,
        bottomEnd = if (last) r else 0.dp,
        bottomStart = if (last) r else 0.dp,
    )
    // The background animates between brand and the surface colour. The surface is slightly
    // see-through: 0.75 alpha in the dark theme and 0.9 in the light one.
    val bg by animateColorAsState(
        if (selected) brand else Hammer.colors.surface.copy(alpha = if (Hammer.colors.isDark) 0.75f else 0.9f),
        label = "row",
    )
    val fg = if (selected) Color.White else Hammer.colors.primaryText
    val fg2 = if (selected) Color.White.copy(alpha = 0.92f) else Hammer.colors.secondaryText
    // large picks the layout below. The large layout stacks name, subtitle and ping line
    // vertically and allows more lines for each text.
    val large = isLargeText()

    Box {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(bg),
        ) {
            // Both layouts share this one modifier, so tap, long press and the selected semantics
            // behave the same in each. The long-press label gives accessibility services a named
            // action for opening the menu.
            val tap = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    role = Role.Button,
                    onLongClickLabel = stringResource(R.string.a11y_more),
                    onLongClick = { menu.value = true },
                    onClick = { choose() },
                )
                .semantics { this.selected = selected }
            if (!large) {
                Row(
                    modifier = tap
                        .heightIn(min = 64.dp)
                        .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty countryFlag falls back to a fixed glyph, so the leading column
                    // never collapses.
                    Text(s.countryFlag.ifEmpty { "\ud83c\udf10" }, fontSize = 28.sp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(s.name, Modifier.weight(1f), color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis, maxLines = 2)
                            if (s.isFavorite) Icon(
                                Icons.Filled.Star, null,
                                Modifier.padding(start = 4.dp).size(14.dp),
                                tint = if (selected) Color.White else amber,
                            )
                        }
                        // serverDescription is shown whenever it is non-null, even when it is
                        // empty. Only null falls back to serverSubtitle.
                        Text(
                            s.serverDescription ?: serverSubtitle(s),
                            modifier = Modifier.padding(top = 2.dp),
                            color = fg2, fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    // While a manual ping from the menu is running, a spinner replaces the pill.
                    if (pinging.value) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = fg, strokeWidth = 1.5.dp)
                    } else {
                        PingPill(ping, checking && ping == null, onBrand = selected)
                    }
                    // The info button handles its own click, so tapping it opens the info screen
                    // without choosing the row.
                    IconButton(onClick = { nav.push(Route.ServerInfo(s.id)) }) {
                        Icon(
                            Icons.Outlined.Info, stringResource(R.string.servers_info),
                            tint = if (selected) Color.White.copy(alpha = 0.85f) else Hammer.colors.secondaryText,
                        )
                    }
                }
            } else {
                // The padding comes after the click modifier, so the padded margin is still part
                // of the tap target.
                Column(tap.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // Flag and name share one Text here, so a long name wraps under the flag
                        // for up to four lines.
                        Text(
                            "${s.countryFlag.ifEmpty { "\ud83c\udf10" }}  ${s.name}",
                            Modifier.weight(1f),
                            color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis, maxLines = 4,
                        )
                        if (s.isFavorite) Icon(
                            Icons.Filled.Star, null,
                            Modifier.padding(start = 6.dp, top = 4.dp).size(16.dp),
                            tint = if (selected) Color.White else amber,
                        )
                    }
                    Text(
                        s.serverDescription ?: serverSubtitle(s),
                        modifier = Modifier.padding(top = 4.dp),
                        color = fg2, fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 3,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (pinging.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
                        } else {
                            PingPill(ping, checking && ping == null, onBrand = selected)
                        }
                        Spacer(Modifier.weight(1f))
                        // sizeIn keeps the info button at least 48 dp each way around the larger
                        // 26 dp icon.
                        IconButton(
                            onClick = { nav.push(Route.ServerInfo(s.id)) },
                            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                        ) {
                            Icon(
                                Icons.Outlined.Info, stringResource(R.string.servers_info),
                                Modifier.size(26.dp),
                                tint = if (selected) Color.White.copy(alpha = 0.85f) else Hammer.colors.secondaryText,
                            )
                        }
                    }
                }
            }
            // Every row except the last draws a divider. Its inset is 56 dp in the compact layout,
            // where the flag column leads, and 16 dp in the large one. On a selected row the
            // divider is a faint white so it shows against brand.
            if (!last) HorizontalDivider(
                modifier = Modifier.padding(start = if (large) 16.dp else 56.dp),
                thickness = 0.5.dp,
                color = if (selected) Color.White.copy(alpha = 0.1f) else Hammer.colors.separator,
            )
        }

        // The menu sits in the Box next to the Column so it anchors to this row. Every entry
        // clears menu first, so the menu closes even when the action navigates or opens a dialog.
        DropdownMenu(menu.value, onDismissRequest = { menu.value = false }) {
            MenuItem(R.string.servers_quick_connect, Icons.Filled.PlayArrow, green) {
                menu.value = false; app.coordinator.connect(s)
            }
            MenuItem(R.string.ping_button, Icons.Filled.NetworkCheck) {
                // pinging is set before the launch so the spinner appears at once. The coroutine
                // runs in the row's scope and clears the flag after pingServer returns.
                menu.value = false; pinging.value = true
                scope.launch { app.pingServer(s); pinging.value = false }
            }
            // Label and icon flip with isFavorite: a favourite offers unfavourite with the empty
            // star, and any other server offers favourite with the filled star.
            MenuItem(
                if (s.isFavorite) R.string.servers_unfavorite else R.string.servers_favorite,
                if (s.isFavorite) Icons.Filled.StarBorder else Icons.Filled.Star,
            ) { menu.value = false; app.repo.toggleFavorite(s.id) }
            MenuItem(R.string.servers_info, Icons.Filled.Info) {
                menu.value = false; nav.push(Route.ServerInfo(s.id))
            }
            if (!locked) {
                MenuItem(R.string.servers_copy_config, Icons.Filled.ContentCopy) {
                    // Copies the server's link and confirms it with a toast built from the app's
                    // string resource.
                    menu.value = false; platform.copy(s.link, true); platform.toast(app.getString(R.string.alert_copied))
                }
            }
            // Edit is also hidden when protocolType is "XrayJSON", so those servers never reach
            // ServerForm from this menu, even when unlocked.
            if (!locked && s.protocolType != "XrayJSON") {
                MenuItem(R.string.x_edit, Icons.Filled.Edit) {
                    menu.value = false; nav.push(Route.ServerForm(s.id))
                }
            }
            HorizontalDivider()
            // Delete only raises the delete flag. Removal waits for the confirm dialog below.
            MenuItem(R.string.alert_delete, Icons.Filled.Delete, red) { menu.value = false; delete.value = true }
        }
    }

    // The first button selects with true. The second does the same and also stores
    // autoReconnectOnSwitch = true, so later taps skip this dialog through choose. The third
    // selects with false. Dismissing only closes the dialog.
    if (confirmSwitch.value) {
        AlertDialog(
            onDismissRequest = { confirmSwitch.value = false },
            confirmButton = {
                Column {
                    TextButton(onClick = { confirmSwitch.value = false; app.coordinator.select(s, true) }) {
                        Text(stringResource(R.string.switch_reconnect))
                    }
                    TextButton(onClick = {
                        confirmSwitch.value = false
                        app.settings.autoReconnectOnSwitch = true
                        app.coordinator.select(s, true)
                    }) { Text(stringResource(R.string.switch_reconnect_always)) }
                    TextButton(onClick = { confirmSwitch.value = false; app.coordinator.select(s, false) }) {
                        Text(stringResource(R.string.switch_select_only))
                    }
                }
            },
            title = { Text(stringResource(R.string.switch_title)) },
            text = { Text(stringResource(R.string.switch_message, s.name)) },
        )
    }
    // The title is the delete label with a question mark, and the body is the server name.
    // Confirming removes the server by its id.
    if (delete.value) {
        ConfirmDialog(
            stringResource(R.string.alert_delete) + "?", s.name, stringResource(R.string.alert_delete), destructive = true,
            onConfirm = { app.repo.removeServer(s.id) },
            onDismiss = { delete.value = false },
        )
    }
}

/*
 * Draws the small rounded latency badge for a server entry from a nullable ping result. When the
 * ping display setting is ICON and a result exists, it shows a signal glyph; otherwise it shows a
 * text label. The onBrand flag swaps every colour for translucent white, for use on a
 * brand-coloured background.
 */
@Composable
fun PingPill(r: PingResult?, checking: Boolean, onBrand: Boolean) {
    // Icon mode: just the signal-strength glyph, shown for measured results only;
    // a pending (null) check still shows the text ellipsis.
    if (r != null && LocalPingDisplay.current == PingDisplay.ICON) {
        // The same colour drives both the glyph and its faint 13% background tint.
        val c = signalColor(r)
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (onBrand) Color.White.copy(alpha = 0.20f) else c.copy(alpha = 0.13f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            SignalIcon(r, if (onBrand) Color.White.copy(alpha = 0.92f) else c, size = 16)
        }
        // Returning here keeps the text path from also drawing.
        return
    }
    // Each branch yields a label paired with its colour, so the tint below always matches the
    // text.
    val (label, textColor) = when {
        r == null && checking -> "…" to Hammer.colors.secondaryText
        // No result and no check running means the pill is left out entirely.
        r == null -> return
        // A result with no delay counts as a failure.
        r.delayMs == null -> "N/A" to red
        else ->
            (if (r.isUnverified) "~" else "") +
                "${r.delayMs}\u2009${stringResource(R.string.unit_ms)}" to
                if (r.isLive) green else r.quality.qualityColor()
    }
    // For example, an unverified 85 ms result reads "~85 ms" with a thin space before the unit; a
    // live result is green whatever its quality.
    val c = if (onBrand) Color.White.copy(alpha = 0.92f) else textColor
    Text(
        text = label,
        color = c,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (onBrand) Color.White.copy(alpha = 0.20f) else textColor.copy(alpha = 0.13f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/*
 * Renders the add button for the server list and its dropdown of import paths: subscription URL,
 * clipboard, QR scan, text file, a generated WARP profile and a manual server form. Each path
 * closes the menu first, then does its work in a coroutine on app.appScope and reports the outcome
 * only through platform toasts. The two remembered flags drive the UI: one opens the dropdown, the
 * other shows the URL dialog rendered below the Box.
 */
/**
 * The trigger, when given, takes priority over plain; it receives a callback that opens the menu,
 * so any composable can act as the button.
 */
@Composable
fun AddMenuButton(plain: Boolean = false, trigger: (@Composable ((() -> Unit) -> Unit))? = null) {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Whether the dropdown is expanded; every item resets it before doing its work.
    var menu by remember { mutableStateOf(false) }
    // Shows the subscription URL dialog; it is set only by the first menu item and cleared only by
    // the dialog's onDismiss.
    var urlDialog by remember { mutableStateOf(false) }
    Box {
        if (trigger != null) {
            // A caller-supplied trigger opens the menu itself.
            trigger { menu = true }
        } else if (plain) {
            IconButton(onClick = { menu = true }, modifier = Modifier.size(46.dp)) {
                Icon(Icons.Rounded.Add, null, tint = brand, modifier = Modifier.size(24.dp))
            }
        } else {
            // The default style puts the same icon on a circular background tinted with Brand at
            // 14% alpha.
            IconButton(
                onClick = { menu = true },
                modifier = Modifier.clip(CircleShape).background(brand.copy(0.14f)),
            ) { Icon(Icons.Rounded.Add, null, tint = brand, modifier = Modifier.size(24.dp)) }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItem(R.string.servers_add_subscription, Icons.Filled.Link) {
                menu = false; urlDialog = true
            }
            MenuItem(R.string.servers_import_clipboard, Icons.Filled.ContentPaste) {
                menu = false
                // The clipboard is read before launching, so the text checked is whatever was on
                // it when the item was tapped.
                val t = platform.paste()
                if (t.isNullOrBlank()) platform.toast(app.getString(R.string.servers_clipboard_empty))
                else app.appScope.launch { addMenuButtonImportClipboard(app, t, platform) }
            }
            MenuItem(R.string.servers_scan_qr, Icons.Filled.QrCodeScanner) {
                menu = false
                // Links, deep links and subscription URLs all go through the importer.
                platform.scanQr { url -> if (url != null) app.appScope.launch { addMenuButtonImportQr(app, url, platform) } }
            }
            MenuItem(R.string.servers_import_file, Icons.Filled.FileOpen) {
                menu = false
                // A null result means the file could not be read; that is reported at once without
                // starting a coroutine.
                platform.pickTextFile { text ->
                    if (text == null) platform.toast(app.getString(R.string.servers_import_file_failed))
                    else app.appScope.launch { addMenuButtonImportFile(app, text, platform) }
                }
            }
            MenuItem(R.string.servers_add_warp, Icons.Filled.Cloud) {
                menu = false
                // This toast appears immediately; generation runs afterwards in the coroutine, and
                // a second toast follows when the profile is imported.
                platform.toast(app.getString(R.string.warp_generating))
                app.appScope.launch { addMenuButtonWarp(app, platform) }
            }
            MenuItem(R.string.servers_add_server, Icons.Filled.Bolt) {
                // Null opens the server form with no existing server, as opposed to editing one.
                menu = false; nav.push(Route.ServerForm(null))
            }
        }
    }
    // The dialog sits outside the Box, so it does not depend on the dropdown staying open; the
    // menu has already been closed when the flag is set.
    if (urlDialog) {
        TextInputDialog(
            title = stringResource(R.string.servers_add_subscription),
            description = "",
            field = stringResource(R.string.sub_paste_url),
            placeholder = stringResource(R.string.servers_url_placeholder),
            confirmLabel = stringResource(R.string.alert_add),
            // A blank entry is ignored; anything else goes to the importer.
            onConfirm = { u -> addMenuButtonSubmitUrl(app, platform, u) },
            onDismiss = { urlDialog = false },
        )
    }
}

/*
 * Handles the server-list screen's actions: importing pasted text or links, picking a server group
 * and refreshing a subscription, each reporting its outcome by toast through PlatformActions. Most
 * helpers only read or write Compose State and MutableState objects that the caller owns, so
 * dialog, menu and progress flags live with the screen. Imports go through app.importer and
 * refreshes through app.subscriptions. Group choice reads the VPN state and settings before
 * calling app.coordinator.
 */
suspend fun importAny(app: HammerApp, text: String, platform: PlatformActions) {
    // Only the trimmed text decides this, so a link with leading spaces still gets the early toast
    // before the suspending import starts.
    if (text.trim().startsWith("http")) {
        platform.toast(app.getString(R.string.sub_fetching))
    }
    when (val r = app.importer.import(text)) {
        is Importer.Result.Servers -> platform.toast(
            if (r.added > 0) app.getString(R.string.servers_imported__d, r.added)
            else app.getString(R.string.servers_already_exists),
        )

        is Importer.Result.Subscription -> platform.toast(
            app.getString(R.string.sub_added__d, r.count) + " · " + r.name,
        )

        is Importer.Result.Failed -> platform.toast(
            when {
                // The branches are tried in order and the first match wins, so an "ssconf" reason
                // takes priority even when a bootstrap id is also present.
                r.reason == "ssconf" -> app.getString(R.string.outline_fetch_failed)

                // Building the message also changes the selected server, so the selection is
                // stored before the toast shows.
                r.bootstrapServerId != null -> {
                    // Select the bootstrap server the importer handed back.
                    app.settings.selectedServerId = r.bootstrapServerId
                    app.getString(R.string.sub_bootstrap)
                }

                // Couldn't reach it at all.
                r.unreachable -> app.getString(R.string.sub_unreachable)

                // A failure that mentions a device limit gets its own message.
                r.reason?.contains("device limit") == true ->
                    app.getString(R.string.error_device_limit)

                // Reached only when no earlier branch matched. For example, a reason of "timeout"
                // is shown as the sub_fetch_failed message with "timeout" filled in.
                r.reason != null -> app.getString(R.string.sub_fetch_failed, r.reason)

                else -> app.getString(R.string.servers_unsupported)
            },
        )

        // Nothing is an object rather than a class, so it is matched without "is".
        Importer.Result.Nothing -> platform.toast(app.getString(R.string.servers_clipboard_empty))
    }
}

private fun sortOfferOf(offer: State<SortOffer?>) = offer.value

private fun isSortDialogShown(sortDialog: MutableState<Boolean>) = sortDialog.value

private fun setSortDialogShown(sortDialog: MutableState<Boolean>, value: Boolean) { sortDialog.value = value }

private fun isGroupDialogShown(groupDialog: MutableState<Boolean>) = groupDialog.value

private fun setGroupDialogShown(groupDialog: MutableState<Boolean>, value: Boolean) { groupDialog.value = value }

/**
 * The index must lie within orders, or the list lookup throws IndexOutOfBoundsException.
 */
private fun sortOrderSelected(app: HammerApp, orders: EnumEntries<SortOrder>, index: Int) {
    app.settings.sortOrder = orders[index]
}

/**
 * As with sort order, an index outside modes throws instead of being ignored.
 */
private fun groupModeSelected(app: HammerApp, modes: List<String>, index: Int) {
    app.settings.groupMode = modes[index]
}

private fun isConfirmSwitchShown(confirmSwitch: MutableState<Boolean>) = confirmSwitch.value

private fun setConfirmSwitchShown(confirmSwitch: MutableState<Boolean>, value: Boolean) { confirmSwitch.value = value }

// While connected, switching to another group asks first unless auto-reconnect is on.
private fun chooseGroup(
    onPick: (() -> Unit)?,
    app: HammerApp,
    g: ServerGroups.Group,
    confirmSwitch: MutableState<Boolean>,
) {
    // A caller-supplied onPick replaces all of the switching logic below.
    if (onPick != null) {
        onPick()
        return
    }
    val live = app.vpn.state.value
    // With the VPN inactive, the group is selected directly and no reconnect is requested.
    if (!live.isActive) {
        app.coordinator.selectGroup(g.key, autoReconnect = false)
    } else if (app.settings.selectedGroup != g.key) {
        if (app.settings.autoReconnectOnSwitch) {
            app.coordinator.selectGroup(g.key, autoReconnect = true)
        } else {
            // Only the confirmation flag is set here, so the group itself is not selected at this
            // point.
            setConfirmSwitchShown(confirmSwitch, true)
        }
    }
}

private fun groupBackground(bg: State<Color>) = bg.value

private fun applySelected(selected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = selected
}

private fun applyStateDescription(text: String, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = text
}

private fun chevronRotation(r: State<Float>) = r.value

private fun isMenuOpen(menu: MutableState<Boolean>) = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }

private fun isRenaming(rename: MutableState<Boolean>) = rename.value

private fun setRenaming(rename: MutableState<Boolean>, value: Boolean) { rename.value = value }

private fun isEditingUrl(editUrl: MutableState<Boolean>) = editUrl.value

private fun setEditingUrl(editUrl: MutableState<Boolean>, value: Boolean) { editUrl.value = value }

private fun isDeleting(delete: MutableState<Boolean>) = delete.value

private fun setDeleting(delete: MutableState<Boolean>, value: Boolean) { delete.value = value }

private fun isRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

private fun setRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }

private fun refreshSubscription(
    app: HammerApp,
    refreshing: MutableState<Boolean>,
    sub: Subscription,
    platform: PlatformActions,
) {
    // The flag is set before the coroutine launches, so the screen shows progress at once.
    setRefreshing(refreshing, true)
    app.appScope.launch {
        // runCatching turns any exception from refresh into the failure branch, so it never
        // escapes the launched coroutine.
        runCatching { app.subscriptions.refresh(sub.id) }
            .onSuccess { platform.toast(app.getString(R.string.sub_updated, it.serverCount)) }
            .onFailure {
                // A failure without a message is shown with an empty string in the format.
                platform.toast(app.getString(R.string.sub_fetch_failed, it.message ?: ""))
            }
        // The flag is cleared after either outcome, so a failed refresh does not leave the
        // progress state stuck.
        setRefreshing(refreshing, false)
    }
}

/*
 * Private helpers behind the connect screen's server list. They read and write flags that the
 * caller keeps in MutableState objects, for the subscription header dialogs, the report dialog,
 * server row menus and the add menu. The other helpers change subscriptions through app.repo,
 * change app.settings, or pick a server through app.coordinator. None of them keep state of their
 * own.
 */
/**
 * Each flag has a one-argument overload that reads the state and a two-argument overload that
 * writes it. The same pair pattern repeats for every dialog, menu and progress flag below.
 */
private fun subscriptionHeaderGroupDialog(groupDialog: MutableState<Boolean>) = groupDialog.value
private fun subscriptionHeaderGroupDialog(groupDialog: MutableState<Boolean>, value: Boolean) { groupDialog.value = value }
private fun subscriptionHeaderConsentDialog(consentDialog: MutableState<Boolean>) = consentDialog.value
private fun subscriptionHeaderConsentDialog(consentDialog: MutableState<Boolean>, value: Boolean) { consentDialog.value = value }
private fun subscriptionHeaderReportDialog(reportDialog: MutableState<Boolean>) = reportDialog.value
private fun subscriptionHeaderReportDialog(reportDialog: MutableState<Boolean>, value: Boolean) { reportDialog.value = value }
private fun SemanticsPropertyReceiver.subscriptionHeaderStateDescription(sub: Subscription, value: String) {
    // Only collapsible subscriptions get a state description. Others leave the property unset.
    if (sub.collapsible) stateDescription = value
}
private fun subscriptionHeaderSetGroupMode(app: HammerApp, modes: List<String>, index: Int) {
    // The index must be within modes, or the list lookup throws.
    app.settings.groupMode = modes[index]
}
/**
 * Returns a new list of the same size and order, with helpImprove set only on entries whose id
 * matches. If nothing matches, every entry is unchanged.
 */
private fun helpImproveEnabled(sub: Subscription, l: List<Subscription>): List<Subscription> = l.map {
    if (it.id == sub.id) it.copy(helpImprove = true) else it
}
internal fun renameSubscription(app: HammerApp, sub: Subscription, name: String) {
    // Blank names are ignored. Otherwise every entry with this id is renamed in the repository.
    if (name.isNotBlank()) app.repo.updateSubscriptions { list -> list.map { if (it.id == sub.id) it.copy(name = name) else it } }
}
// Only http(s) addresses are accepted; the subscription is refreshed right after the change.
internal fun editUrlSubmitted(
    app: HammerApp,
    sub: Subscription,
    refreshing: MutableState<Boolean>,
    platform: PlatformActions,
    u: String,
) {
    // Any other input leaves the list untouched and starts no refresh.
    if (u.startsWith("http")) {
        app.repo.updateSubscriptions { list -> list.map { if (it.id == sub.id) it.copy(url = u) else it } }
        refreshSubscription(app, refreshing, sub, platform)
    }
}

private fun reportDialogComment(comment: MutableState<String>) = comment.value
private fun reportDialogComment(comment: MutableState<String>, value: String) { comment.value = value }
private fun reportDialogSending(sending: MutableState<Boolean>) = sending.value
private fun reportDialogSending(sending: MutableState<Boolean>, value: Boolean) { sending.value = value }
// The dialog cannot be dismissed while a report is being sent.
private fun reportDialogOnDismiss(onDismiss: () -> Unit, sending: MutableState<Boolean>) {
    if (!reportDialogSending(sending)) onDismiss()
}

private fun serverRowMenu(menu: MutableState<Boolean>) = menu.value
private fun serverRowMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
private fun serverRowConfirmSwitch(confirmSwitch: MutableState<Boolean>) = confirmSwitch.value
private fun serverRowConfirmSwitch(confirmSwitch: MutableState<Boolean>, value: Boolean) { confirmSwitch.value = value }
private fun serverRowDelete(delete: MutableState<Boolean>) = delete.value
private fun serverRowDelete(delete: MutableState<Boolean>, value: Boolean) { delete.value = value }
private fun serverRowPinging(pinging: MutableState<Boolean>) = pinging.value
private fun serverRowPinging(pinging: MutableState<Boolean>, value: Boolean) { pinging.value = value }
private fun serverRowChoose(
    onPick: (() -> Unit)?,
    app: HammerApp,
    s: Server,
    confirmSwitch: MutableState<Boolean>,
) {
    // A caller-supplied onPick replaces the default selection logic entirely.
    if (onPick != null) {
        onPick()
    } else {
        // A single snapshot of the VPN state decides the branch. For example, if the connection is
        // active on server A and s is B, the choice depends on the auto-reconnect setting.
        val live = app.vpn.state.value
        // With no active connection, the server is selected without the reconnect flag.
        if (!live.isActive) {
            app.coordinator.select(s, false)
        } else if (live.serverId != s.id) {
            if (app.settings.autoReconnectOnSwitch) {
                app.coordinator.select(s, true)
            } else {
                // Without auto-reconnect, this only raises the flag. The switch waits for the user
                // to confirm.
                serverRowConfirmSwitch(confirmSwitch, true)
            }
        }
    }
}
private fun serverRowBackground(bg: State<Color>) = bg.value
private fun SemanticsPropertyReceiver.serverRowSelectedSemantics(value: Boolean) {
    selected = value
}
private fun addMenuButtonMenu(menu: MutableState<Boolean>) = menu.value
private fun addMenuButtonMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
private fun addMenuButtonUrlDialog(urlDialog: MutableState<Boolean>) = urlDialog.value
private fun addMenuButtonUrlDialog(urlDialog: MutableState<Boolean>, value: Boolean) { urlDialog.value = value }
private fun addMenuButtonSubmitUrl(app: HammerApp, platform: PlatformActions, u: String) {
    // Blank input is ignored. The submission runs as a coroutine on app.appScope, so this returns
    // without waiting for it.
    if (u.isNotBlank()) app.appScope.launch { addMenuButtonImportUrl(app, u, platform) }
}

/** The name a subscription is shown under: the one the user gave, else the provider's, else the host. */
fun subscriptionTitle(sub: Subscription): String = SubscriptionService.displayName(sub)

/** The header's spoken label; read inside semantics, so it is not composable. */
private fun headerDescription(sub: Subscription): String = subscriptionTitle(sub)

@Composable
private fun groupModeLabel(): String = stringResource(R.string.settings_group_mode)

@Composable
private fun refreshLabel(): String = stringResource(R.string.sub_refresh_now)

@Composable
private fun menuLabel(): String = stringResource(R.string.a11y_more)

@Composable
private fun autoUpdateLabel(): String = stringResource(R.string.sub_autoupdate)

/** The provider's button text when the entry opens its link, else the web page's label. */
@Composable
private fun infoLabel(sub: Subscription): String =
    sub.subInfoButtonLink?.let { sub.subInfoButtonText } ?: stringResource(R.string.about_website)

@Composable
private fun supportLabel(): String = stringResource(R.string.x_support)

@Composable
private fun renewLabel(): String = stringResource(R.string.panel_renew)

@Composable
private fun helpImproveLabel(): String = stringResource(R.string.panel_help)

// The toolbar's icons, each named for screen readers.
@Composable
private fun pingIcon() = Icon(Icons.Filled.NetworkCheck, stringResource(R.string.ping_button), tint = Hammer.colors.secondaryText)

@Composable
private fun sortIcon() = Icon(Icons.Rounded.SwapVert, stringResource(R.string.sort_title), tint = Hammer.colors.secondaryText)

@Composable
private fun groupIcon() = Icon(Icons.AutoMirrored.Filled.Sort, stringResource(R.string.settings_group_mode), tint = Hammer.colors.secondaryText)

