/*
 * A Compose dialog for reporting a subscription with an optional comment. The preview comes from
 * app.panel and is recomputed as the comment changes. Sending runs on app.appScope through
 * app.panel.buildReport and then sendReport. While a send is in flight, the sending flag disables
 * both buttons and blocks outside dismissal. Success shows a toast and closes the dialog, while
 * failure shows a toast and unlocks the dialog again.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.theme.Hammer
import kotlinx.coroutines.launch

// Dialog for reporting a subscription: a comment field, a live preview of the report,
// and send and cancel buttons.
@Composable
private fun ReportDialog(sub: Subscription, onDismiss: () -> Unit) {
    val app = rememberApp()
    val platform = LocalPlatform.current
    var comment by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Keying remember on comment means the preview is rebuilt only when the text changes, not on
    // recompositions caused by toggling sending.
    val preview = remember(comment) {
        app.panel.reportPreview(sub, comment)
    }
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    sending = true
                    app.appScope.launch {
                        try {
                            // A blank comment becomes null, so "   " is built as no comment at
                            // all, though the preview above still receives the raw text.
                            val report = app.panel.buildReport(sub, comment.ifBlank { null })
                            app.panel.sendReport(report)
                            platform.toast(resStr(R.string.panel_report_sent))
                            // The dialog is dismissed only after sendReport returns without
                            // throwing, and sending is left true because the dialog closes.
                            onDismiss()
                        } catch (e: Exception) {
                            val msg = e.message.orEmpty()
                            // Only IllegalStateException messages are wrapped in the
                            // panel_failed_fmt template; any other exception shows its bare
                            // message, which is empty when the message is null.
                            val detail = if (e is IllegalStateException) resStr(R.string.panel_failed_fmt, msg) else msg
                            platform.toast(resStr(R.string.panel_report_failed, detail))
                            // Resetting sending re-enables both buttons and outside dismissal so
                            // the user can retry or cancel.
                            sending = false
                        }
                    }
                }
            ) { Text(stringResource(R.string.panel_report_send)) }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = onDismiss) { Text(stringResource(R.string.alert_cancel)) }
        },
        title = { Text(stringResource(R.string.panel_report)) },
        text = {
            Column {
                // Input is truncated to 1000 characters, so pasting 1500 characters keeps only the
                // first 1000.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it.take(1000) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.panel_report_hint)) },
                    maxLines = 4,
                    minLines = 2
                )
                Text(
                    stringResource(R.string.panel_report_preview),
                    color = Hammer.colors.secondaryText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
                // The preview is capped at 220dp tall, and any longer content scrolls inside that
                // box.
                Text(
                    preview,
                    color = Hammer.colors.secondaryText,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState())
                )
            }
        }
    )
}
