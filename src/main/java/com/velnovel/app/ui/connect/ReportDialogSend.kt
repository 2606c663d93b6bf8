/*
 * Sends a report for one subscription via app.panel.sendReport, reading the comment state once at
 * call time, and returns the ReportResult unchanged.
 */
package com.velnovel.app.ui.connect

import androidx.compose.runtime.MutableState
import com.velnovel.app.HammerApp
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.panel.PanelService

internal suspend fun reportDialogSend(
    app: HammerApp,
    sub: Subscription,
    comment: MutableState<String>,
): PanelService.ReportResult {
    return app.panel.sendReport(sub, comment.value)
}
