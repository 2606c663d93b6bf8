/*
 * Draws a PIN entry panel that holds no state of its own: the caller passes the current pin and
 * the wrong flag, and each key press goes back through onDigit, onBackspace, onOk or onCancel. The
 * caller must update pin for the display to change. The keypad is a fixed 4×3 grid of labels, and
 * each label picks its button type and callback.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.OrangePrimary
import com.velnovel.app.ui.theme.TextLight
import com.velnovel.app.ui.theme.TextMuted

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
            // Only the length of pin is read, so the digits themselves are never shown.
            val shown = pin.length
            Text(
                text = when {
                    // An empty pin shows four hollow circles as a placeholder. One to 8 characters
                    // give one dot each, joined by two spaces, so 3 gives "●  ●  ●". More than 8
                    // collapse to a single dot.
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
                        // The label is shared so every key draws its text the same way, whatever
                        // button wraps it.
                        val content = @Composable {
                            Text(key, color = TextLight, fontSize = 18.sp)
                        }
                        // Backspace is disabled while pin is empty. ✓ calls onOk at any pin
                        // length. Every other label is a digit and is passed to onDigit as its
                        // text.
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
        // The message appears only when it is non-null, in the same red used for wrong-pin dots.
        if (message != null) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = Color(0xFFEF5350), style = MaterialTheme.typography.bodySmall)
        }
    }
}
