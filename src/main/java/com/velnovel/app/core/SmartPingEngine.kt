/*
 * Measures a list of servers in two passes and publishes progress and results through a StateFlow.
 * start first probes every server concurrently on an IO scope and reorders rows by TCP result. It
 * then checks the target URL through as many of the fastest reachable servers as the limit and
 * time budget allow, one at a time. finish gives the final order; cancel and reset stop the
 * running job and either finalise or clear the state.
 */
package com.velnovel.app.core

import androidx.compose.runtime.internal.StabilityInferred

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.ping.PingManager
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.WarpMode

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** Two-phase "Smart TCP-Ping": TCP-ping everything, then site-check only the top N.
 *  In-memory only: results are never persisted. */
@StabilityInferred(parameters = 0)
class SmartPingEngine(
    private val settings: Settings,
    private val ping: PingManager,
    private val subscriptionOf: (Server) -> Subscription? = { null },
) {

    // SupervisorJob keeps one failed child coroutine from cancelling the scope, so a later start
    // can still launch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val _state = MutableStateFlow(SmartPingState())
    val state: StateFlow<SmartPingState> = _state.asStateFlow()
    private var job: Job? = null

    /** Normalize the target: enforce a scheme and a dotted host, append a trailing slash. */
    fun normalize(input: String): String? {
        var s = input.trim().removeSuffix("/")
        if (s.isEmpty()) return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
        val host = runCatching { URI(s).host }.getOrNull() ?: return null
        if (!host.contains('.') || host.any { it.isWhitespace() }) return null
        return "$s/"
    }

    fun start(targetUrl: String, servers: List<Server>) {
        // A second start while a run is active is ignored, so the earlier target and server list
        // stay in effect.
        if (job?.isActive == true) return
        _state.value = SmartPingState(
            running = true, phase = 1, done = 0, total = servers.size,
            rows = servers.map { SmartRow(server = it) }, target = targetUrl,
        )
        job = scope.launch {
            // --- Phase 1: TCP ---
            // With WARP running over the proxy, the TCP probe is skipped.
            val skipTcp = settings.warpMode == WarpMode.OVER_PROXY
                    && settings.warpAccountJSON != null
            // Eight permits are handed to every pingServer call as the shared gate.
            val gate = Semaphore(8)
            servers.map { s -> async { pingServer(this@SmartPingEngine, gate, skipTcp, s) } }.awaitAll()
            // On cancellation this returns without calling finish; cancel calls finish itself.
            if (!isActive) return@launch

            // Rows whose TCP ping returned null are unreachable and move to the end. With skipTcp
            // every row holds 0, so all count as reachable and keep their original order.
            val reachable = _state.value.rows.filter { it.tcpMs != null }.sortedWith(tcpMsComparator)
            _state.value = _state.value.copy(
                rows = reachable + _state.value.rows.filter { it.tcpMs == null }
            )
            if (reachable.isEmpty()) { finish(); return@launch }

            // --- Phase 2: Site check top N ---
            val limit = settings.smartPingLimit
            // A limit of 0 means no cap, so every reachable server is site-checked.
            val candidates = (if (limit == 0) reachable else reachable.take(limit)).map { it.server }
            // Example: a budget of 2 minutes gives 120000 ms.
            val budgetMs = settings.smartPingBudgetMinutes * 60_000L
            val deadline = System.currentTimeMillis() + budgetMs
            _state.value = _state.value.copy(phase = 2, done = 0, total = candidates.size)

            for (server in candidates) {
                // The deadline is only checked before each server, so a check already under way
                // can run past it. Servers never reached keep the status they had after phase 1.
                if (!isActive || System.currentTimeMillis() > deadline) break
                update(server.id) { it.copy(status = SiteStatus.CHECKING) }
                // Servers that do not run on Xray are not checked and are marked UNVERIFIABLE.
                val row = if (!server.runsOnXray) {
                    SmartRow(server = server, status = SiteStatus.UNVERIFIABLE)
                } else {
                    val siteMs = ping.siteCheck(server, targetUrl, subscriptionOf(server))
                    SmartRow(server, status = if (siteMs != null) SiteStatus.ACCESSIBLE else SiteStatus.BLOCKED, siteMs = siteMs)
                }
                // Only status and siteMs are copied, so the row keeps its phase-1 tcpMs.
                update(server.id) { it.copy(status = row.status, siteMs = row.siteMs) }
                _state.value = _state.value.copy(done = _state.value.done + 1)
            }
            finish()
        }
    }

    private fun finish() {
        _state.value = _state.value.copy(
            running = false, phase = 3,
            rows = _state.value.rows.sortedWith(
                compareBy<SmartRow> {
                    // Statuses outside the three listed, such as CHECKING, sort last.
                    when (it.status) {
                        SiteStatus.ACCESSIBLE -> 0
                        SiteStatus.UNVERIFIABLE -> 1
                        SiteStatus.BLOCKED -> 2
                        else -> 3
                    }
                }.thenBy { it.siteMs ?: Int.MAX_VALUE },
            ),
        )
    }

    // finish runs at once rather than waiting for the job to stop, so the current rows are ordered
    // as they stand.
    fun cancel() { job?.cancel(); finish() }

    // Unlike cancel, this discards all rows and returns to the default state.
    fun reset() { job?.cancel(); _state.value = SmartPingState() }

    internal fun update(id: String, f: (SmartRow) -> SmartRow) {
        // Atomic read-modify-write: concurrent phase-1 coroutines on Dispatchers.IO must not
        // overwrite each other's row updates.
        _state.update { st -> st.copy(rows = st.rows.map { if (it.server.id == id) f(it) else it }) }
    }
}
