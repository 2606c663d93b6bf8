package com.velnovel.app.ui.settings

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.StepperRow
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.isLargeText

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen() {
    val app = rememberApp(); val nav = LocalNav.current; val p = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val s = rememberSettings().first
    val subs by app.repo.subscriptions.collectAsState()
    // This flag lives only while the screen is in composition. Reopening Settings mid-refresh
    // starts it at false again.
    val refreshingAll = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.settings_title))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            UpdateBanner()
            SectionLabel(stringResource(R.string.settings_theme))
            Group {
                val opts = listOf(ThemeMode.SYSTEM to R.string.theme_system, ThemeMode.DARK to R.string.theme_dark, ThemeMode.LIGHT to R.string.theme_light)
                // With large text, the theme chips stack at full width so their labels have room.
                // Otherwise they share one row with equal weight.
                if (isLargeText()) Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    opts.forEach { (m, l) -> FilterChip(selected = s.themeMode == m, onClick = { s.themeMode = m }, label = { Text(stringResource(l)) }, modifier = Modifier.fillMaxWidth()) }
                } else Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    opts.forEach { (m, l) -> FilterChip(selected = s.themeMode == m, onClick = { s.themeMode = m }, label = { Text(stringResource(l)) }, modifier = Modifier.weight(1f)) }
                }
                RowDivider()
                // The two lists are matched by index: the picker's index i selects langCodes[i],
                // so both must keep the same order and length.
                val langCodes = listOf("system", "en", "ru", "zh", "fa", "es"); val langLbls = listOf(R.string.lang_system, R.string.lang_en, R.string.lang_ru, R.string.lang_zh, R.string.lang_fa, R.string.lang_es)
                // An unknown stored language code gives indexOf -1, and coerceAtLeast(0) falls
                // back to the first row, "system". The app restarts only when the picked code
                // differs from the stored one, so re-picking the current language does nothing.
                PickerRow(stringResource(R.string.settings_language), stringResource(R.string.desc_language), langLbls.map { Option(stringResource(it)) }, langCodes.indexOf(s.appLanguage).coerceAtLeast(0), Icons.Filled.Language) { i -> if (s.appLanguage != langCodes[i]) { s.appLanguage = langCodes[i]; p.restartForLanguage() } }
                // The accent row appears only while an override is set. Tapping it clears the
                // override to "", which also hides the row.
                if (s.brandColorOverride.isNotEmpty()) { RowDivider()
                    NavRow(stringResource(R.string.set_accent), stringResource(R.string.desc_accent), null, Icons.Filled.Palette, brand, chevron = false, onClick = { s.brandColorOverride = "" })
                }
            }
            SectionLabel("")
            Group {
                NavRow(stringResource(R.string.settings_network), stringResource(R.string.cat_network_desc), null, Icons.Filled.WifiTethering, Color(0xFF30B0C7)) { nav.push(Route.Network) }
                RowDivider()
                NavRow(stringResource(R.string.settings_routing), stringResource(R.string.cat_routing_desc), null, Icons.Filled.Route, green) { nav.push(Route.Routing) }
                RowDivider()
                NavRow(stringResource(R.string.sites_title), stringResource(R.string.sites_row_desc), stringResource(when (s.siteRuleMode) { SiteRuleMode.ALL -> R.string.sites_mode_all; SiteRuleMode.ONLY_LISTED -> R.string.sites_mode_only; SiteRuleMode.EXCEPT_LISTED -> R.string.sites_mode_except }), Icons.Filled.Language, Color(0xFF5856D6)) { nav.push(Route.SiteRules) }
                RowDivider()
                NavRow(stringResource(R.string.settings_advanced), stringResource(R.string.desc_advanced), null, Icons.Filled.Tune, amber) { nav.push(Route.Advanced) }
            }

            SectionLabel(stringResource(R.string.settings_privacy))
            Group {
                // A subscription can force HWID sending on; the toggle is then locked.
                val hwidForced = subs.any { Directives.bool(it.directive("subscription-always-hwid-enable")) == true }
                // The shown value is s.enableHWID || hwidForced, and the row is disabled while
                // forced. The stored enableHWID is left as it was, so the user's own choice shows
                // again once no subscription forces it.
                ToggleRow(stringResource(R.string.settings_send_hwid),
                    stringResource(if (hwidForced) R.string.hwid_locked else R.string.settings_send_hwid_desc),
                    s.enableHWID || hwidForced, Icons.Filled.PhoneAndroid, Color.Gray, enabled = !hwidForced) { s.enableHWID = it }
                RowDivider()
                NavRow(stringResource(R.string.settings_stealth), stringResource(R.string.desc_stealth),
                    if (app.lock.enabled) stringResource(R.string.stealth_on_short) else null, Icons.Filled.Lock, Color(0xFF5856D6)) { nav.push(Route.AppLock) }
                RowDivider()
                // An empty profile name only changes what is displayed here. The stored value
                // stays empty.
                NavRow(stringResource(R.string.vpn_profile_section), null,
                    s.vpnProfileName.ifEmpty { "Hammer Proxy" }, Icons.Filled.VpnKey, brand) { nav.push(Route.VpnProfile) }
            }

            // The whole subscriptions section is hidden when there are no subscriptions.
            if (subs.isNotEmpty()) { SectionLabel(stringResource(R.string.settings_subscriptions))
                Group {
                    NavRow(stringResource(R.string.sub_refresh_all), value = if (refreshingAll.value) "…" else null, icon = Icons.Filled.Refresh, chevron = false) {
                        // The flag is set before launching, so a second tap during a refresh
                        // starts nothing. The work runs in app.appScope rather than the screen's
                        // scope, so leaving Settings does not cancel it.
                        if (!refreshingAll.value) { refreshingAll.value = true; app.appScope.launch { refreshAllSubscriptions(p, app, refreshingAll) } }
                    }
                    RowDivider()
                    NavRow(stringResource(R.string.sub_reorder_title), stringResource(R.string.sub_reorder_hint), "${subs.size}", Icons.AutoMirrored.Filled.List) { nav.push(Route.Subscriptions) }
                    RowDivider()
                    // Timeout runs from 5 to 60 in steps of 5, e.g. 5, 10, …, 60, with no unit
                    // suffix shown.
                    StepperRow(stringResource(R.string.sub_timeout), stringResource(R.string.desc_sub_timeout), s.subscriptionTimeout, 5, 60, 5, "", Icons.Filled.Timer, amber) { s.subscriptionTimeout = it }
                    RowDivider()
                    ToggleRow(stringResource(R.string.set_sub_update_open), stringResource(R.string.desc_sub_update_open), s.subUpdateOnOpen, Icons.Filled.Update, green) { s.subUpdateOnOpen = it }
                    RowDivider()
                    ToggleRow(stringResource(R.string.set_sub_auto_all), stringResource(R.string.desc_sub_auto_all), s.subAutoUpdateAll, Icons.Filled.Sync, Color(0xFF30B0C7)) { s.subAutoUpdateAll = it }
                }
            }

            SectionLabel(stringResource(R.string.settings_app))
            Group {
                // The export always uses the same file name. Backup.export receives both the
                // settings and the repo.
                NavRow(stringResource(R.string.settings_export), icon = Icons.Filled.Upload, chevron = false) { p.saveTextFile("hammer-settings.json", Backup.export(s, app.repo)) }
                RowDivider()
                NavRow(stringResource(R.string.settings_import), icon = Icons.Filled.Download, chevron = false) { p.pickTextFile { json ->
                    val c = json?.let { Backup.import(it, s, app.repo) }
                    if (c == null) p.toast(app.getString(R.string.import_invalid))
                    else { p.toast(app.getString(R.string.import_success, c)); app.appScope.launch { refreshSubscriptionsAfterImport(app) } }
                } }
            }
            SectionLabel(stringResource(R.string.settings_debug))
            Group { NavRow(stringResource(R.string.settings_logs), icon = Icons.AutoMirrored.Filled.Article, iconTint = Color.Gray) { nav.push(Route.Logs) } }
            SectionLabel(stringResource(R.string.settings_about))
            Group { AboutRowWithUpdate { nav.push(Route.About) } }
        }
    }
}
