package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

/** 标题 + 当前值，下面一排预设 chip，始终带一个「自定义」兜底。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PresetValueRow(title: String, desc: String, value: String, presets: List<String>, onSave: (String) -> Unit) {
    val app = rememberApp()
    val platform = LocalPlatform.current
    // Only controls whether the dialog is shown. The entered text lives in TextInputDialog.
    var custom by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row {
            Text(title, Modifier.weight(1f), color = Hammer.colors.primaryText)
            Text(value, color = brand, fontWeight = FontWeight.SemiBold)
        }
        Text(desc, color = Hammer.colors.secondaryText, fontSize = 12.sp)
        FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a preset saves it at once with no dialog. Chip selection is derived from
            // value, so it follows the saved value rather than local state.
            presets.forEach { p ->
                FilterChip(selected = p == value, onClick = { onSave(p) }, label = { Text(p) })
            }
            // Selected whenever the value matches no preset, so a value entered through the dialog
            // still shows a selected chip.
            FilterChip(selected = value !in presets, onClick = { custom = true }, label = { Text("自定义") })
        }
    }
    if (custom) {
        // The placeholder is the first preset, so presets must be non-empty or first() throws.
        TextInputDialog(
            title = title, initial = value, placeholder = presets.first(),
            onConfirm = { v -> onSave(v) },
            onDismiss = { custom = false },
        )
    }
}
