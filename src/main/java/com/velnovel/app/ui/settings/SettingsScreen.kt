package com.velnovel.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.OptionDialog
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.brand

// Returns the app's Settings together with its current version; observing the version
// makes callers recompose whenever a setting changes.
@Composable
fun rememberSettings(): Pair<Settings, Int> {
    val app = rememberApp()
    // Reading v here subscribes the caller, so settings changes trigger recomposition.
    val v by app.settings.version.collectAsState()
    return app.settings to v
}

// A picker row: a [NavRow] that opens an [OptionDialog]. Tapping anywhere on the row
// (value area included) opens the picker.
@Composable
fun PickerRow(
    title: String,
    desc: String?,
    options: List<Option>,
    selected: Int,
    icon: ImageVector,
    tint: Color = brand,
    hint: String? = desc,
    valueOverride: String? = null,
    onSelect: (Int) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // An explicit valueOverride wins; otherwise an out-of-range selected index shows no value
    // instead of throwing.
    val display = valueOverride ?: options.getOrNull(selected)?.title
    NavRow(
        title = title,
        desc = desc,
        icon = icon,
        iconTint = tint,
        value = display,
        onClick = { open = true },
    )
    // The dialog exists only while open is true, and dismissing it clears the flag so the next tap
    // reopens it.
    if (open) {
        OptionDialog(title, options, selected, hint, onSelect = onSelect, onDismiss = { open = false })
    }
}
