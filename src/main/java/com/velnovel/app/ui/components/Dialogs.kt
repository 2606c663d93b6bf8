/*
 * Three AlertDialog builders: a confirmation, a single text editor and a radio list of options.
 * Every way of closing, whether cancel, a tap outside or back, reaches the caller only through
 * onDismiss, and the cancel labels come from string resources. The text dialog holds the typed
 * value in its own state and hands it over only on confirm. The option dialog has no confirm step
 * at all, since choosing a row is the confirmation.
 */
package com.velnovel.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.red

// Each dialog calls onDismiss after its confirming action too, so callers only clear their flag
// there.

/** Asks to confirm an action; a [destructive] one has its button in red. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String = stringResource(R.string.alert_ok),
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside calls only onDismiss, so the action runs only from the confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton({ onConfirm(); onDismiss() }) { Text(confirmLabel, color = if (destructive) red else brand) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.alert_cancel)) } },
    )
}

/**
 * Edits one text value, starting from [initial]. [field] labels the text field; [example] is a
 * hint under it; [multiline] gives the field room for several lines.
 */
@Composable
fun TextInputDialog(
    title: String,
    initial: String = "",
    description: String? = null,
    placeholder: String? = null,
    field: String? = null,
    example: String? = null,
    confirmLabel: String = stringResource(R.string.alert_save),
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    multiline: Boolean = false,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so [initial] is read once when the dialog first composes; changing it
    // later does not reset the field, and dismissing drops the edits.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // isNullOrEmpty hides the description for both null and an empty string.
                if (!description.isNullOrEmpty()) {
                    Text(description, color = Hammer.colors.secondaryText, fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 10.dp))
                }
                // multiline wins over singleLine: multiline = true gives a wrapping field of at
                // least 4 lines, even with the default singleLine = true.
                OutlinedTextField(
                    text.value,
                    { text.value = it },
                    Modifier.fillMaxWidth(),
                    label = field?.let { { Text(it) } },
                    placeholder = placeholder?.let { { Text(it) } },
                    singleLine = singleLine && !multiline,
                    minLines = if (multiline) 4 else 1,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                )
                // Only null hides the example; an empty string still adds a Text with its 6dp top
                // padding.
                if (example != null) {
                    Text(example, color = Hammer.colors.secondaryText, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
        confirmButton = { TextButton({ onConfirm(text.value); onDismiss() }) { Text(confirmLabel, color = brand) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.alert_cancel)) } },
    )
}

/** Picks one of [options]; [selected] is the index shown as chosen (-1 for none). */
@Composable
fun OptionDialog(
    title: String,
    options: List<Option>,
    selected: Int,
    description: String? = null,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button is cancel, placed in the confirm slot, which AlertDialog requires.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (!description.isNullOrEmpty()) {
                    Text(description, color = Hammer.colors.secondaryText, fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 8.dp))
                }
                // Tapping a row both reports its index and closes the dialog, so a choice takes
                // effect at once; selected = -1 matches no index, so no radio is filled.
                options.forEachIndexed { i, o ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelect(i); onDismiss() }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio's own click repeats the row's action, so a tap on either
                        // reports the same index.
                        RadioButton(i == selected, { onSelect(i); onDismiss() })
                        Column(Modifier.padding(start = 4.dp)) {
                            Text(o.title, color = Hammer.colors.primaryText)
                            // A null subtitle leaves the row with only its title.
                            if (o.subtitle != null) Text(o.subtitle, color = Hammer.colors.secondaryText, fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.alert_cancel)) } },
    )
}
