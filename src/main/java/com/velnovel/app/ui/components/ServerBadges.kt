package com.velnovel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingQuality
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.core.settings.PingDisplay
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How ping results are shown (time or signal glyph); HammerRoot provides the user's choice. */
val LocalPingDisplay = staticCompositionLocalOf { PingDisplay.TIME }

/** The colour of a latency bucket: green, amber, red; grey while unverified. */
fun PingQuality.qualityColor(): Color = when (this) {
    PingQuality.GOOD -> green
    PingQuality.FAIR -> amber
    PingQuality.POOR, PingQuality.TIMEOUT -> red
    PingQuality.UNKNOWN -> Color.Gray
}

/** A live result (measured through the running tunnel) is green whatever its delay. */
fun signalColor(r: PingResult): Color = if (r.isLive) green else r.quality.qualityColor()

/** Three rising bars, as many lit as the result is good: 3 good or live, 2 fair, 1 poor or unverified, 0 failed. */
@Composable
fun SignalIcon(r: PingResult, color: Color, size: Int) {
    val lit = when {
        r.isLive -> 3
        else -> when (r.quality) {
            PingQuality.GOOD -> 3
            PingQuality.FAIR -> 2
            PingQuality.POOR, PingQuality.UNKNOWN -> 1
            PingQuality.TIMEOUT -> 0
        }
    }
    Canvas(Modifier.size(size.dp)) {
        val gap = this.size.width / 8
        val w = (this.size.width - 2 * gap) / 3
        for (i in 0 until 3) {
            val h = this.size.height * (i + 1) / 3
            drawRoundRect(
                if (i < lit) color else color.copy(alpha = 0.25f),
                topLeft = Offset(i * (w + gap), this.size.height - h),
                size = Size(w, h),
                cornerRadius = CornerRadius(w / 3),
            )
        }
    }
}

/** The short protocol label of a server (VL, TR, SS...) as a small outlined chip. */
@Composable
fun ProtocolBadge(text: String) {
    Text(
        text,
        color = Hammer.colors.secondaryText,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
            .padding(top = 2.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Hammer.colors.surfaceSecondary)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/** The line under a server's name when its provider gave no description: the protocol. */
fun serverSubtitle(s: Server): String = s.protocolType

/**
 * A subscription's logo, fetched and cached by the app's branding images (off the main thread).
 * Nothing is drawn without a logo or while it loads, and a logo that fails to load stays absent.
 */
@Composable
fun BrandingImage(url: String?, modifier: Modifier = Modifier) {
    if (url.isNullOrBlank()) return
    val app = rememberApp()
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                app.branding.load(url)?.image?.toComposeImageBitmap()
            }.getOrNull()
        }
    }
    image?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
}
