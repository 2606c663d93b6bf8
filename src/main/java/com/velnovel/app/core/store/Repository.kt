package com.velnovel.app.core.store

import android.content.Context
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.panel.ReserveRules
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

class Repository(private val dir: File) {
    constructor(context: Context) : this(context.filesDir)

    private val serversFile = File(dir, "servers.json")
    private val subsFile = File(dir, "subscriptions.json")

    // State + disk write happen together under this lock so updates land in
    // arrival order.
    private val lock = Any()

    // When stored data fails to decode, the file is copied aside as
    // "<name>.corrupt". If that copy fails, writes for that store stay
    // DISABLED for the process lifetime — otherwise the next save would
    // overwrite the user's only remaining copy with the empty/in-memory list.
    // Each store is tracked independently so servers.json decodes never
    // depend on subscriptions.json and vice versa.
    private var serversLoadFailed = false
    private var subsLoadFailed = false

    /**
     * Declaration order matters: the load-failure flags above must already be initialised before
     * loadServers runs, or its assignment to serversLoadFailed would be overwritten by the field
     * initialiser.
     */
    private val _servers = MutableStateFlow(loadServers())
    val servers: StateFlow<List<Server>> = _servers.asStateFlow()

    private val _subscriptions = MutableStateFlow(loadSubs())
    val subscriptions: StateFlow<List<Subscription>> = _subscriptions.asStateFlow()

    // Derived list cached in a StateFlow and refreshed only when its inputs
    // change, so observers don't re-run the filter chain on every access.
    private val _visible = MutableStateFlow(ReserveRules.visible(_servers.value, _subscriptions.value))
    val visible: StateFlow<List<Server>> = _visible.asStateFlow()

    // Must be called inside synchronized(lock) — callers mutate _servers /
    // _subscriptions and persist under the same lock, so the visible list is
    // always derived from a consistent snapshot. Calling outside the lock
    // would let a concurrent updateX interleave and cache a half-built list.
    private fun refreshVisible() {
        _visible.value = ReserveRules.visible(_servers.value, _subscriptions.value)
    }

    /** Copies a corrupt store aside (never into the live slot) and reports
     *  whether the copy succeeded. */
    private fun quarantine(f: File): Boolean {
        var q = File(f.parentFile, f.name + ".corrupt")
        // A second failure would otherwise collide with an earlier quarantine copy, and copyTo
        // refuses to overwrite an existing target. The timestamped name keeps both copies.
        if (q.exists()) q = File(f.parentFile, f.name + "." + System.currentTimeMillis() + ".corrupt")
        // copyTo leaves the source in place, so the corrupt file stays in the live slot until a
        // successful save replaces it.
        return runCatching { f.copyTo(q); true }.getOrDefault(false)
    }

    private fun loadServers(): List<Server> {
        if (!serversFile.exists()) return emptyList()
        // Any failure counts as corrupt, including a bad single entry. One malformed server drops
        // the whole list for this session rather than loading a partial one.
        return runCatching { JSONArray(serversFile.readText()).let { a -> (0 until a.length()).map { Server.fromJson(a.getJSONObject(it)) } } }
            .getOrElse { e ->
                val ok = quarantine(serversFile)
                // When quarantine succeeds, writes stay enabled, and the next save replaces the
                // corrupt file because a copy exists aside.
                serversLoadFailed = !ok
                HLog.e("Store", "servers.json failed to decode — quarantined, writes ${if (!ok) "disabled" else "enabled"}", e)
                emptyList()
            }
    }

    private fun loadSubs(): List<Subscription> {
        if (!subsFile.exists()) return emptyList()
        return runCatching { JSONArray(subsFile.readText()).let { a -> (0 until a.length()).map { Subscription.fromJson(a.getJSONObject(it)) } } }
            .getOrElse { e ->
                val ok = quarantine(subsFile)
                subsLoadFailed = !ok
                HLog.e("Store", "subscriptions.json failed to decode — quarantined, writes ${if (!ok) "disabled" else "enabled"}", e)
                emptyList()
            }
    }

    private fun atomicWrite(f: File, text: String) {
        // A fixed .tmp name is only safe because every write to this store happens under the lock.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) {
            // Fall back to a direct write, then remove the .tmp so it doesn't
            // accumulate across renameTo failures.
            f.writeText(text)
            tmp.delete()
        }
    }

    private fun persistServers(list: List<Server>) {
        // Writing now would overwrite storage we already failed to decode.
        // Refusing keeps the original file intact.
        if (serversLoadFailed) { HLog.e("Store", "refusing to save servers: stored data failed to decode"); return }
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        atomicWrite(serversFile, a.toString())
    }

    private fun persistSubs(list: List<Subscription>) {
        if (subsLoadFailed) { HLog.e("Store", "refusing to save subscriptions: stored data failed to decode"); return }
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        atomicWrite(subsFile, a.toString())
    }

    // ---- Servers ----
    fun setServers(list: List<Server>) {
        synchronized(lock) {
            _servers.value = list
            // Keep the visible cache fresh so screens never recompute it.
            refreshVisible()
            persistServers(list)
        }
    }

    /**
     * Mutates the server list as ONE synchronized read-modify-write: the
     * transform sees the true current list. Per-server operations (toggle
     * favorite, add, remove) MUST go through here — emitting a list captured
     * earlier could clobber a concurrent edit.
     */
    fun updateServers(transform: (List<Server>) -> List<Server>) {
        synchronized(lock) {
            val next = transform(_servers.value)
            _servers.value = next
            refreshVisible()
            persistServers(next)
        }
    }

    /**
     * This reads the current snapshot without the lock, so the result may be stale by the time the
     * caller uses it.
     */
    fun server(id: String?): Server? = id?.let { i -> _servers.value.firstOrNull { it.id == i } }

    /** Returns false when a server with the same link is already stored, so
     *  the caller can tell the user instead of silently doing nothing. */
    fun addServer(s: Server): Boolean {
        var added = false
        // The lambda runs inside the lock, so reading `added` after updateServers returns reflects
        // the real check against the current list. A duplicate link returns the list unchanged,
        // but it is still persisted.
        updateServers { if (it.any { stored -> stored.link == s.link }) it else { added = true; it + s } }
        return added
    }
    fun removeServer(id: String) = updateServers { it.filterNot { s -> s.id == id } }
    fun toggleFavorite(id: String) = updateServers {
        it.map { s -> if (s.id == id) s.copy(isFavorite = !s.isFavorite) else s }
    }

    // ---- Subscriptions ----
    fun updateSubscriptions(transform: (List<Subscription>) -> List<Subscription>) {
        synchronized(lock) {
            val next = transform(_subscriptions.value)
            _subscriptions.value = next
            refreshVisible()
            persistSubs(next)
        }
    }
    fun subscription(id: String?): Subscription? = id?.let { i -> _subscriptions.value.firstOrNull { it.id == i } }

    fun addSubscription(
        url: String,
        name: String,
        userAgent: String? = null,
    ): Subscription? {
        var created: Subscription? = null
        updateSubscriptions {
            // Deduplication is by exact URL string. A URL that differs only in case or a trailing
            // slash is stored as a new subscription. A duplicate returns null.
            if (it.any { s -> s.url == url }) it
            else Subscription(
                url = url,
                name = name,
                customUserAgent = userAgent,
            ).also { s -> created = s }.let { s -> it + s }
        }
        return created
    }
    fun removeSubscription(id: String) = removeSubscriptions(setOf(id))

    /**
     * Bulk-delete multiple subscriptions AND their cached servers in one
     * synchronized operation, instead of a separate read-modify-write and
     * persist cycle per id.
     *
     * Cached servers cascade with their parent sub. Manually added servers
     * (subscriptionId == null) never match `ids.contains(it.subscriptionId)`
     * so they are preserved.
     */
    fun removeSubscriptions(ids: Set<String>) {
        // Holding the lock across both updates keeps observers from seeing the subscriptions
        // removed while their cached servers are still present. The nested updateX calls re-enter
        // the same monitor, which is allowed because JVM locks are reentrant.
        synchronized(lock) {
            updateSubscriptions { it.filterNot { s -> ids.contains(s.id) } }
            updateServers { it.filterNot { s -> ids.contains(s.subscriptionId) } }
        }
    }

    /**
     * Empties both stores under one lock.
     */
    fun clearAll() {
        synchronized(lock) {
            // Subscriptions are cleared first to mirror removeSubscriptions. Under the lock, the
            // order is invisible to other writers, but each update still emits and persists
            // separately.
            updateSubscriptions { emptyList() }
            updateServers { emptyList() }
        }
    }

    /** Reorder subscriptions by drag-and-drop. Indices are positions in the current list; out-of-range indices are ignored.
     *  No-op if the move is from-index-equals-to-index. */
    fun moveSubscription(from: Int, to: Int) {
        updateSubscriptions { list ->
            if (from !in list.indices || to !in list.indices || from == to) return@updateSubscriptions list
            val mut = list.toMutableList()
            val item = mut.removeAt(from)
            // The index is applied after removal. For example, moving 0→2 in [a,b,c] gives
            // [b,c,a], so `to` is the item's final position.
            mut.add(to, item)
            mut
        }
    }
}
