package com.velnovel.app.core.mode

import com.velnovel.app.core.AutoSelect
import java.util.Locale

/** РЕЖИМ «ПО СТРАНЕ»: ранжирование [AutoSelect] только среди серверов страны [code].
 *  Код не из двух букв → [rank] = [emptyList]. */
class CountryStrategy(code: String) : SelectionStrategy {
    /**
     * Input is trimmed and uppercased, so " de" and "DE" select the same country.
     */
    val code = code.trim().uppercase(Locale.ROOT)
    override val mode = ConnectMode.COUNTRY

    override fun rank(candidates: List<AutoSelect.Candidate>, ctx: AutoSelect.Context): List<AutoSelect.Candidate> {
        // An empty list means nothing can be chosen; no fallback to other countries.
        if (code.length != 2) return emptyList()
        // Staleness is cleared inside the chosen country before core ranking.
        val inCountry = candidates.filter { it.country.uppercase(Locale.ROOT) == code }.map { it.copy(stale = false) }
        return AutoSelect.rank(inCountry, ctx)
    }
}
