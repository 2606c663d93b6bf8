/*
 * Ping display styles keyed by stored strings; unknown keys read as TIME.
 */
package com.velnovel.app.core.settings

enum class PingDisplay(val key: String) {
    TIME("time"), ICON("icon");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: TIME }
}
