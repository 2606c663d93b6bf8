package com.velnovel.app.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

@Composable
private fun PinPad(
    title: String,
    pin: String,
    wrong: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onCancel: () -> Unit,
    onOk: () -> Unit,
    message: String? = null
) {
    val backspaceDescription = stringResource(R.string.a11y_backspace)
    // Only the digit count goes into the description, so a screen reader never reads the entered
    // digits.
    val digitsDescription = stringResource(R.string.a11y_pin_digits, pin.length)
    Box(
        modifier = Modifier.fillMaxSize().background(Hammer.colors.background),
        contentAlignment = Alignment.Center
    ) {
        // The column scrolls so the keypad stays reachable when the screen is too short. When it
        // fits, the outer Box centres it.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Hammer.colors.primaryText)
            // One dot per entered digit (at least four); the row announces the digit count.
            Row(
                modifier = Modifier.padding(vertical = 24.dp).semantics {
                    contentDescription = digitsDescription
                },
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                repeat(maxOf(4, pin.length)) { i ->
                    val c = when {
                        // A wrong PIN turns every dot red, including the empty placeholders,
                        // whatever the length.
                        wrong -> red
                        i < pin.length -> brand
                        else -> Hammer.colors.border
                    }
                    Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(c))
                }
            }
            // Only a null message is skipped; an empty string still adds the 12dp gap.
            if (message != null) {
                Text(message, color = red, modifier = Modifier.padding(bottom = 12.dp))
            }
            // Each inner list is one row of three 72dp keys.
            val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "OK"))
            keys.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    modifier = Modifier.padding(vertical = 8.dp)
                ) {
                    row.forEach { k ->
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(if (k == "OK") green.copy(alpha = 0.18f) else Hammer.colors.surface)
                                .clickable(role = Role.Button) {
                                    // Keys are dispatched by their label, so any label other than
                                    // the backspace mark and "OK" reaches onDigit as its own
                                    // string ("0" to "9"). This pad keeps no PIN state and sets no
                                    // length limit; the caller builds and trims the PIN.
                                    when (k) {
                                        "⌫" -> onBackspace()
                                        "OK" -> onOk()
                                        else -> onDigit(k)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The backspace label only identifies the key; an icon with its own
                            // description is drawn instead of the glyph.
                            if (k == "⌫") {
                                Icon(
                                    Icons.AutoMirrored.Filled.Backspace,
                                    contentDescription = backspaceDescription,
                                    tint = Hammer.colors.primaryText
                                )
                            } else {
                                Text(
                                    k,
                                    fontSize = if (k == "OK") 18.sp else 26.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = if (k == "OK") green else Hammer.colors.primaryText
                                )
                            }
                        }
                    }
                }
            }
            TextButton(onClick = onCancel, modifier = Modifier.padding(top = 12.dp)) {
                Text(stringResource(R.string.alert_cancel), color = Hammer.colors.secondaryText)
            }
        }
    }
}
