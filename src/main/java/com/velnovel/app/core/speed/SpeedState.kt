/*
 * Models a speed measurement as idle, running against a named server, done with a throughput
 * result and server name, or failed with a reason.
 */
package com.velnovel.app.core.speed

/** Состояние суспензивного замера скорости активного сервиса. */
sealed interface SpeedState {
    data object Idle : SpeedState

    data class Running(val serverName: String) : SpeedState

    data class Done(val result: ThroughputResult, val serverName: String) : SpeedState

    data class Failed(val reason: Reason) : SpeedState

    /**
     * METERED and LOW_BATTERY mirror the non-OK verdicts of ProbeGuard.
     */
    enum class Reason { NO_SERVER, METERED, LOW_BATTERY, BUSY, ERROR }
}
