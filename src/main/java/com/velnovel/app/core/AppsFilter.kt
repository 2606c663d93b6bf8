package com.velnovel.app.core

import com.velnovel.app.core.settings.PerAppMode

/**
 * Чистая логика режима «Приложения» в профиле.
 *
 * Важная семантика: пустой список приложений в режиме «только выбранные»
 * пропускает все приложения.
 */
object AppsFilter {
    fun enters(mode: PerAppMode, chosen: Set<String>, pkg: String): Boolean = when (mode) {
        PerAppMode.ALL -> true
        // An empty selection lets every package through.
        PerAppMode.ONLY_SELECTED -> chosen.isEmpty() || pkg in chosen
        PerAppMode.EXCEPT_SELECTED -> pkg !in chosen
    }

    /** Добавляет браузеры к выбранным приложениям или убирает их из исключений, в зависимости от режима. */
    fun withBrowsers(mode: PerAppMode, chosen: List<String>, browsers: Collection<String>): List<String> =
        when (mode) {
            PerAppMode.ALL -> chosen
            // Keeps the first occurrence of each package, in its original order.
            PerAppMode.ONLY_SELECTED -> (chosen + browsers).distinct()
            // Browsers are dropped from the exclusions so they pass the filter.
            PerAppMode.EXCEPT_SELECTED -> chosen.filterNot { it in browsers }
        }
}
