package com.velnovel.app.core

/** Режим правил для сайтов; неизвестный ключ даёт ALL. */
enum class SiteRuleMode(val key: String) {
    ALL("all"), ONLY_LISTED("onlyListed"), EXCEPT_LISTED("exceptListed");
    /**
     * Null or unknown keys fall back to ALL; matching is exact and case-sensitive.
     */
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: ALL }
}
