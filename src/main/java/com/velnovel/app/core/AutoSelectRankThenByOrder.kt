/*
 * Breaks ties left by the previous comparator by each candidate's order, with smaller values
 * first.
 */
package com.velnovel.app.core

import kotlin.comparisons.compareValues

class AutoSelectRankThenByOrder<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues((a as AutoSelect.Candidate).order, (b as AutoSelect.Candidate).order)
}
