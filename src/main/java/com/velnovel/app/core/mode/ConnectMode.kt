package com.velnovel.app.core.mode

/** Режим выбора сервера; [key] — его строковый ключ. */
enum class ConnectMode(val key: String) {
    /**
     * Keys are matched exactly and case-sensitively by of().
     */
    AUTO("auto"), CINEMA("cinema"), COUNTRY("country"), MANUAL("manual");

    companion object {
        /**
         * A null or unknown key falls back to AUTO, so a stored "Cinema" reads as AUTO.
         */
        fun of(k: String?): ConnectMode = entries.firstOrNull { it.key == k } ?: AUTO
    }
}
