/*
 * Narrows candidates to group key, clears stale on each copy, then ranks the rest with AutoSelect.
 */
package com.velnovel.app.core.mode

import com.velnovel.app.core.AutoSelect

/** РЕЖИМ БИБЛИОТЕКИ: ранжирование [AutoSelect] только среди серверов группы [key]. */
class GroupStrategy(val key: String) : SelectionStrategy {
    /**
     * ConnectMode has no group entry, so this reports AUTO.
     */
    override val mode = ConnectMode.AUTO

    /**
     * Group match is exact and case-sensitive.
     */
    override fun rank(candidates: List<AutoSelect.Candidate>, ctx: AutoSelect.Context): List<AutoSelect.Candidate> =
        AutoSelect.rank(candidates.filter { it.group == key }.map { it.copy(stale = false) }, ctx)

    companion object {
        const val MIN_REST_MS = 300_000L
    }
}
