package com.velnovel.app.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.OrangePrimary
import com.velnovel.app.ui.theme.TextLight
import com.velnovel.app.ui.theme.TextMuted

@Composable
fun PinDialog(onDone: (String) -> Unit, onCancel: () -> Unit) {
    // Null while the first PIN is being entered; holds that PIN during the confirm step.
    var firstEntry by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var errorRes by remember { mutableStateOf<Int?>(null) }

    // Without the platform default width, the keypad's fillMaxWidth can span the whole window.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val title = stringResource(
                if (firstEntry == null) R.string.stealth_set_pin else R.string.stealth_confirm_pin
            )
            // Remembered with no keys: it reads and writes pin and errorRes through their state
            // delegates, so it always sees current values. Entry stops at 8 digits.
            val onDigit: (String) -> Unit = remember {
                { ch ->
                    if (pin.length < 8) pin += ch
                    // Any digit tap clears the error, even one ignored at the 8-digit limit.
                    errorRes = null
                }
            }
            val onBackspace: () -> Unit = remember {
                { pin = pin.dropLast(1) }
            }
            // First entry sets the PIN, the second must match it before onDone fires.
            val onOk: () -> Unit = remember(onDone) {
                {
                    // A too-short entry is discarded but firstEntry is kept, so during
                    // confirmation the user stays on the confirm step.
                    if (pin.length < 4) {
                        errorRes = R.string.stealth_pin_short; pin = ""
                    } else if (firstEntry == null) {
                        firstEntry = pin; pin = ""
                    } else if (firstEntry == pin) {
                        // State is not reset here; the dialog stays until the caller stops
                        // composing it.
                        onDone(pin)
                    } else {
                        // A mismatch drops the first entry, so the user must set the PIN again
                        // from scratch.
                        errorRes = R.string.stealth_pin_mismatch; firstEntry = null; pin = ""
                    }
                }
            }

            PinPad(title, pin, errorRes != null, onDigit, onBackspace, onCancel, onOk,
                message = errorRes?.let { stringResource(it) })
        }
    }
}

/** Numeric PIN keypad with a masked display + optional message. */
@Composable
private fun PinPad(
    title: String,
    pin: String,
    wrong: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onCancel: () -> Unit,
    onOk: () -> Unit,
    message: String? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = TextLight)
        Spacer(Modifier.height(12.dp))

        // masked dots
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val shown = pin.length
            Text(
                text = when {
                    // An empty PIN shows four hollow placeholders; 3 digits show "●  ●  ●".
                    shown == 0 -> "○ ○ ○ ○"
                    shown > 8 -> "●"
                    else -> List(shown) { "●" }.joinToString("  ")
                },
                fontWeight = FontWeight.Bold,
                color = if (wrong) Color(0xFFEF5350) else OrangePrimary,
            )
        }
        Spacer(Modifier.height(16.dp))

        // keypad
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("←", "0", "✓"),
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (key in row) {
                        val content = @Composable {
                            Text(key, color = TextLight, fontSize = 18.sp)
                        }
                        when (key) {
                            "←" -> TextButton({ onBackspace() }, enabled = pin.isNotEmpty()) { content() }
                            "✓" -> Button({ onOk() }, shape = RoundedCornerShape(6.dp)) { content() }
                            else -> OutlinedButton({ onDigit(key) }) { content() }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onCancel) {
            Text(stringResource(R.string.alert_cancel), color = TextMuted)
        }
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = Color(0xFFEF5350), style = MaterialTheme.typography.bodySmall)
        }
    }
}
