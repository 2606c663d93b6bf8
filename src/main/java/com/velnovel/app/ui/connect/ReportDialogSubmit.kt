/*
 * Runs the report send on the IO dispatcher, then clears the sending flag and shows a toast for
 * the ReportResult; only Sent closes the dialog.
 */
package com.velnovel.app.ui.connect

import androidx.compose.runtime.MutableState
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.panel.PanelService
import com.velnovel.app.ui.PlatformActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDialogSubmit(
    app: HammerApp,
    sub: Subscription,
    comment: MutableState<String>,
    sending: MutableState<Boolean>,
    onDismiss: () -> Unit,
    platform: PlatformActions,
) {
    // withContext runs the send on Dispatchers.IO and resumes on the caller's dispatcher with the
    // result.
    val r =
        withContext(Dispatchers.IO) {
            reportDialogSend(app, sub, comment)
        }
    // The flag is reset for every returned result, before any toast.
    sending.value = false
    when (r) {
        is PanelService.ReportResult.Sent -> {
            platform.toast(app.getString(R.string.panel_report_sent, r.id))
            // onDismiss runs only here; the other results just show a toast.
            onDismiss()
        }
        PanelService.ReportResult.TooMany ->
            platform.toast(app.getString(R.string.panel_report_too_many))
        is PanelService.ReportResult.Failed ->
            platform.toast(app.getString(R.string.panel_report_failed, r.message))
    }
}
