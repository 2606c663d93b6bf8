package com.velnovel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

/**
 * The row every settings list is built from: an optional icon on a faint tile of [iconBackground],
 * the title with its description below, and [trailing] at the end. A row without [onClick] is not
 * clickable; a disabled one is dimmed and ignores taps.
 */
@Composable
fun SettingsRow(
    title: String,
    desc: String? = null,
    icon: ImageVector? = null,
    iconTint: Color = brand,
    iconBackground: Color = iconTint,
    titleColor: Color = Hammer.colors.primaryText,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val alpha = if (enabled) 1f else 0.45f
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(iconBackground.copy(alpha = 0.15f * alpha)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(18.dp), tint = iconTint.copy(alpha = alpha))
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor.copy(alpha = alpha), fontSize = 16.sp)
            if (!desc.isNullOrEmpty()) {
                Text(desc, color = Hammer.colors.secondaryText.copy(alpha = alpha), fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp))
            }
        }
        trailing()
    }
}

/**
 * A row that opens something: [value] in grey before the chevron. [chevron] = false drops the
 * chevron for rows that act in place.
 */
@Composable
fun NavRow(
    title: String,
    desc: String? = null,
    value: String? = null,
    icon: ImageVector? = null,
    iconTint: Color = brand,
    titleColor: Color = Hammer.colors.primaryText,
    chevron: Boolean = true,
    iconBackground: Color = iconTint,
    onClick: () -> Unit,
) {
    SettingsRow(title, desc, icon, iconTint, iconBackground, titleColor, onClick = onClick) {
        if (value != null) {
            Text(
                value,
                color = Hammer.colors.secondaryText,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 220.dp).padding(start = 8.dp),
            )
        }
        if (chevron) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Hammer.colors.secondaryText)
        }
    }
}

/** A switch row; tapping anywhere on the row flips it. */
@Composable
fun ToggleRow(
    title: String,
    desc: String? = null,
    checked: Boolean,
    icon: ImageVector? = null,
    iconTint: Color = brand,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    SettingsRow(title, desc, icon, iconTint, enabled = enabled, onClick = { onCheckedChange(!checked) }) {
        Switch(checked, onCheckedChange, enabled = enabled, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * A number picked with − and + in steps of [step], kept within [min]..[max]. [descBelow], when not
 * empty, is a second line of description.
 */
@Composable
fun StepperRow(
    title: String,
    desc: String? = null,
    value: Int,
    min: Int,
    max: Int,
    step: Int = 1,
    descBelow: String = "",
    icon: ImageVector? = null,
    iconTint: Color = brand,
    onChange: (Int) -> Unit,
) {
    val text = if (descBelow.isEmpty()) desc else listOfNotNull(desc, descBelow).joinToString("\n")
    SettingsRow(title, text, icon, iconTint) {
        IconButton({ onChange((value - step).coerceAtLeast(min)) }, enabled = value > min) {
            Icon(Icons.Filled.Remove, null, tint = if (value > min) brand else Hammer.colors.secondaryText)
        }
        Text(
            value.toString(),
            color = Hammer.colors.primaryText,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 32.dp),
        )
        IconButton({ onChange((value + step).coerceAtMost(max)) }, enabled = value < max) {
            Icon(Icons.Filled.Add, null, tint = if (value < max) brand else Hammer.colors.secondaryText)
        }
    }
}

/** A row that runs a job, with a spinner at its end while [busy]; taps are ignored meanwhile. */
@Composable
fun ActionItem(icon: ImageVector, title: String, subtitle: String?, busy: Boolean, onClick: () -> Unit) {
    SettingsRow(title, subtitle, icon, enabled = !busy, onClick = onClick) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = brand, strokeWidth = 2.dp)
    }
}

/** The 0.5 dp line between the rows of a [Group]. */
@Composable
fun RowDivider() {
    Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(0.5.dp).background(Hammer.colors.separator))
}

/** A rounded card holding a list of rows. */
@Composable
fun Group(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(Hammer.radiusMedium)).background(Hammer.colors.surface),
        content = content,
    )
}

/** The small capitals above a [Group]; an empty text leaves just the gap. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = Hammer.colors.secondaryText,
        modifier = Modifier.padding(start = 14.dp, top = 18.dp, bottom = 6.dp),
    )
}
