/*
 * Breaks ties left by the previous comparator: a candidate for which rankDomestic with home is
 * true sorts after one for which it is false.
 */
package com.velnovel.app.core

import kotlin.comparisons.compareValues

class AutoSelectRankThenByDomestic<T>(private val previous: Comparator<T>, private val home: String) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            if (AutoSelect.rankDomestic(home, a as AutoSelect.Candidate)) 1 else 0,
            if (AutoSelect.rankDomestic(home, b as AutoSelect.Candidate)) 1 else 0,
        )
}
