package com.velnovel.app.core.mode

object SelectionStrategies {
    /** Фабрика: принимает ConnectMode и код страны (для COUNTRY). */
    fun of(mode: ConnectMode, country: String = ""): SelectionStrategy = when (mode) {
        ConnectMode.AUTO -> AutoStrategy
        // An empty default country makes this strategy return no candidates.
        ConnectMode.COUNTRY -> CountryStrategy(country)
        ConnectMode.CINEMA -> CinemaStrategy
        ConnectMode.MANUAL -> ManualStrategy
    }
}
