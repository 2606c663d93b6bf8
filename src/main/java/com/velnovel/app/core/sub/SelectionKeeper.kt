package com.velnovel.app.core.sub

import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.model.Server

/**
 * Keeps the user's chosen server alive when the server list changes, e.g. when a
 * subscription refresh gives a node a new database id.
 *
 * Resolution order for a previous pick:
 *   1. same name and server group within the same subscription
 *   2. same address+port+protocol anywhere in the list
 *   3. first member of the group the previous server belonged to
 *   4. first node of the same subscription
 *   5. first node of the whole list, or null when the list is empty
 */
object SelectionKeeper {

    /**
     * serverId is null only when the list holds no server at all; groupKey is set only by the
     * group fallback.
     */
    data class Pick(val serverId: String?, val groupKey: String? = null)

    fun replacement(previous: Server, all: List<Server>): Pick {
        /**
         * Computed up front because both the name match and the last-resort fallback read it.
         */
        val sameSubscription = all.filter { it.subscriptionId == previous.subscriptionId }

        // Same-named node in the same group of the same subscription.
        sameSubscription.find { it.name == previous.name && it.serverGroup == previous.serverGroup }
            ?.let { return Pick(it.id) }

        // Same real content, matched by address, port and protocol rather than name.
        all.find {
            // Matches across subscriptions too, so a node moved to another subscription keeps the
            // pick.
            it.address == previous.address &&
                it.port == previous.port &&
                it.protocolType == previous.protocolType
        }?.let { return Pick(it.id) }

        // The group the previous server belonged to: take its first live member.
        ServerGroups.keyOf(previous)?.let { key ->
            val live = ServerGroups.groups(all)
            // Assumes a group present in the live map has at least one member, since first()
            // throws on an empty list.
            live[key]?.let { return Pick(it.members.first().id, key) }
        }

        // Last resort: first surviving node of the same subscription, else whatever
        // the user has.
        return Pick(sameSubscription.firstOrNull()?.id ?: all.firstOrNull()?.id)
    }
}
