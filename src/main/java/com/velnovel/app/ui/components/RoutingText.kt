/*
 * Builds a routing summary from the app's settings and the installed browsers, then turns its
 * parts into localized text. rememberRoutingSummary recomputes when the settings version or the
 * detected browser set changes, and the text helpers read only the summary's input, result and
 * site entry count. Browser detection and app label loading run on the IO dispatcher. Until they
 * finish, callers see an empty browser set or the raw package names. The two quick-fix functions
 * write to settings directly and can run outside composition.
 */
package com.velnovel.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.AppsFilter
import com.velnovel.app.core.RoutingInput
import com.velnovel.app.core.RoutingSummary
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.SiteRules
import com.velnovel.app.core.Warning
import com.velnovel.app.core.apps.BrowserDetector
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.connect.rememberApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Общие @Composable-помощники маппинга `RoutingSummary` → локализованный текст.

@Composable
fun rememberRoutingSummary(): RoutingSummary {
    val app = rememberApp()
    val ctx = LocalContext.current
    val version by app.settings.version.collectAsState()
    // produceState starts from an empty set, so the first summary is built as if no browsers were
    // installed. The detection has no keys, so it runs once while this composable stays in
    // composition.
    val browsers by produceState(initialValue = emptySet<String>()) {
        value = withContext(Dispatchers.IO) { BrowserDetector.installed(ctx) }
    }
    // Only the settings version and the browser set are keys. A settings field that changes
    // without bumping the version leaves the cached summary stale.
    return remember(version, browsers) {
        val s = app.settings
        val (domains, ips) = SiteRules.activeLists(s)
        val mode = s.siteRuleMode
        // Preset names are gathered only for the two listed-site modes; any other mode yields an
        // empty list.
        val activeIds = when (mode) {
            SiteRuleMode.ONLY_LISTED -> s.siteVPNPresets
            SiteRuleMode.EXCEPT_LISTED -> s.siteDirectPresets
            else -> emptyList()
        }
        // Ids with no matching preset are dropped by mapNotNull instead of failing.
        val names = activeIds.mapNotNull { SiteRules.preset(it)?.name }
        RoutingSummary.of(
            RoutingInput(
                perAppMode = s.perAppMode,
                perAppPackages = s.perAppPackages.toSet(),
                siteMode = mode,
                siteDomains = domains.size,
                siteIps = ips.size,
                sitePresetNames = names,
                browsers = browsers,
            ),
        )
    }
}

@Composable
fun rememberAppLabels(pkgs: Collection<String>, max: Int = 3): List<String> {
    val ctx = LocalContext.current
    // Only the first max packages in sorted order are labeled. For example, five packages with max
    // 3 gives the three alphabetically first. Sorting keeps the key the same whatever order the
    // collection has.
    val key = pkgs.sorted().take(max)
    // Until loading finishes, the package names themselves are returned. A changed key restarts
    // the load.
    val labels by produceState(initialValue = key, key) {
        value = withContext(Dispatchers.IO) { loadAppLabels(key, ctx) }
    }
    return labels
}

@Composable
fun appsLineText(sum: RoutingSummary): String = when (sum.input.perAppMode) {
    PerAppMode.ALL -> stringResource(R.string.route_apps_all)
    PerAppMode.ONLY_SELECTED ->
        stringResource(R.string.route_apps_only, sum.input.perAppPackages.size)
    PerAppMode.EXCEPT_SELECTED ->
        stringResource(R.string.route_apps_except, sum.input.perAppPackages.size)
}

@Composable
fun sitesLineText(sum: RoutingSummary): String = when (sum.input.siteMode) {
    // siteEntries is taken from the summary rather than from the input's domain and IP counts.
    SiteRuleMode.ONLY_LISTED -> stringResource(R.string.route_sites_only, sum.siteEntries)
    SiteRuleMode.EXCEPT_LISTED -> stringResource(R.string.route_sites_except, sum.siteEntries)
    SiteRuleMode.ALL -> stringResource(R.string.route_sites_all)
}

@Composable
fun resultText(sum: RoutingSummary): String = stringResource(
    when (sum.result) {
        RoutingSummary.Result.ALL_VPN -> R.string.route_result_all
        RoutingSummary.Result.APPS_ONLY -> R.string.route_result_apps_only
        RoutingSummary.Result.APPS_EXCEPT -> R.string.route_result_apps_except
        RoutingSummary.Result.SITES_ONLY -> R.string.route_result_sites_only
        RoutingSummary.Result.SITES_ONLY_IN_APPS -> R.string.route_result_sites_only_apps
        RoutingSummary.Result.SITES_EXCEPT -> R.string.route_result_sites_except
        RoutingSummary.Result.SITES_EXCEPT_IN_APPS -> R.string.route_result_sites_except_apps
    },
)

/** @param browserLabels метки браузеров — объединяются через запятую в плейсхолдер BROWSER_OUTSIDE_TUNNEL. */
@Composable
fun warningText(
    w: Warning,
    @Suppress("UNUSED_PARAMETER") sum: RoutingSummary,
    browserLabels: List<String>,
): String = when (w) {
    Warning.SITES_ONLY_REST_DIRECT ->
        stringResource(R.string.route_warn_sites_only)
    Warning.SITES_ONLY_EMPTY ->
        stringResource(R.string.route_warn_sites_empty)
    Warning.BROWSER_OUTSIDE_TUNNEL -> {
        // With no labels, the placeholder receives a dash instead of an empty string.
        val labels = browserLabels.joinToString(", ").ifEmpty { "—" }
        stringResource(R.string.route_warn_browser, labels)
    }
    Warning.APPS_ONLY_EMPTY ->
        stringResource(R.string.route_warn_apps_empty)
}

/** Quick-fix: добавить ВСЕ browsersOutside в выбор (BROWSER_OUTSIDE_TUNNEL). */
fun fixAddBrowsers(app: HammerApp, sum: RoutingSummary) {
    val s = app.settings
    // Only the package list is rewritten and the mode is kept. AppsFilter.withBrowsers decides how
    // the browsers outside the tunnel are merged for that mode.
    s.perAppPackages = AppsFilter.withBrowsers(s.perAppMode, s.perAppPackages, sum.browsersOutside)
}

/** Quick-fix: вернуться в `ALL`. */
fun fixUseAllApps(app: HammerApp) { app.settings.perAppMode = PerAppMode.ALL }

@Composable
fun tunnelNoticeText(): String = stringResource(R.string.safety_notice)
