package com.velnovel.app.core

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription

/**
 * Pure planning/cleanup logic for subscriptions. Deleting specific subscriptions removes those
 * subscriptions AND only the servers that came from them. Pure functions keep the risky part
 * (what gets dropped, what to select next) unit-testable without a UI or live tunnel.
 *
 * A plan carries both the subscription ids and the server ids so the caller never has to
 * re-query live state to decide what to drop. Ids not belonging to a real subscription are
 * ignored.
 */
object SubscriptionCleanup {

    /** A resolved set of subscriptions to remove plus the servers to drop. */
    data class Plan(
        val subscriptionIds: Set<String>,
        val serverIds: Set<String>,
        /** True when this came from "delete ALL subscriptions". */
        val everything: Boolean = false,
    ) {
        /**
         * Both sets must be empty; with subs but no servers the plan still counts as work to do.
         */
        val isEmpty: Boolean get() = subscriptionIds.isEmpty() && serverIds.isEmpty()
        val serverCount: Int get() = serverIds.size
    }

    /**
     * Plan for deleting specific subscriptions and the servers belonging to them. Ids that
     * aren't real subscriptions are ignored, so a stray id never claims manually-added servers.
     */
    fun plan(
        subs: List<Subscription>,
        servers: List<Server>,
        ids: Set<String>,
    ): Plan {
        // Filtering the real subscription ids, not the requested set, keeps a stray id from
        // matching servers whose subscriptionId happens to equal it.
        val real = subs.map { it.id }.filter { it in ids }.toSet()
        // A server with a null subscriptionId never matches, so manually added servers are never
        // victims here.
        val victims = servers.filter { it.subscriptionId in real }.map { it.id }.toSet()
        return Plan(real, victims)
    }

    /**
     * Plan for "delete ALL subscriptions": every subscription plus every server in [servers].
     */
    fun planAll(subs: List<Subscription>, servers: List<Server>): Plan =
        Plan(subs.map { it.id }.toSet(), servers.map { it.id }.toSet(), everything = true)

    /**
     * Whether deleting [plan] would sever the live tunnel. True when a victim IS the active
     * server, or when "everything" is dropped while the tunnel is up — that includes the
     * stale-active case where the active row is already gone but the tunnel is still running.
     * An empty plan never blocks, even with a live tunnel and "everything" plan.
     */
    fun tunnelBlocks(plan: Plan, active: Boolean, activeServerId: String?): Boolean =
        active && (
            (plan.everything && !plan.isEmpty) ||
                (activeServerId != null && activeServerId in plan.serverIds)
            )

    /**
     * Apply [plan] independently of tunnel state. A server is dropped if its id is a
     * victim OR it belongs to a victim subscription.
     */
    fun apply(subs: List<Subscription>, servers: List<Server>, plan: Plan): Pair<List<Subscription>, List<Server>> {
        val s = subs.filterNot { it.id in plan.subscriptionIds }
        // The subscription check also catches servers of a removed subscription that were added
        // after the plan was built, so they are not left as orphans.
        val v = servers.filterNot { it.id in plan.serverIds || it.subscriptionId in plan.subscriptionIds }
        return s to v
    }

    /**
     * Servers left with a non-null `subscriptionId` that no live subscription owns.
     */
    fun orphans(subs: List<Subscription>, servers: List<Server>): List<Server> {
        // A server pointing at a removed subscription is reported; null owners are treated as
        // manual and skipped.
        val known = subs.map { it.id }.toSet()
        return servers.filter { it.subscriptionId != null && it.subscriptionId !in known }
    }

    /** The next selected server id after deletion: keep [current] if it wasn't removed,
     *  otherwise the first remaining, or null when nothing remains. */
    fun nextSelection(current: String?, remaining: List<Server>): String? =
        if (current != null && remaining.any { it.id == current }) current else remaining.firstOrNull()?.id

    /** Collapsed keys have the shape `"s:" + subscriptionId`; drop keys for removed subs. */
    fun keepCollapsed(collapsed: Set<String>, plan: Plan): Set<String> =
        collapsed.filterNot {
            // Only keys with the "s:" prefix are examined; any other collapsed key is always kept,
            // even if its text equals a removed id.
            it.startsWith("s:") && it.removePrefix("s:") in plan.subscriptionIds
        }.toSet()

    /**
     * Normalises a user-entered subscription display name: trims whitespace and enforces a
     * non-blank, length-capped result. Returns null when the trimmed input is empty.
     */
    fun cleanName(input: String): String? {
        val trimmed = input.trim()
        // The cap is applied after trimming, so an 80-character result may end in whitespace from
        // the middle of the input; blank input yields null.
        return trimmed.take(80).takeIf { it.isNotEmpty() }
    }
}
