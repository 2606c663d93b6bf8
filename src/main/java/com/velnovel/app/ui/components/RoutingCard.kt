package com.velnovel.app.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.velnovel.app.core.RoutingConflict
import com.velnovel.app.core.RoutingSummary
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.Warning
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.vpn.TunnelNotice

/** Короткая сводка маршрутизации с раскрытием по тапу. */
@Composable
fun RoutingSummaryCard(modifier: Modifier = Modifier) {
    val app = rememberApp()
    val sum = rememberRoutingSummary()
    // Маршрутизация не настроена — карточка не нужна (видна только после включения
    // правил для приложений или сайтов).
    val filtered = sum.input.perAppMode != PerAppMode.ALL || sum.input.siteMode != SiteRuleMode.ALL
    if (!filtered) return

    val c = Hammer.colors
    var open by remember { mutableStateOf(false) }
    // Labels are capped at 3 names. The apps line below appends " …" when perAppPackages holds
    // more packages than labels came back, e.g. 5 packages give 3 names plus the ellipsis.
    val appLabels = rememberAppLabels(sum.input.perAppPackages, 3)
    val browserLabels = rememberAppLabels(sum.browsersOutside, 3)

    val appsShort = stringResource(
        when (sum.input.perAppMode) {
            PerAppMode.ALL -> R.string.route_short_apps_all
            PerAppMode.ONLY_SELECTED -> R.string.route_short_apps_only
            PerAppMode.EXCEPT_SELECTED -> R.string.route_short_apps_except
        },
        sum.input.perAppPackages.size
    )
    val sitesShort = stringResource(
        when (sum.input.siteMode) {
            SiteRuleMode.ALL -> R.string.route_short_sites_all
            SiteRuleMode.ONLY_LISTED -> R.string.route_short_sites_only
            SiteRuleMode.EXCEPT_LISTED -> R.string.route_short_sites_except
        },
        sum.siteEntries
    )
    // Only these two warnings change the header icon to the amber warning sign.
    // BROWSER_OUTSIDE_TUNNEL and SITES_ONLY_EMPTY are shown instead as boxes in the expanded part.
    val warned = sum.warnings.any {
        it == Warning.APPS_ONLY_EMPTY || it == Warning.SITES_ONLY_REST_DIRECT
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Hammer.radiusMedium))
            .background(c.surface)
            .clickable(role = Role.Button) { open = !open }
            .animateContentSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (warned) Icons.Filled.Warning else Icons.Filled.AltRoute,
                null,
                modifier = Modifier.size(16.dp),
                tint = if (warned) amber else brand
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.route_short, appsShort, sitesShort),
                modifier = Modifier.weight(1f),
                color = c.primaryText,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (open) 3 else 1
            )
            Icon(
                if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                null, modifier = Modifier.size(18.dp), tint = c.secondaryText
            )
        }
        // Collapsed state stops after the header row. The detail lines, the result line and the
        // warning boxes are composed only while the card is open. animateContentSize above
        // animates the height change between the two states.
        if (!open) return@Column

        // Раскрытое состояние
        Text(
            text = appsLineText(sum) + if (sum.input.perAppMode == PerAppMode.ALL ||
                appLabels.isEmpty()
            ) "" else " — " + appLabels.joinToString(", ") +
                if (sum.input.perAppPackages.size > appLabels.size) " …" else "",
            color = c.primaryText,
            fontSize = 13.sp
        )
        Text(
            text = sitesLineText(sum) + if (sum.input.sitePresetNames.isEmpty()) ""
            else " — " + sum.input.sitePresetNames.joinToString(", "),
            color = c.primaryText,
            fontSize = 13.sp
        )
        Text(
            resultText(sum),
            color = c.primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A warning outside these two kinds gets no box here. The boxes have no dismiss callback,
        // so no close button is drawn inside the card.
        sum.warnings
            .filter { it == Warning.BROWSER_OUTSIDE_TUNNEL || it == Warning.SITES_ONLY_EMPTY }
            .forEach { w -> RoutingWarningBox(w, sum, browserLabels, app) }
    }
}

/** Одна строка-конфликт маршрутизации, которую можно скрыть. */
@Composable
fun RoutingConflictLine(modifier: Modifier = Modifier, sitesScreen: Boolean) {
    val app = rememberApp()
    val sum = rememberRoutingSummary()
    // rememberSaveable keeps the hidden state across configuration changes. It is one flag for the
    // line, not one per warning, so after a dismiss a later different warning stays hidden too.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    // BROWSER_OUTSIDE_TUNNEL wins when both warnings are present. SITES_ONLY_EMPTY is shown only
    // on the sites screen. With neither, nothing is composed.
    val w = when {
        Warning.BROWSER_OUTSIDE_TUNNEL in sum.warnings -> Warning.BROWSER_OUTSIDE_TUNNEL
        sitesScreen && Warning.SITES_ONLY_EMPTY in sum.warnings -> Warning.SITES_ONLY_EMPTY
        else -> null
    } ?: return
    // The dismiss check comes after the warning is chosen. When there is no warning the function
    // returns first, and the flag is never read.
    if (dismissed) return
    // Labels are computed only when a line will actually be shown.
    val browserLabels = rememberAppLabels(sum.browsersOutside, 3)
    Box(modifier = modifier) {
        RoutingWarningBox(w, sum, browserLabels, app, onDismiss = { dismissed = true })
    }
}

@Composable
private fun RoutingWarningBox(
    w: Warning,
    sum: com.velnovel.app.core.RoutingSummary,
    browserLabels: List<String>,
    app: HammerApp,
    onDismiss: (() -> Unit)? = null
) {
    val c = Hammer.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(amber.copy(alpha = 0.14f))
            .padding(start = 10.dp, top = 6.dp, end = if (onDismiss == null) 10.dp else 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            Icons.Filled.Warning, null, modifier = Modifier
                .padding(top = 2.dp).size(18.dp), tint = amber
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                warningText(w, sum, browserLabels),
                color = c.primaryText,
                fontSize = 13.sp
            )
            // Only the browser warning offers one-tap fixes: add the browsers to the selection, or
            // switch to all apps.
            if (w == Warning.BROWSER_OUTSIDE_TUNNEL) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(
                        onClick = { fixAddBrowsers(app, sum) },
                        content = { Text(stringResource(R.string.route_fix_add_browser)) })
                    TextButton(
                        onClick = { fixUseAllApps(app) },
                        content = { Text(stringResource(R.string.route_fix_all_apps)) })
                }
            }
        }
        if (onDismiss != null) {
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Filled.Close,
                    stringResource(R.string.safety_dismiss),
                    modifier = Modifier.size(16.dp), tint = c.secondaryText
                )
            }
        }
    }
}

/** Диалог выбора при конфликте правил маршрутизации. */
@Composable
fun RoutingConflictDialog(onChoice: (RoutingConflict.Choice?) -> Unit) {
    // Tapping outside the dialog, pressing back, or pressing Cancel all report null. The caller
    // must treat null as "no change" and not as a choice.
    AlertDialog(
        onDismissRequest = { onChoice(null) },
        title = { Text(stringResource(R.string.route_conflict_title)) },
        text = { Text(stringResource(R.string.route_conflict_text)) },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                TextButton(
                    onClick = { onChoice(RoutingConflict.Choice.KEEP_APPS) },
                    content = { Text(stringResource(R.string.route_conflict_keep_apps)) })
                TextButton(
                    onClick = { onChoice(RoutingConflict.Choice.KEEP_SITES) },
                    content = { Text(stringResource(R.string.route_conflict_keep_sites)) })
                TextButton(
                    onClick = { onChoice(RoutingConflict.Choice.COMBINE) },
                    content = { Text(stringResource(R.string.route_conflict_combine)) })
            }
        },
        dismissButton = {
            TextButton(
                onClick = { onChoice(null) },
                content = { Text(stringResource(R.string.alert_cancel)) })
        }
    )
}

// ---------------------------------------------------------------------------
// Баннер уведомления туннеля
// ---------------------------------------------------------------------------

/** Уведомление туннеля с действиями: повторить, выбрать сервер, скрыть. */
@Composable
fun TunnelNoticeBanner(modifier: Modifier = Modifier, onChooseServer: () -> Unit) {
    val app = rememberApp()
    // The banner is composed only while the coordinator holds a notice. It disappears as soon as
    // the notice flow emits null.
    val notice = app.coordinator.notice.collectAsState().value ?: return
    val c = Hammer.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Hammer.radiusMedium))
            .background(amber.copy(alpha = 0.16f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Warning, null, modifier = Modifier
                    .size(20.dp), tint = amber
            )
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.safety_notice),
                color = c.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            stringResource(R.string.safety_notice_detail, notice.serverName ?: "—"),
            color = c.secondaryText,
            fontSize = 13.sp
        )
        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(
                onClick = { app.coordinator.retryFromNotice() },
                content = { Text(stringResource(R.string.safety_try_again)) })
            // The notice is dismissed before navigating, so the banner is not still shown when the
            // user returns from server selection.
            TextButton(
                onClick = {
                    app.coordinator.dismissNotice()
                    onChooseServer()
                },
                content = { Text(stringResource(R.string.safety_choose_server)) })
            TextButton(
                onClick = { app.coordinator.dismissNotice() },
                content = { Text(stringResource(R.string.safety_dismiss), color = c.secondaryText) })
        }
    }
}
