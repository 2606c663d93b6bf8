/*
 * Builds the connect screen's inline notices. NoticeBox draws a tinted, rounded box with a message
 * and an optional tappable action. expireNotice turns a subscription's expiry time into localized
 * banner text, or returns null when no banner applies.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.isLargeText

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
