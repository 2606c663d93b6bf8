/*
 * Snapshot of a ping run's progress and rows; derived views list accessible rows fastest first,
 * rows without a site time last, and count unverifiable rows.
 */
package com.velnovel.app.core

data class SmartPingState(
    val running: Boolean = false,
    val phase: Int = 0,
    val done: Int = 0,
    val total: Int = 0,
    val rows: List<SmartRow> = emptyList(),
    val target: String = ""
) {
    val accessible get() = rows
        .filter { it.status == SiteStatus.ACCESSIBLE }
        .sortedBy { it.siteMs ?: Int.MAX_VALUE }
    val unverified get() = rows.count {
        it.status == SiteStatus.UNVERIFIABLE }
}
