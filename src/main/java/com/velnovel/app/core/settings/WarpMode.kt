/*
 * WARP modes keyed by stored strings such as "over_proxy"; null or unknown keys read as OFF.
 */
package com.velnovel.app.core.settings

enum class WarpMode(val key: String) {
    OFF("off"),
    OVER_PROXY("over_proxy"),
    VIA_PROXY("via_proxy"),
    ONLY("only");

    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: OFF }
}
