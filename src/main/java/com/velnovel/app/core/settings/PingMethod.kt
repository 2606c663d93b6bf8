/*
 * Ping methods keyed by stored strings; null or unknown keys read as XRAY.
 */
package com.velnovel.app.core.settings

enum class PingMethod(val key: String) {
    XRAY("xray"), TCP("tcp"), BOTH("both");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: XRAY }
}
