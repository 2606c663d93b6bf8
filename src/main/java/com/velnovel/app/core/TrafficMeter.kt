package com.velnovel.app.core

import com.velnovel.app.platform.HelperClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the live traffic state for the current session.
 */
class TrafficMeter {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _traffic = MutableStateFlow(Traffic())

    /** Traffic for the current session. */
    val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    private var job: Job? = null
    /**
     * -1 marks a baseline not yet taken, distinct from a real zero counter.
     */
    private var baseRx = -1L
    private var baseTx = -1L

    /** e.g. 1536 -> "1.5 KB", 3_700_000 -> "3.5 MB". */
    companion object {
        private const val SAMPLE_MS = 1000L
        /** Rate samples kept for the graph: one minute. */
        private const val HISTORY = 60

        fun format(bytes: Long): String {
            val b = bytes.toDouble()
            return when {
                b < 1024 -> "$bytes B"
                // 1536 bytes gives 1536 / 1024 = 1.5, printed as "1.5 KB".
                b < 1024 * 1024 -> "%.1f KB".format(b / 1024)
                // 3_700_000 / 1024 / 1024 is about 3.53, printed as "3.5 MB".
                b < 1024 * 1024 * 1024 -> "%.1f MB".format(b / 1024 / 1024)
                else -> "%.2f GB".format(b / 1024 / 1024 / 1024)
            }
        }
    }

    /** Resets the session baselines and the published traffic to zero. */
    fun resetSession() {
        baseRx = -1
        baseTx = -1
        _traffic.value = Traffic()
    }

    fun start() {
        // A running job is left alone, so repeated calls never start a second one.
        if (job?.isActive == true) return
        resetSession()
        job = scope.launch {
            while (isActive) {
                // The helper counts the bytes its tunnel carried; no answer skips a sample.
                HelperClient.status()?.takeIf { it.rx >= 0 && it.tx >= 0 }?.let { sample(it.rx, it.tx) }
                delay(SAMPLE_MS)
            }
        }
    }

    /** One reading of the tunnel's byte counters: the growth since the last reading is this
     *  interval's rate and adds to the session's totals. */
    private fun sample(rx: Long, tx: Long) {
        // The first reading only sets the baseline; a counter below the last reading started
        // over with a new tunnel (a resume), so all of it is new.
        val dRx = if (baseRx < 0) 0 else if (rx < baseRx) rx else rx - baseRx
        val dTx = if (baseTx < 0) 0 else if (tx < baseTx) tx else tx - baseTx
        baseRx = rx
        baseTx = tx
        val was = _traffic.value
        val downBps = dRx * 1000 / SAMPLE_MS
        _traffic.value = Traffic(
            downBps = downBps,
            upBps = dTx * 1000 / SAMPLE_MS,
            totalDown = was.totalDown + dRx,
            totalUp = was.totalUp + dTx,
            history = (was.history + downBps).takeLast(HISTORY),
        )
    }

    fun stop() {
        // Clearing the job after cancel lets the next start pass its isActive check.
        job?.cancel()
        job = null
    }

}
