/*
 * Per-app modes keyed by stored strings; null or unknown keys read as ALL.
 */
package com.velnovel.app.core.settings

enum class PerAppMode(val key: String) {
    ALL("all"), ONLY_SELECTED("only"), EXCEPT_SELECTED("except");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: ALL }
}
