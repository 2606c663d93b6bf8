package com.velnovel.app.ui

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.core.Diagnostics
import com.velnovel.app.core.UiEvent
import com.velnovel.app.core.model.Server
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.LocalPingDisplay
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.desktop.LocalSidebarVisible
import com.velnovel.app.ui.desktop.Sidebar
import com.velnovel.app.ui.connect.ConnectScreen
import com.velnovel.app.ui.lock.LockScreen
import com.velnovel.app.ui.servers.ServerFormScreen
import com.velnovel.app.ui.servers.ServerInfoScreen
import com.velnovel.app.ui.lock.OnboardingScreen
import com.velnovel.app.ui.settings.AboutScreen
import com.velnovel.app.ui.settings.AdvancedScreen
import com.velnovel.app.ui.settings.AppLockScreen
import com.velnovel.app.ui.settings.ExcludedCountriesScreen
import com.velnovel.app.ui.settings.GeoFilesScreen
import com.velnovel.app.ui.settings.GlobeScreen
import com.velnovel.app.ui.settings.LogsScreen
import com.velnovel.app.ui.settings.NetworkScreen
import com.velnovel.app.ui.settings.PerAppScreen
import com.velnovel.app.ui.settings.RoutingScreen
import com.velnovel.app.ui.settings.RuleEditorScreen
import com.velnovel.app.ui.settings.SettingsScreen
import com.velnovel.app.ui.settings.SiteRulesScreen
import com.velnovel.app.ui.settings.SubscriptionsScreen
import com.velnovel.app.ui.settings.VpnProfileScreen
import com.velnovel.app.ui.smartping.SmartPingScreen
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.HammerTheme
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.setBrandColor
import com.velnovel.app.vpn.VpnStatus

@Composable
fun HammerRoot(
    nav: Navigator,
    platform: PlatformActions,
    locked: Boolean,
    onUnlocked: () -> Unit,
) {
    val app = rememberApp()
    // Re-read the theme / onboarding / accent settings whenever the settings version changes.
    val version by app.settings.version.collectAsState()
    // These reads are keyed on the settings version. Without the key they would keep their first
    // values after a settings change.
    val theme = remember(version) { app.settings.themeMode }
    val onboarded = remember(version) { app.settings.hasSeenOnboarding }
    val accent = remember(version) { app.settings.brandColorOverride }
    // Push the chosen accent into the live brand colour at the theme root.
    LaunchedEffect(accent) { setBrandColor(accent) }

    HammerTheme(theme) {
        val isDark = Hammer.colors.isDark
        val pingDisplay = remember(version) { app.settings.pingDisplay }
        CompositionLocalProvider(
            LocalNav provides nav,
            LocalPlatform provides platform,
            LocalPingDisplay provides pingDisplay,
        ) {
            when {
                // Onboarding is checked before the lock, so an unonboarded user never sees the
                // lock screen. After the flag is set, notify() bumps the version and recomputes
                // `onboarded`.
                !onboarded -> OnboardingScreen(
                    onStart = {
                        app.settings.hasSeenOnboarding = true
                        app.settings.notifyChanged()
                    },
                )
                locked -> LockScreen(onUnlocked = onUnlocked)
                else -> MainScaffold()
            }
        }
    }
}

@Composable
private fun MainScaffold() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    // Connection failures are presented as a dialog (server + diagnosed
    // verdict), not a toast. `failure` drives it; null = hidden.
    var failure by remember { mutableStateOf<UiEvent.ConnectionFailed?>(null) }
    var taps by remember { mutableStateOf(0) }
    var lastTap by remember { mutableLongStateOf(0L) }
    // A newer failure replaces one already shown; a permission need raises the platform's
    // prompt, and messages become toasts.
    LaunchedEffect(Unit) {
        app.coordinator.events.collect { e ->
            when (e) {
                is UiEvent.ConnectionFailed -> failure = e
                is UiEvent.NeedsPermission -> platform.requestVpnPermission(e.intent)
                is UiEvent.Message -> platform.toast(app.getString(e.res, *e.args))
                is UiEvent.Text -> platform.toast(e.text)
            }
        }
    }

    // Re-apply the live exit whenever a non-Settings tab is back on its main
    // screen (empty stack). Keyed on both the tab and the stack size so a
    // return from a sub-screen counts too.
    val tab = nav.tab
    val stackSize = nav.stack.size
    LaunchedEffect(tab, stackSize) {
        // The tab and stack are read again inside the effect, so it acts on the state when it
        // runs. Re-application only happens for a non-Settings tab with an empty stack.
        if (nav.tab != Tab.SETTINGS && nav.stack.isEmpty()) app.coordinator.reapplyIfNeeded()
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        // One persisted flag gates the sidebar; it defaults to open and only
        // shows once the window is at least 820dp wide.
        val sidebarPref = remember {
            androidx.compose.runtime.mutableStateOf(
                app.getSharedPreferences("desktop", Context.MODE_PRIVATE)
                    .getBoolean("sidebar", true),
            )
        }
        // On a narrow window the sidebar is hidden without touching the stored preference, so
        // widening again restores the saved choice.
        val isWide = maxWidth >= 820.dp
        val sidebarVisible = isWide && sidebarPref.value
        // Setting the in-memory state and persisting it together keeps the flag and the stored
        // value in step.
        fun setSidebar(v: Boolean) {
            sidebarPref.value = v
            app.getSharedPreferences("desktop", Context.MODE_PRIVATE)
                .edit().putBoolean("sidebar", v).apply()
        }
        Row(Modifier.fillMaxSize()) {
            if (sidebarVisible) {
                Sidebar { setSidebar(false) }
                Box(Modifier.width(1.dp).fillMaxHeight().background(Hammer.colors.separator))
            }
            CompositionLocalProvider(
                LocalSidebarVisible provides sidebarVisible,
            ) {
                HammerNavHost(
                    wide = isWide,
                    // Triple-tap on the Connect hero toggles the VPN mode.
                    onHeroTriple = {
                        val now = System.currentTimeMillis()
                        taps = if (now - lastTap > 1500) 1
                        else taps + 1
                        lastTap = now
                        if (taps >= 3) {
                            // Resetting the count here means a fourth quick tap starts a new
                            // sequence instead of toggling again.
                            taps = 0
                            // Any override other than "socks", including unset, switches to
                            // "socks". Only "socks" flips to "tun".
                            app.setModeOverrideAndApply(
                                if (app.settings.vpnModeOverride == "socks") "tun" else "socks",
                            )
                        }
                    },
                    onShowSidebar = { setSidebar(true) },
                )
            }
        }
    }
    // The local copy lets `f` smart-cast to non-null, which the delegated `failure` property
    // cannot.
    val f = failure
    if (f != null) {
        DiagnosisDialog(server = f.server, reason = f.reason, onDismiss = { failure = null })
    }
}

/** Passed down by HammerNavHost to the pages the root AnimatedContent draws. */
private val LocalHeroTriple = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * The tab or pushed screen on top, with the floating tab bar below while the sidebar is hidden;
 * on a wide window a button beside the bar brings the sidebar back.
 */
@Composable
private fun HammerNavHost(wide: Boolean, onHeroTriple: () -> Unit, onShowSidebar: () -> Unit) {
    val nav = LocalNav.current
    val sidebar = LocalSidebarVisible.current
    val content = remember(sidebar, nav) { MainScaffoldContent(sidebar, nav) }
    CompositionLocalProvider(LocalHeroTriple provides onHeroTriple) {
        Scaffold(
            containerColor = Hammer.colors.background,
            bottomBar = {
                if (!sidebar) Box {
                    FloatingTabBar(nav.tab) { nav.reset(it) }
                    if (wide) IconButton(onShowSidebar, Modifier.align(Alignment.CenterStart).padding(start = 12.dp, bottom = 8.dp)) {
                        Icon(Icons.Filled.Menu, null, tint = Hammer.colors.secondaryText)
                    }
                }
            },
        ) { pad -> content(pad) }
    }
}

/**
 * One page of the root: a [Tab] root or a pushed [Route], each mapped to its screen. Routes whose
 * screens no file holds yet (TvPair, AllSettings, SendToTv, RoutingRules, RoutingPresets) draw
 * nothing.
 */
@Composable
internal fun HammerRootContent(page: Any?) {
    val nav = LocalNav.current
    when (page) {
        // The servers list lives on the Connect tab.
        Tab.CONNECT, Tab.SERVERS -> ConnectScreen(onHeroTriple = LocalHeroTriple.current)
        Tab.SMART_PING -> SmartPingScreen()
        Tab.SETTINGS -> SettingsScreen()
        Tab.APPS -> PerAppScreen()
        Route.Network -> NetworkScreen()
        Route.Routing -> RoutingScreen()
        Route.Advanced -> AdvancedScreen()
        is Route.RuleEditor -> RuleEditorScreen(page.key)
        Route.ExcludedCountries -> ExcludedCountriesScreen()
        Route.GeoFiles -> GeoFilesScreen()
        Route.PerApp -> PerAppScreen()
        Route.SiteRules -> SiteRulesScreen()
        Route.AppLock -> AppLockScreen()
        Route.Subscriptions -> SubscriptionsScreen()
        Route.Logs -> LogsScreen()
        Route.About -> AboutScreen()
        Route.Globe -> GlobeScreen()
        Route.VpnProfile -> VpnProfileScreen()
        is Route.ServerInfo -> ServerInfoScreen(page.id)
        is Route.ServerForm -> ServerFormScreen(page.id)
        is Route.Onboarding -> OnboardingScreen(onStart = { nav.pop() })
        else -> Unit
    }
}

/**
 * Custom tab bar: a rounded capsule floating above the bottom safe area.
 * Each tab is a big vector icon over a small label, on a faint indicator pill
 * for the selected state.
 */
@Composable
private fun FloatingTabBar(current: Tab, onSelect: (Tab) -> Unit) {
    val c = Hammer.colors
    // Full-width strip; `navigationBarsPadding()` lifts the pill clear of the
    // system navigation area and `Alignment.Center` centres it with a gap below.
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(bottom = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
    // Near-opaque surface background; the selected item is marked by its own
    // pill and the brand colour.
    val glass = c.surface.copy(alpha = .96f)
    // The hairline edge flips colour with the theme so the pill stays outlined on both
    // backgrounds.
    val edge = if (c.isDark) Color.White.copy(alpha = .10f) else Color.Black.copy(alpha = .08f)
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(glass)
            .border(0.5.dp, edge, RoundedCornerShape(50))
            .padding(5.dp),
    ) {
        val tabs = listOf(
            Tab.CONNECT to R.string.tab_connect,
            Tab.SMART_PING to R.string.smartping_title,
            Tab.SETTINGS to R.string.tab_settings,
        )
        tabs.forEach { (tab, labelRes) ->
            val selected = tab == current
            // The background animates between the faint pill and transparent when the selection
            // changes.
            val bg by animateColorAsState(
                if (selected) {
                    if (c.isDark) Color.White.copy(alpha = .10f) else Color.Black.copy(alpha = .06f)
                } else Color.Transparent,
                label = "tab",
            )
            // Active item uses the brand colour; idle items the primary text colour.
            val fg = if (selected) brand else c.primaryText
            Column(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(bg)
                    .clickable(role = Role.Tab) { onSelect(tab) }
                    .width(98.dp)
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (tab) {
                    // The bolt is drawn over the shield. It is white when selected and
                    // surface-coloured otherwise, so it reads as a cut-out.
                    Tab.CONNECT -> Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Shield, null, Modifier.size(28.dp), tint = fg)
                        Icon(Icons.Filled.Bolt, null, Modifier.size(16.dp),
                            tint = if (selected) Color.White else c.surface)
                    }
                    // Only these three tabs are listed above, so other branches draw no icon.
                    Tab.SMART_PING -> Icon(Icons.Filled.CellTower, null, Modifier.size(28.dp), tint = fg)
                    Tab.SETTINGS -> Icon(Icons.Outlined.Settings, null, Modifier.size(28.dp), tint = fg)
                    else -> Unit // tabs not in the bar
                }
                Text(
                    stringResource(labelRes),
                    fontSize = 12.sp,
                    color = fg,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
    }
}

/**
 * The global connection-error dialog. Shows the failing server and error at
 * once, then a diagnosis fills in the verdict and the matching primary button
 * (switch server, re-tune, or retry).
 */
@Composable
private fun DiagnosisDialog(server: Server?, reason: String?, onDismiss: () -> Unit) {
    val app = rememberApp()
    // Verdict resolves asynchronously; the reason is shown meanwhile.
    val verdict by produceState<Diagnostics.Verdict?>(null, server) {
        value = server?.let {
            // Whether the VPN counts as connected is sampled once, when the diagnosis starts.
            Diagnostics.run(it, app.ping, app.vpn.state.value.status == VpnStatus.CONNECTED)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val v = verdict
            when (v?.action) {
                // TUNE and SWITCH share the same button label but take different actions.
                Diagnostics.Action.TUNE -> TextButton(onClick = {
                    onDismiss(); server?.let { app.coordinator.tuneAndRetry(it) }
                }) { Text(stringResource(R.string.diag2_act_tune), color = brand) }
                Diagnostics.Action.SWITCH -> TextButton(onClick = {
                    onDismiss(); app.coordinator.switchAwayFrom(server?.id)
                }) { Text(stringResource(R.string.diag2_act_switch), color = brand) }
                // RESTART reconnects to the same server. It does nothing when the server is null.
                Diagnostics.Action.RESTART -> TextButton(onClick = {
                    onDismiss(); server?.let { app.coordinator.connect(it) }
                }) { Text(stringResource(R.string.diag2_act_restart), color = brand) }
                else -> TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.alert_ok), color = brand)
                }
            }
        },
        dismissButton = {
            val v = verdict
            if (v?.action == Diagnostics.Action.SWITCH || v?.action == Diagnostics.Action.TUNE) {
                TextButton(onClick = { onDismiss(); app.coordinator.connectWarpOnly(app.warp) }) {
                    Text(stringResource(R.string.diag_try_warp))
                }
            } else {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.alert_cancel)) }
            }
        },
        title = { Text(verdict?.let { stringResource(it.title) } ?: stringResource(R.string.diag_conn_title)) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                val v = verdict
                // The spinner shows only while a diagnosis is pending for a real server.
                if (v == null && server != null) {
                    Box(Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                } else {
                    // The message falls back from the verdict message to the raw reason, then to
                    // the generic error text.
                    Text(v?.message?.let { stringResource(it) } ?: (reason ?: stringResource(R.string.alert_vpn_error)))
                }
                // The raw reason is repeated as secondary text only once a verdict has replaced it
                // as the main message.
                if (reason != null && v != null) Text(reason, Modifier.padding(top = 8.dp), color = Hammer.colors.secondaryText)
            }
        },
    )
}
