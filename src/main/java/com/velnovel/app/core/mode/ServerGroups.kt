package com.velnovel.app.core.mode

import com.velnovel.app.core.model.Server

/**
 * Groups servers that share a subscription and a server-group tag, keyed by
 * "subscriptionId|serverGroup".
 */
object ServerGroups {

    data class Group(
        val key: String,
        val subscriptionId: String,
        val code: String,
        val members: List<Server>
    )

    fun key(subscriptionId: String, code: String) = "$subscriptionId|$code"

    fun keyOf(s: Server): String? {
        val sub = s.subscriptionId ?: return null
        val code = s.serverGroup ?: return null
        return key(sub, code)
    }

    /** All servers whose group key equals the given key. */
    fun members(servers: List<Server>, key: String?): List<Server> {
        // A null or empty key returns nothing rather than matching servers whose key cannot be
        // built.
        if (key.isNullOrEmpty()) return emptyList()
        return servers.filter { keyOf(it) == key }
    }

    /** All multi-member groups keyed by subscriptionId|code. */
    fun groups(servers: List<Server>): Map<String, Group> {
        val out = mutableMapOf<String, MutableList<Server>>()
        // Servers missing either subscriptionId or serverGroup get no key and are skipped, which
        // makes the later !! on the first member hold.
        for (s in servers) keyOf(s)?.let { out.getOrPut(it) { mutableListOf() }.add(s) }
        // Singleton groups are dropped, so a server with no peers under its key never appears in
        // the result map.
        return out.filterValues { it.size >= 2 }
            .mapValues { (k, v) -> Group(k, v.first().subscriptionId!!, v.first().serverGroup!!, v) }
    }
}
