/*
 * Server sort orders keyed by stored strings; unknown keys default to PING, and NONE is stored as
 * "without".
 */
package com.velnovel.app.core.settings

enum class SortOrder(val key: String) {
    NAME("name"), PING("ping"), COUNTRY("country"), NONE("without");
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: PING }
}
