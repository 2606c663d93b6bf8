/*
 * Auto-connect types keyed by stored strings; null or unknown keys read as LAST_USED.
 */
package com.velnovel.app.core.settings

enum class AutoConnectType(val key: String) {
    LAST_USED("lastused"), LOWEST_DELAY("lowestdelay"), RANDOM("random");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: LAST_USED }
}
