/*
 * Holds one attempt's server, result, stage, error and duration so the report can run later as a
 * Runnable that calls app.panel.onAttempt.
 */
package com.velnovel.app

import com.velnovel.app.core.model.Server

/** Forwards an adoption attempt's outcome to the panel. */
internal class PanelAttemptReport(
    private val app: HammerApp,
    private val s: Server,
    private val ok: Boolean,
    private val stage: String,
    private val err: String?,
    private val ms: Long,
) : java.lang.Runnable {
    override fun run() {
        app.panel.onAttempt(s, ok, stage, err, ms)
    }
}
