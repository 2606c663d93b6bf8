package com.velnovel.app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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
    }

    fun stop() {
        // Clearing the job after cancel lets the next start pass its isActive check.
        job?.cancel()
        job = null
    }

}
