/*
 * Breaks ties by latency, with smaller keys first: a non-VERIFIED candidate keys as 0, and a
 * VERIFIED one keys as its ms, or Int.MAX_VALUE when ms is null.
 */
package com.velnovel.app.core

import kotlin.comparisons.compareValues

class AutoSelectRankThenByVerifiedMs<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            (a as AutoSelect.Candidate).let{ if (it.evidence == AutoSelect.Evidence.VERIFIED) it.ms ?: Int.MAX_VALUE else 0 },
            (b as AutoSelect.Candidate).let{ if (it.evidence == AutoSelect.Evidence.VERIFIED) it.ms ?: Int.MAX_VALUE else 0 },
        )
}
