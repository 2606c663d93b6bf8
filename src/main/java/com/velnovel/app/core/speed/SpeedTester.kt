package com.velnovel.app.core.speed

import android.content.Context
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingManager
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.store.Repository
import com.velnovel.app.vpn.VpnController
import com.velnovel.app.vpn.VpnStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Speed-test lifecycle manager. Owns target-server selection, battery/metering
 * guards and driving [PingManager.measureThroughput]; progress and results are
 * published through [state].
 */
class SpeedTester(
    private val context: Context,
    private val settings: Settings,
    private val repo: Repository,
    private val vpn: VpnController,
    private val ping: PingManager,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<SpeedState>(SpeedState.Idle)
    val state: StateFlow<SpeedState> = _state.asStateFlow()

    private var job: Job? = null

    /** Which proxy gets measured: the connected server when the tunnel is up,
     *  then the selection, then the lowest verified ping, then the first
     *  visible Xray server. Only servers running on Xray are returned. */
    fun target(): Server? {
        val live = vpn.state.value
        if (live.status == VpnStatus.CONNECTED) {
            // A connected server that does not run on Xray is skipped and the selection is tried
            // next, so the measured server can differ from the live tunnel.
            repo.server(live.serverId)?.takeIf { it.runsOnXray }?.let { return it }
        }
        settings.selectedServerId.let { id -> repo.server(id)?.takeIf { it.runsOnXray } }
            ?.let { return it }
        val results = ping.results.value
        return repo.visible.value
            .filter { it.runsOnXray && results[it.id]?.verifiedDelay != null }
            .minByOrNull { results[it.id]!!.verifiedDelay!! }
            ?: repo.visible.value.firstOrNull { it.runsOnXray }
    }

    /**
     * Start a measurement. [force] skips the metered/battery guards; when a
     * guard blocks the run, the reason is reported through [state].
     */
    fun run(force: Boolean = false) {
        // A second call while a test runs is ignored; the Running check is also what keeps job
        // from being replaced by an overlapping run.
        if (_state.value is SpeedState.Running) return
        val server = target() ?: run {
            _state.value = SpeedState.Failed(SpeedState.Reason.NO_SERVER)
            return
        }
        if (!force) {
            when (ProbeGuard.current(context)) {
                ProbeGuard.Verdict.METERED -> {
                    _state.value = SpeedState.Failed(SpeedState.Reason.METERED)
                    return
                }
                ProbeGuard.Verdict.LOW_BATTERY -> {
                    _state.value = SpeedState.Failed(SpeedState.Reason.LOW_BATTERY)
                    return
                }
                ProbeGuard.Verdict.OK -> {}
            }
        }

        // Running is published before launch, so a call that arrives immediately after this one
        // already sees it and returns.
        _state.value = SpeedState.Running(server.name)
        job = scope.launch {
            val result = try {
                // Wait (up to 30 s) for a running ping sweep to finish first.
                ping.awaitSweep(30_000L)
                withContext(Dispatchers.IO) {
                    // Any exception from the probe becomes null here, so it is reported as Failed
                    // rather than escaping into the launched job.
                    runCatching { ping.measureThroughput(server) }.getOrNull()
                }
            } catch (ce: CancellationException) {
                // Cancellation returns the state to Idle and is rethrown so the coroutine still
                // ends as cancelled; without this branch the generic catch below would turn a
                // cancel into a Failed result.
                _state.value = SpeedState.Idle
                throw ce
            } catch (e: Exception) {
                null
            }
            _state.value = if (result != null) {
                HLog.i("Speed", "%.1f".format(result.mbps) + " Mbit/s, " +
                    result.latencyMs + " ms")
                SpeedState.Done(result, server.name)
            } else {
                // null = the probe failed; BUSY if a ping run is still in progress.
                SpeedState.Failed(
                    if (ping.isRunning) SpeedState.Reason.BUSY else SpeedState.Reason.ERROR)
            }
        }
    }

}
