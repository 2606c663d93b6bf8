/*
 * One server's ping results; times stay null until stored, and status starts PENDING.
 */
package com.velnovel.app.core

import com.velnovel.app.core.model.Server

data class SmartRow(
    val server: Server,
    val tcpMs: Int? = null,
    val status: SiteStatus = SiteStatus.PENDING,
    val siteMs: Int? = null
)
