/*
 * Defines two sidebar icon composables, a cell tower and a settings gear, each drawn at 20 dp in
 * whatever tint the caller passes.
 */
package com.velnovel.app.ui.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A null contentDescription marks the icon as decorative, so it gives accessibility services no
 * label of its own.
 */
internal val SmartPingSidebarIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        imageVector = Icons.Default.CellTower,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = tint,
    )
}

/**
 * Matches SmartPingSidebarIcon except for the image, so either fits a (Color) -> Unit slot.
 */
internal val SettingsSidebarIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = tint,
    )
}
