/*
 * Holds one probe's rate, latency, byte count and timestamp, plus its 4K check.
 */
package com.velnovel.app.core.speed

data class ThroughputResult(
    val mbps: Double,
    val latencyMs: Int,
    val bytes: Long,
    val at: Long = System.currentTimeMillis(),
) { val fourKOk get() = ThroughputProbe.fourKOk(mbps) }
