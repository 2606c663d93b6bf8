/*
 * Routing modes keyed by stored strings; of() matches keys exactly and case-sensitively, so a
 * stored "proxyall" reads as the fallback.
 */
package com.velnovel.app.core.settings

enum class RoutingMode(val key: String) {
    PROXY_ALL("proxyAll"),
    BYPASS_LAN("bypassLAN"),     // default for unknown keys
    BYPASS_LAN_CN("bypassLANCN"),
    CUSTOM("custom");

    companion object {
        fun of(k: String?) = entries.firstOrNull { it.key == k } ?: BYPASS_LAN
    }
}
