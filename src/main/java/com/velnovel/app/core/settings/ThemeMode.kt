/*
 * Theme choices keyed by stored strings; a missing or unknown key reads as DARK, not SYSTEM.
 */
package com.velnovel.app.core.settings

enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    DARK("dark"),
    LIGHT("light");

    companion object {
        fun of(k: String?): ThemeMode = entries.firstOrNull { it.key == k } ?: DARK
    }
}
