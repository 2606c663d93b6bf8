/*
 * Draws the small rounded latency badge for a server entry from a nullable ping result. When the
 * ping display setting is ICON and a result exists, it shows a signal glyph; otherwise it shows a
 * text label. The onBrand flag swaps every colour for translucent white, for use on a
 * brand-coloured background.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.core.settings.PingDisplay
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.SignalIcon
import com.velnovel.app.ui.components.LocalPingDisplay
import com.velnovel.app.ui.components.qualityColor
import com.velnovel.app.ui.components.signalColor
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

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
