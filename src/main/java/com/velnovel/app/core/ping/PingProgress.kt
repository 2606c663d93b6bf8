package com.velnovel.app.core.ping

/** Live progress for a ping sweep. */
data class PingProgress(val done: Int, val total: Int)
