/*
 * Parses a stored auto-connect key; null or unrecognised keys read as OFF.
 */
package com.velnovel.app.core.settings

enum class AutoConnectMode(val key: String) {
    OFF("off"), ALWAYS("always"), WIFI_ONLY("wifiOnly"), CELLULAR_ONLY("cellularOnly");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: OFF }
}
