/*
 * Renders the details block for a subscription: the traffic usage line and bar, the expiry date, a
 * refill countdown, and then a stack of status notices, links and an announcement, all read from
 * the Subscription fields. Every value is recomputed on each composition against the current
 * clock, so the day counts follow wall time without any stored state. Large-text mode swaps the
 * shared row for a vertical column. The notices appear in this fixed order: blocked state, HWID,
 * panel status, signature, reserve, renew link, then either the expiry notice or the info note,
 * then the announcement. A blocked subscription hides both the expiry notice and the info note.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.TrafficMeter
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.sub.SubStateText
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.isLargeText
import com.velnovel.app.ui.theme.red
import java.text.DateFormat
import java.util.Date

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
    if (getRenewAllowed()) {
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
