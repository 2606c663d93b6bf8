/*
 * Maps stored key strings to app modes; null or unknown keys give EXPERT.
 */
package com.velnovel.app.core.settings

enum class AppMode(val key: String) {
    SIMPLE("simple"), EXPERT("expert");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: EXPERT }
}
