package com.velnovel.app.core.xray

/** Name lists for DNS in the degraded configuration. */
data class DegradedDns(
    val directNames: List<String>,
    val tunnelNames: List<String>,
    val defaultDirect: Boolean,
)
