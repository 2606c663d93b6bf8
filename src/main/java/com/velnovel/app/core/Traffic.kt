package com.velnovel.app.core

/** Current traffic rates (bytes/sec), totals and history samples. */
data class Traffic(
    val downBps: Long = 0,
    val upBps: Long = 0,
    val totalDown: Long = 0,
    val totalUp: Long = 0,
    val history: List<Long> = emptyList(),
)
