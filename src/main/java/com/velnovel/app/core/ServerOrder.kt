package com.velnovel.app.core

import com.velnovel.app.core.model.Server

/**
 * Ordering of servers by measured ping and by saved order.
 *
 * The functions are pure; the measured ping comes in through [verifiedMs]
 * (`null` for a server that has not been measured).
 */
object ServerOrder {

    /**
     * Exact, case-sensitive match on the protocol type string.
     */
    private fun isAuto(s: Server) = s.protocolType == "XrayJSON"

    /** Measured servers are arranged by ping, unmeasured ones follow. Auto servers (XrayJSON) stay on top. */
    fun sortByPing(servers: List<Server>, verifiedMs: (Server) -> Int?): List<Server> {
        val auto = servers.filter { isAuto(it) }
        val rest = servers.filterNot { isAuto(it) }
        // partition keeps the input order; unmeasured servers stay in their current relative
        // order.
        val (measured, other) = rest.partition { verifiedMs(it) != null }
        // The sort is stable, so servers with equal ping keep their current order. The `!!` cannot
        // fail because `measured` holds only non-null pings.
        return auto + measured.sortedBy { verifiedMs(it)!! } + other
    }

    /** How many non-auto servers are measured. Fewer than two — there is nothing to sort. */
    fun verifiedCount(servers: List<Server>, verifiedMs: (Server) -> Int?): Int =
        servers.count { !isAuto(it) && verifiedMs(it) != null }

    /**
     * The order to offer after the ping check.
     * `null` — no offer: fewer than two measured servers,
     * or the list is already in that order.
     */
    fun offerFor(servers: List<Server>, verifiedMs: (Server) -> Int?): List<Server>? {
        // With one measured server or none, sorting could only move unmeasured or auto servers, so
        // no offer is made.
        if (verifiedCount(servers, verifiedMs) < 2) return null
        val sorted = sortByPing(servers, verifiedMs)
        // Compared by id, so changed server fields in the same order do not produce an offer.
        return if (sorted.map { it.id } != servers.map { it.id }) sorted else null
    }

    /**
     * Applies a new order to the servers of one subscription, keeping their slots in [all].
     * If [ordered] does not hold exactly the subscription's server ids, [all] is
     * returned unchanged.
     */
    fun reorderSubscription(
        all: List<Server>,
        subId: String,
        ordered: List<Server>,
    ): List<Server> {
        val current = all.filter { it.subscriptionId == subId }
        // Set comparison ignores order; membership is what must match.
        if (current.map { it.id }.toSet() != ordered.map { it.id }.toSet()) return all
        val next = ordered.iterator()
        // Subscription slots are refilled left to right from [ordered]; servers of other
        // subscriptions keep their positions.
        return all.map { s -> if (s.subscriptionId == subId) next.next() else s }
    }

    /**
     * Orders freshly fetched servers by the saved order of their links. Servers
     * whose link is not in [savedLinks] go below those. `XrayJSON` servers go to the top.
     */
    fun mergeFetched(fresh: List<Server>, savedLinks: List<String>): List<Server> {
        // The first position of a link wins.
        val index = HashMap<String, Int>()
        // A link saved twice keeps its earliest index.
        savedLinks.forEachIndexed { i, l -> index.putIfAbsent(l, i) }
        val (auto, rest) = fresh.partition { isAuto(it) }
        val (known, added) = rest.partition { it.link in index }
        // The `!!` cannot fail because `known` holds only links present in the index. New servers
        // keep their fetched order.
        return auto + known.sortedBy { index[it.link]!! } + added
    }
}
