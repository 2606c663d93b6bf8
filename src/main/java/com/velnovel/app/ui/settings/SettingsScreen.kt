/*
 * Builds the settings screens in Compose: the main settings list, the network, routing and
 * advanced sub-pages, and shared rows such as PickerRow and PresetValueRow. Each screen reads
 * Settings through rememberSettings, whose version state makes the screen recompose after a write.
 * Each screen writes back by assigning Settings properties directly from row callbacks. Dialogs
 * are driven by remembered boolean states: a row or content builder sets one to true and the
 * dialog's onDismiss sets it back to false. Text from dialogs passes through the Settings
 * extension helpers near the end of the file, which check it before storing it or show a toast
 * instead.
 */
package com.velnovel.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.OptionDialog
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.brand
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnovel.app.R
import com.velnovel.app.core.Backup
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.settings.ThemeMode
import com.velnovel.app.core.sub.Directives
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.HammerTopBar
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.StepperRow
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.isLargeText
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.input.KeyboardType
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.TextInputDialog
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Tune
import com.velnovel.app.core.Constants
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.ui.components.ConfirmDialog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnovel.app.HammerApp
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.ui.PlatformActions
import org.json.JSONObject
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Public
import com.velnovel.app.ui.theme.red
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.velnovel.app.ui.onboarding.OnboardingStep

// Returns the app's Settings together with its current version; observing the version
// makes callers recompose whenever a setting changes.
@Composable
fun rememberSettings(): Pair<Settings, Int> {
    val app = rememberApp()
    // collectAsState subscribes this composable to the version flow, so any caller recomposes on a
    // change even if it ignores the returned Int.
    val v by app.settings.version.collectAsState()
    // Callers that destructure only the first component, as in val (s) = rememberSettings(), still
    // recompose on changes, because the subscription is made here and not by reading the Int.
    return app.settings to v
}

// A picker row: a [NavRow] that opens an [OptionDialog]. Tapping anywhere on the row
// (value area included) opens the picker.
@Composable
fun PickerRow(
    title: String,
    desc: String?,
    options: List<Option>,
    selected: Int,
    icon: ImageVector,
    tint: Color = brand,
    hint: String? = desc,
    valueOverride: String? = null,
    onSelect: (Int) -> Unit,
) {
    // Each row has its own dialog flag; remember keeps it across recompositions, and it resets
    // when the row leaves composition.
    var open by remember { mutableStateOf(false) }
    // valueOverride wins over the option title; an out-of-range selected such as -1 shows no
    // value, because getOrNull returns null instead of throwing.
    val display = valueOverride ?: options.getOrNull(selected)?.title
    NavRow(
        title = title,
        desc = desc,
        icon = icon,
        iconTint = tint,
        value = display,
        onClick = { open = true },
    )
    if (open) {
        // hint defaults to desc, so the dialog repeats the row description unless the caller
        // passes another hint.
        OptionDialog(title, options, selected, hint, onSelect = onSelect, onDismiss = { open = false })
    }
}

/**
 * The main settings list has theme and language, links to the sub-pages, privacy, subscriptions,
 * backup, logs and about, all in one scrolling column under a fixed top bar.
 */
@Composable
fun SettingsScreen() {
    val app = rememberApp(); val nav = LocalNav.current; val p = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Only Settings is kept, but the call still ties this screen to the version state, so chips
    // and row values update after each write.
    val s = rememberSettings().first
    val subs by app.repo.subscriptions.collectAsState()
    // refreshingAll is passed to refreshAllSubscriptions, which clears it when the refresh ends;
    // while it is true, the refresh row shows an ellipsis and ignores taps.
    val refreshingAll = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.settings_title))
        // Scrolling is set on the inner column, so the top bar stays in place while the settings
        // below it scroll.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            UpdateBanner()
            SectionLabel(stringResource(R.string.settings_theme))
            Group {
                val opts = listOf(ThemeMode.SYSTEM to R.string.theme_system, ThemeMode.DARK to R.string.theme_dark, ThemeMode.LIGHT to R.string.theme_light)
                // With large text the three theme chips are stacked at full width; otherwise they
                // share one row in equal thirds through weight(1f).
                if (isLargeText()) Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip whose mode equals s.themeMode is highlighted, and a tap writes the
                    // new mode straight to the settings.
                    opts.forEach { (m, l) -> FilterChip(selected = s.themeMode == m, onClick = { s.themeMode = m }, label = { Text(stringResource(l)) }, modifier = Modifier.fillMaxWidth()) }
                } else Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    opts.forEach { (m, l) -> FilterChip(selected = s.themeMode == m, onClick = { s.themeMode = m }, label = { Text(stringResource(l)) }, modifier = Modifier.weight(1f)) }
                }
                RowDivider()
                // langCodes and langLbls are parallel lists: index i in one matches index i in the
                // other, so a new language needs an entry in both at the same position.
                val langCodes = listOf("system", "en", "ru", "zh", "fa", "es"); val langLbls = listOf(R.string.lang_system, R.string.lang_en, R.string.lang_ru, R.string.lang_zh, R.string.lang_fa, R.string.lang_es)
                // An unknown stored code gives indexOf -1, which coerceAtLeast turns into 0, the
                // system entry; for example "de" shows as system. Picking the language already
                // stored does nothing. Any other pick stores the code first and then calls
                // restartForLanguage.
                PickerRow(stringResource(R.string.settings_language), stringResource(R.string.desc_language), langLbls.map { Option(stringResource(it)) }, langCodes.indexOf(s.appLanguage).coerceAtLeast(0), Icons.Filled.Language) { i -> if (s.appLanguage != langCodes[i]) { s.appLanguage = langCodes[i]; p.restartForLanguage() } }
                // The accent row appears only while an override is stored; tapping it sets the
                // override to empty, which also removes the row on the next recomposition.
                if (s.brandColorOverride.isNotEmpty()) { RowDivider()
                    NavRow(stringResource(R.string.set_accent), stringResource(R.string.desc_accent), null, Icons.Filled.Palette, brand, chevron = false, onClick = { s.brandColorOverride = "" })
                }
            }
            SectionLabel("")
            Group {
                // Each navigation row pushes its route, and the sub-pages pop it again from their
                // back action.
                NavRow(stringResource(R.string.settings_network), stringResource(R.string.cat_network_desc), null, Icons.Filled.WifiTethering, Color(0xFF30B0C7)) { nav.push(Route.Network) }
                RowDivider()
                NavRow(stringResource(R.string.settings_routing), stringResource(R.string.cat_routing_desc), null, Icons.Filled.Route, green) { nav.push(Route.Routing) }
                RowDivider()
                // The value names the current siteRuleMode; the when is used as an expression, so
                // it must cover every SiteRuleMode value to compile.
                NavRow(stringResource(R.string.sites_title), stringResource(R.string.sites_row_desc), stringResource(when (s.siteRuleMode) { SiteRuleMode.ALL -> R.string.sites_mode_all; SiteRuleMode.ONLY_LISTED -> R.string.sites_mode_only; SiteRuleMode.EXCEPT_LISTED -> R.string.sites_mode_except }), Icons.Filled.Language, Color(0xFF5856D6)) { nav.push(Route.SiteRules) }
                RowDivider()
                NavRow(stringResource(R.string.settings_advanced), stringResource(R.string.desc_advanced), null, Icons.Filled.Tune, amber) { nav.push(Route.Advanced) }
            }

            SectionLabel(stringResource(R.string.settings_privacy))
            Group {
                // A subscription can force HWID sending on; the toggle is then locked.
                val hwidForced = subs.any { Directives.bool(it.directive("subscription-always-hwid-enable")) == true }
                // Only an explicit true from Directives.bool counts, so a null or false directive
                // leaves the toggle free. When forced, the switch shows on and is disabled, but
                // s.enableHWID itself is not written. The user's own choice therefore shows again
                // once no subscription forces it.
                ToggleRow(stringResource(R.string.settings_send_hwid),
                    stringResource(if (hwidForced) R.string.hwid_locked else R.string.settings_send_hwid_desc),
                    s.enableHWID || hwidForced, Icons.Filled.PhoneAndroid, Color.Gray, enabled = !hwidForced) { s.enableHWID = it }
                RowDivider()
                // The value shows the short "on" text only while app.lock.enabled is true;
                // otherwise the row has no value.
                NavRow(stringResource(R.string.settings_stealth), stringResource(R.string.desc_stealth),
                    if (app.lock.enabled) stringResource(R.string.stealth_on_short) else null, Icons.Filled.Lock, Color(0xFF5856D6)) { nav.push(Route.AppLock) }
                RowDivider()
                // An empty vpnProfileName is displayed as "Hammer Proxy"; the stored name stays
                // empty.
                NavRow(stringResource(R.string.vpn_profile_section), null,
                    s.vpnProfileName.ifEmpty { "Hammer Proxy" }, Icons.Filled.VpnKey, brand) { nav.push(Route.VpnProfile) }
            }

            // The whole subscriptions section, including the timeout and update toggles, is left
            // out while the subscription list is empty.
            if (subs.isNotEmpty()) { SectionLabel(stringResource(R.string.settings_subscriptions))
                Group {
                    NavRow(stringResource(R.string.sub_refresh_all), value = if (refreshingAll.value) "…" else null, icon = Icons.Filled.Refresh, chevron = false) {
                        // The flag is set before the launch, so a second tap during a refresh is
                        // ignored. The work runs in app.appScope rather than the screen's
                        // composition scope, so leaving this screen does not cancel it through
                        // that scope.
                        if (!refreshingAll.value) { refreshingAll.value = true; app.appScope.launch { refreshAllSubscriptions(p, app, refreshingAll) } }
                    }
                    RowDivider()
                    // The value is the subscription count, for example "3" when three
                    // subscriptions exist.
                    NavRow(stringResource(R.string.sub_reorder_title), stringResource(R.string.sub_reorder_hint), "${subs.size}", Icons.AutoMirrored.Filled.List) { nav.push(Route.Subscriptions) }
                    RowDivider()
                    StepperRow(stringResource(R.string.sub_timeout), stringResource(R.string.desc_sub_timeout), s.subscriptionTimeout, 5, 60, 5, "", Icons.Filled.Timer, amber) { s.subscriptionTimeout = it }
                    RowDivider()
                    ToggleRow(stringResource(R.string.set_sub_update_open), stringResource(R.string.desc_sub_update_open), s.subUpdateOnOpen, Icons.Filled.Update, green) { s.subUpdateOnOpen = it }
                    RowDivider()
                    ToggleRow(stringResource(R.string.set_sub_auto_all), stringResource(R.string.desc_sub_auto_all), s.subAutoUpdateAll, Icons.Filled.Sync, Color(0xFF30B0C7)) { s.subAutoUpdateAll = it }
                }
            }

            SectionLabel(stringResource(R.string.settings_app))
            Group {
                // Export writes the text that Backup.export builds from the settings and the
                // repository to a file named hammer-settings.json, through the platform save
                // action.
                NavRow(stringResource(R.string.settings_export), icon = Icons.Filled.Upload, chevron = false) { p.saveTextFile("hammer-settings.json", Backup.export(s, app.repo)) }
                RowDivider()
                // A null json and a null result from Backup.import both lead to the invalid-import
                // toast. Otherwise the returned count fills the success message, and refreshAll
                // then runs for the subscriptions in the app scope.
                NavRow(stringResource(R.string.settings_import), icon = Icons.Filled.Download, chevron = false) { p.pickTextFile { json ->
                    val c = json?.let { Backup.import(it, s, app.repo) }
                    if (c == null) p.toast(app.getString(R.string.import_invalid))
                    else { p.toast(app.getString(R.string.import_success, c)); app.appScope.launch { app.subscriptions.refreshAll() } }
                } }
            }
            SectionLabel(stringResource(R.string.settings_debug))
            Group { NavRow(stringResource(R.string.settings_logs), icon = Icons.AutoMirrored.Filled.Article, iconTint = Color.Gray) { nav.push(Route.Logs) } }
            SectionLabel(stringResource(R.string.settings_about))
            Group { AboutRowWithUpdate { nav.push(Route.About) } }
        }
    }
}

// The update offer above the settings; the updater is off in this build (AppUpdater.enabled),
// so there is never one to show.
@Composable
private fun UpdateBanner() = Unit

// The About row; with the updater off it carries no update badge.
@Composable
private fun AboutRowWithUpdate(onClick: () -> Unit) {
    NavRow(stringResource(R.string.settings_about), icon = Icons.Filled.Info, iconTint = Color.Gray, onClick = onClick)
}

// Refreshes every subscription, reports how many servers they hold now, then lets the row be
// tapped again.
private suspend fun refreshAllSubscriptions(p: PlatformActions, app: HammerApp, refreshingAll: MutableState<Boolean>) {
    // refreshAll suspends until the refresh finishes and returns the server count n, which fills
    // the toast message.
    val n = app.subscriptions.refreshAll()
    p.toast(app.getString(R.string.sub_servers__d, n))
    // Clearing the flag after the toast enables the refresh-all row again once the result has been
    // shown.
    refreshingAll.setSettingsRefreshingAll(false)
}

// A red row for an action that can't be undone, such as a reset.
@Composable
private fun DangerActionRow(title: Int, desc: Int, onClick: () -> Unit) {
    // The red title and the missing chevron set this row apart from the navigation rows.
    NavRow(stringResource(title), stringResource(desc), titleColor = red, chevron = false, onClick = onClick)
}

/**
 * The network sub-page has two groups of network and ping settings and a link to the globe view,
 * plus the DNS and ping URL dialogs that those groups open through customOpen and urlOpen.
 */
@Composable
fun NetworkScreen() {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val s = rememberSettings().first
    // customOpen and urlOpen are handed to the NetworkSettingsContent calls, which can set them to
    // show the dialogs below; each dialog's onDismiss clears its own flag.
    val customOpen = remember { mutableStateOf(false) }
    val urlOpen = remember { mutableStateOf(false) }
    val app = rememberApp()
    val platform = LocalPlatform.current

    SubScreen(title = stringResource(R.string.settings_network), onBack = { nav.pop() }) {
        SectionLabel(stringResource(R.string.settings_network))
        Group { NetworkSettingsContent(s, customOpen) }
        SectionLabel(stringResource(R.string.settings_ping))
        // The second NetworkSettingsContent call takes nav and urlOpen, and its result is the
        // receiver that NetworkSettingsBody() runs on.
        Group { with(NetworkSettingsContent(s, nav, urlOpen)) { NetworkSettingsBody() } }
        // The countries of the visible servers by their best ping.
        Group(Modifier.padding(top = 16.dp)) {
            NavRow(stringResource(R.string.globe_title), null, onClick = { nav.push(Route.Globe) }, icon = Icons.Filled.Public)
        }
    }

    if (customOpen.value) {
        // On confirm, networkDnsSaved ignores blank input; a non-blank address becomes both
        // customDNSAddress and the only preferredDNS entry.
        TextInputDialog(
            title = stringResource(R.string.settings_dns_custom),
            initial = s.customDNSAddress,
            placeholder = "1.1.1.1",
            keyboard = KeyboardType.Uri,
            onConfirm = { s.networkDnsSaved(it) },
            onDismiss = { customOpen.value = false },
        )
    }

    if (urlOpen.value) {
        TextInputDialog(
            title = stringResource(R.string.set_ping_url),
            initial = s.pingCheckUrl,
            description = stringResource(R.string.desc_ping_url),
            placeholder = "https://cp.cloudflare.com/generate_204",
            keyboard = KeyboardType.Uri,
            onConfirm = { s.networkPingSaved(platform, app, it) },
            onDismiss = { urlOpen.value = false },
        )
    }

    // Refresh the detected home country when the screen is first shown.
    LaunchedEffect(Unit) { app.coordinator.refreshHomeCountry() }
}

// Routing settings page: the routing section, custom rules and the CDN preset picker.
@Composable
fun RoutingScreen() {
    val app = rememberApp(); val nav = LocalNav.current; val platform = LocalPlatform.current
    // The destructuring keeps only Settings, but the version subscription still recomposes this
    // screen, so the CUSTOM section below appears or disappears as routingMode changes.
    val (s) = rememberSettings()
    val cdnDialog = remember { mutableStateOf(false) }
    SubScreen(stringResource(R.string.settings_routing), onBack = { nav.pop() }) {
        Row(verticalAlignment = Alignment.Bottom) {
            SectionLabel(stringResource(R.string.settings_routing))
            Spacer(Modifier.weight(1f))
            // The help button beside the mode picker opens the routing page of the onboarding again.
            QuestionButton(stringResource(R.string.a11y_question)) {
                // The step is passed as its ordinal, so where this button lands depends on the
                // order of OnboardingStep's entries.
                nav.push(Route.Onboarding(step = OnboardingStep.ROUTING.ordinal, tip = true))
            }
        }
        // RoutingModesContent(s) returns a function that is invoked with the Group's receiver, so
        // its rows compose inside this group.
        Group { RoutingModesContent(s)(this) }
        // The custom rules and CDN presets appear only in CUSTOM mode, the only mode whose config
        // reads the custom lists.
        if (s.routingMode == RoutingMode.CUSTOM) {
            SectionLabel(stringResource(R.string.routing_custom_rules))
            // cdnDialog goes to the rules content, which can set it to show the CDN preset dialog
            // at the end of this screen.
            Group { RoutingRulesContent(s, nav, cdnDialog)(this) }
        }
        // Per-app routing and the geo files apply in every routing mode.
        Group(Modifier.padding(top = 16.dp)) {
            NavRow(stringResource(R.string.x_per_app), null,
                onClick = { nav.push(Route.PerApp) }, icon = Icons.Filled.Apps)
            RowDivider()
            NavRow(stringResource(R.string.geo_title), null,
                onClick = { nav.push(Route.GeoFiles) }, icon = Icons.Filled.Public)
        }
    }
    if (cdnDialog.value) {
        // Each option shows a preset's name and its first three domains followed by an ellipsis;
        // for example, domains a, b, c, d show as "a, b, c…". With selected = -1 no option is
        // marked. Picking index i calls routingPresetAdded for that same preset.
        OptionDialog(stringResource(R.string.routing_cdn_presets),
            Constants.Routing.CDN_PRESETS.map { Option(it.name, it.domains.take(3).joinToString(", ") + "…") },
            selected = -1,
            onSelect = { i -> s.routingPresetAdded(platform, app, i) },
            onDismiss = { cdnDialog.value = false })
    }
}

/** A small help button: a question-mark icon that [description] names for accessibility. */
@Composable
fun QuestionButton(description: String, onClick: () -> Unit) {
    // The 36 dp size keeps the help button small next to the section label.
    IconButton(onClick, Modifier.size(36.dp)) {
        Icon(Icons.AutoMirrored.Filled.HelpOutline, description, tint = brand)
    }
}

@Composable
fun AdvancedScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val (settings) = rememberSettings()
    val showCustomObf = remember { mutableStateOf(false) }
    // showReset is a delegated var because only this screen sets it; the other three flags stay
    // MutableState objects so the content builders they are passed to can set them.
    var showReset by remember { mutableStateOf(false) }
    val showNoiseValue = remember { mutableStateOf(false) }
    val showClearExcluded = remember { mutableStateOf(false) }

    SubScreen(stringResource(R.string.settings_advanced), { nav.pop() }) {
        SectionLabel(stringResource(R.string.settings_cat_tunnel))
        Group { AdvancedSettingsContent(settings, platform, app, showClearExcluded) }

        SectionLabel(stringResource(R.string.settings_cat_antiblock))
        Group { AdvancedScreenContent(settings, showNoiseValue, showCustomObf) }

        SectionLabel(stringResource(R.string.settings_debug))
        Group {
            DangerActionRow(R.string.about_reset_settings, R.string.about_reset_message, onClick = { showReset = true })
        }
    }

    if (showCustomObf.value) {
        TextInputDialog(stringResource(R.string.settings_obfuscation),
            settings.obfuscationJSON, stringResource(R.string.desc_obfuscation),
            "{\"tcp\":[…]}", singleLine = false, multiline = true,
            onConfirm = { settings.advancedObfuscationSaved(platform, app, it) },
            onDismiss = { showCustomObf.value = false })
    }
    if (showReset) {
        // Confirming runs resetToDefaults on the settings and then shows the done toast.
        ConfirmDialog(stringResource(R.string.about_reset_confirm), stringResource(R.string.about_reset_message),
            confirmLabel = stringResource(R.string.about_reset_settings), destructive = true,
            onConfirm = { settings.resetToDefaults(); platform.toast(app.getString(R.string.about_reset_done)) },
            onDismiss = { showReset = false })
    }
    if (showNoiseValue.value) {
        // isRand picks both the text the dialog starts with and the field that advancedNoisesSaved
        // writes, so a value goes back to the field it came from: noisesRand in "rand" mode, with
        // a "10-20" placeholder, and noisesPacket in any other mode.
        val isRand = settings.noisesType == "rand"
        TextInputDialog(stringResource(R.string.set_noises_value),
            if (isRand) settings.noisesRand else settings.noisesPacket,
            stringResource(R.string.desc_noises_value),
            placeholder = if (isRand) "10-20" else "",
            onConfirm = { v -> settings.advancedNoisesSaved(isRand, v) },
            onDismiss = { showNoiseValue.value = false })
    }
    if (showClearExcluded.value) {
        ConfirmDialog(stringResource(R.string.set_excluded_routes),
            stringResource(R.string.excluded_routes_clear_msg, settings.providerExcludedRoutes.joinToString(", ")),
            confirmLabel = stringResource(R.string.excluded_routes_clear), destructive = true,
            onConfirm = { settings.providerExcludedRoutes = emptyList() },
            onDismiss = { showClearExcluded.value = false })
    }
}

// ───────────────────────────── Helpers

/** Count packets in an obfuscation/noise packet string. Supports comma,
 *  semicolon/newline, or whitespace as packet separators. */
private fun countNoisePackets(raw: String): Int {
    // Trimming first means separators at the start or end add no extra tokens.
    val s = raw.trim()
    if (s.isEmpty()) return 0
    // The pattern splits on runs of commas, semicolons, newlines or other whitespace, so "a, b;c"
    // counts 3. Text made only of separators, such as ",;", leaves no non-empty tokens, and
    // coerceAtLeast turns that 0 into 1.
    return s.split(Regex("[,;\n\\s]+")).filter { it.isNotEmpty() }.size.coerceAtLeast(1)
}

/** 标题 + 当前值，下面一排预设 chip，始终带一个「自定义」兜底。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PresetValueRow(title: String, desc: String, value: String, presets: List<String>, onChange: (String) -> Unit) {
    val app = rememberApp()
    val platform = LocalPlatform.current
    // custom only opens the text dialog; whether the custom chip is marked comes from value, not
    // from this flag.
    var custom by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row {
            Text(title, Modifier.weight(1f), color = Hammer.colors.primaryText)
            Text(value, color = brand, fontWeight = FontWeight.SemiBold)
        }
        Text(desc, color = Hammer.colors.secondaryText, fontSize = 12.sp)
        FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A preset chip is selected only on an exact string match, so "10-20" and "10 - 20"
            // are different values.
            presets.forEach { p ->
                FilterChip(selected = p == value, onClick = { onChange(p) }, label = { Text(p) })
            }
            // Any value not in presets marks this chip instead, so either a preset chip or the
            // custom chip is marked, never both at once.
            FilterChip(selected = value !in presets, onClick = { custom = true }, label = { Text(stringResource(R.string.frag_custom)) })
        }
    }
    if (custom) {
        // presets.first() throws NoSuchElementException on an empty list, so callers must pass at
        // least one preset. Entered text goes through presetValueRowSaved before onChange sees it.
        TextInputDialog(
            title = title, initial = value, placeholder = presets.first(),
            onConfirm = { v -> onChange.presetValueRowSaved(platform, app, v) },
            onDismiss = { custom = false },
        )
    }
}

/**
 * This and the one-line extensions below each read or write the value of a single state object.
 */
private fun State<Int>.rememberSettingsValue(): Int = this.value

private fun State<Boolean>.pickerRowOpen(): Boolean = this.value
private fun MutableState<Boolean>.setPickerRowOpen(value: Boolean) { this.value = value }

/**
 * Wraps PickerRow for plain string options, turning each string into an Option with only a title.
 */
@Composable
private fun PickerRowContent(
    title: String, desc: String, options: List<String>, selected: Int, icon: ImageVector,
    tint: Color, hint: String?, valueOverride: String?, onSelect: (Int) -> Unit,
) = PickerRow(title, desc, options.map { Option(it) }, selected, icon, tint, hint, valueOverride, onSelect)

private fun State<List<Subscription>>.settingsSubscriptions(): List<Subscription> = this.value

private fun State<Boolean>.settingsRefreshingAll(): Boolean = this.value
/**
 * refreshAllSubscriptions calls this with false to clear the refresh-all flag when a refresh ends.
 */
internal fun MutableState<Boolean>.setSettingsRefreshingAll(value: Boolean) { this.value = value }

/**
 * This and the other ...Content wrappers below only call their screen with no arguments.
 */
@Composable
private fun SettingsScreenContent() = SettingsScreen()

private fun State<Boolean>.networkCustomDns(): Boolean = this.value
private fun MutableState<Boolean>.setNetworkCustomDns(value: Boolean) { this.value = value }

private fun State<Boolean>.networkPingUrl(): Boolean = this.value
private fun MutableState<Boolean>.setNetworkPingUrl(value: Boolean) { this.value = value }

private fun State<Boolean>.routingCdn(): Boolean = this.value
private fun MutableState<Boolean>.setRoutingCdn(value: Boolean) { this.value = value }

internal fun Settings.networkDnsSaved(v: String) {
    if (v.isNotBlank()) { customDNSAddress = v; preferredDNS = listOf(v) }
}

/**
 * i indexes CDN_PRESETS directly, so it must come from an option list built from that same list in
 * the same order.
 */
internal fun Settings.routingPresetAdded(platform: PlatformActions, app: HammerApp, i: Int) {
    val p = Constants.Routing.CDN_PRESETS[i]
    // distinct keeps the first occurrence of each domain in order; for example, [a, b] plus [b, c]
    // becomes [a, b, c]. The toast below shows even when every domain was already present.
    customDirectDomains = (customDirectDomains + p.domains).distinct()
    platform.toast(app.getString(R.string.routing_cdn_added))
}

// An empty value clears the URL; anything else must use https.
internal fun Settings.networkPingSaved(platform: PlatformActions, app: HammerApp, v: String) {
    val t = v.trim()
    if (t.isNotEmpty() && !t.startsWith("https://")) {
        platform.toast(app.getString(R.string.form_invalid)); return
    }
    pingCheckUrl = t
}

@Composable
private fun NetworkScreenContent() = NetworkScreen()

@Composable
private fun RoutingScreenContent() = RoutingScreen()

private fun State<Boolean>.advancedCustomObf(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedCustomObf(value: Boolean) { this.value = value }

private fun State<Boolean>.advancedReset(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedReset(value: Boolean) { this.value = value }

private fun State<Boolean>.advancedNoiseValue(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedNoiseValue(value: Boolean) { this.value = value }

private fun State<Boolean>.advancedClearExcluded(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedClearExcluded(value: Boolean) { this.value = value }

// A non-empty value is only stored when it parses as a JSON object.
internal fun Settings.advancedObfuscationSaved(platform: PlatformActions, app: HammerApp, v: String) {
    // JSONObject throws on any text that is not a JSON object, so "[1,2]" or "{" shows a toast and
    // the stored value stays. Whitespace-only text is not empty, so it goes through the check and
    // fails it. Only the empty string skips the check and clears the stored JSON.
    if (v.isNotEmpty()) {
        if (runCatching { JSONObject(v) }.isFailure) {
            platform.toast(app.getString(R.string.alert_invalid_config))
            return
        }
        obfuscationJSON = v
    } else obfuscationJSON = v
}
/**
 * A rand value loses every space, so "10 - 20" is stored as "10-20"; a packet value is stored
 * exactly as typed.
 */
private fun Settings.advancedNoisesSaved(isRand: Boolean, v: String) {
    if (isRand) noisesRand = v.replace(" ", "")
    else noisesPacket = v
}

@Composable
private fun AdvancedScreenContent() = AdvancedScreen()

private fun State<Boolean>.presetValueRowCustom(): Boolean = this.value
private fun MutableState<Boolean>.setPresetValueRowCustom(value: Boolean) { this.value = value }

@Composable
private fun PresetValueRowContent(title: String, desc: String, value: String, presets: List<String>, onSave: (String) -> Unit) = PresetValueRow(title, desc, value, presets, onSave)

/**
 * This extends the onChange callback itself. isValidRange judges the text with its spaces, and
 * accepted text reaches the callback without them: if "1 - 5" passes, onChange receives "1-5".
 * Rejected text only shows a toast.
 */
internal fun Function1<String, Unit>.presetValueRowSaved(platform: PlatformActions, app: HammerApp, v: String) {
    if (Settings.isValidRange(v)) invoke(v.replace(" ", ""))
    else platform.toast(app.getString(R.string.form_invalid))
}
