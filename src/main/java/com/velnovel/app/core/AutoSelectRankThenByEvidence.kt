/*
 * Breaks ties left by the previous comparator by evidence, ordering VERIFIED, REACHABLE, UNKNOWN,
 * then FAILED, after casting both elements to AutoSelect.Candidate.
 */
package com.velnovel.app.core

import kotlin.comparisons.compareValues

class AutoSelectRankThenByEvidence<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            when ((a as AutoSelect.Candidate).evidence) {
                // A lower rank sorts first, so VERIFIED (0) against FAILED (3) yields a negative
                // result.
                AutoSelect.Evidence.VERIFIED -> 0
                AutoSelect.Evidence.REACHABLE -> 1
                AutoSelect.Evidence.UNKNOWN -> 2
                AutoSelect.Evidence.FAILED -> 3
            },
            when ((b as AutoSelect.Candidate).evidence) {
                AutoSelect.Evidence.VERIFIED -> 0
                AutoSelect.Evidence.REACHABLE -> 1
                AutoSelect.Evidence.UNKNOWN -> 2
                AutoSelect.Evidence.FAILED -> 3
            },
        )
}
