/*
 * Compose building blocks for the app's screens: a title bar, a pushed-screen frame, a filled
 * button and a segmented picker. SubScreen stacks HammerTopBar over a scrolling column and always
 * passes its back callback, so pushed screens get the arrow and the smaller title. None of them
 * keeps state: clicks and choices go back to the caller through lambdas, and colours and radii
 * come from Hammer's theme.
 */
package com.velnovel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

/**
 * A screen's title bar. With [onBack] it shows a back arrow and a smaller title (a pushed
 * screen); without, the large title of a tab root. [actions] sit at the end.
 */
@Composable
fun HammerTopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Whether onBack is set decides both the arrow and the title style below: 20sp semibold on
        // a pushed screen, 28sp bold on a tab root.
        if (onBack != null) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Hammer.colors.primaryText) }
        } else {
            // With no arrow, this 8dp spacer plus the row's 8dp horizontal padding puts the large
            // title 16dp from the start edge.
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the title all the width left after the leading slot and the actions, so
        // a long title ends in an ellipsis on its one line instead of pushing the actions out.
        Text(
            title,
            color = Hammer.colors.primaryText,
            fontSize = if (onBack != null) 20.sp else 28.sp,
            fontWeight = if (onBack != null) FontWeight.SemiBold else FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        actions()
    }
}

/** A pushed screen: the top bar with its back arrow and [action], over a scrolling column. */
@Composable
fun SubScreen(
    title: String,
    onBack: () -> Unit,
    action: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        // HammerTopBar needs a non-null actions lambda, so a missing action becomes an empty one.
        HammerTopBar(title, onBack, action ?: {})
        // The padding comes after verticalScroll, so it belongs to the scrolled content: the 24dp
        // bottom gap shows only once the user scrolls to the end.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            content = content,
        )
    }
}

/** The filled call-to-action button, in [color] with an optional leading [icon]. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = brand,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    Button(
        onClick,
        modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(Hammer.radiusMedium),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }
}

/**
 * One choice out of [items], as a row of equal segments. [highlight], when chosen, is drawn in the
 * highlight colour instead of the plain text colour.
 */
@Composable
fun <T> SegmentedControl(
    items: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
    highlight: T? = null,
) {
    val c = Hammer.colors
    Row(modifier.clip(RoundedCornerShape(Hammer.radiusSmall)).background(c.surfaceSecondary).padding(3.dp)) {
        // Each item gets weight 1f, so the segments share the width equally whatever their labels.
        // Chosen is decided by equals, so a [selected] that matches no item leaves every segment
        // plain, and equal items would all show as chosen.
        items.forEach { item ->
            val chosen = item == selected
            // The inner radius is 2dp below the track's, so the chosen segment's corners sit
            // inside the track's rounded rim.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Hammer.radiusSmall - 2.dp))
                    .background(if (chosen) c.surface else Color.Transparent)
                    .clickable { onSelect(item) }
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // There are three cases: an unchosen item is secondaryText, a chosen item equal to
                // [highlight] is the highlight colour, and any other chosen item is primaryText.
                Text(
                    label(item),
                    color = if (!chosen) c.secondaryText else if (item == highlight) c.highlight else c.primaryText,
                    fontSize = 14.sp,
                    fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
