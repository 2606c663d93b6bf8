package com.velnovel.app.core.ping

import android.content.Context
import com.velnovel.app.core.Constants
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.net.Outside
import com.velnovel.app.core.settings.PingMethod
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.speed.ThroughputProbe
import com.velnovel.app.core.speed.ThroughputResult
import com.velnovel.app.core.xray.BuildOptions
import com.velnovel.app.core.xray.CorePolicy
import com.velnovel.app.core.xray.XrayConfigBuilder
import com.velnovel.app.core.xray.XrayCore
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Server latency/throughput measurement: TCP connects, per-server Xray probes
 *  and batched Xray instances with one outbound and one SOCKS port per server. */
class PingManager(
    private val context: Context,
    private val settings: Settings
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** server id → ping result */
    private val cache = ConcurrentHashMap<String, PingResult>()
    private val _results = MutableStateFlow<Map<String, PingResult>>(emptyMap())
    val results = _results.asStateFlow()
    private val _progress = MutableStateFlow<PingProgress?>(null)
    val progress = _progress.asStateFlow()
    @Volatile private var sweep: Job? = null
    /** true while a sweep started by [pingAll] is running */
    val isRunning: Boolean get() = sweep?.isActive == true
    /** The server the running core is connected through; it is measured over the live SOCKS port. */
    @Volatile var activeServerId: String? = null

    /** Holds the in-flight marker and the strike count of Xray sweeps, so a sweep that
     *  did not finish is noticed on the next start. */
    private val prefs = context.getSharedPreferences("ping_state", Context.MODE_PRIVATE)
    /** Saved results, restored on start when younger than [SAVED_TTL_MS]. */
    private val saved = context.getSharedPreferences("ping_results", Context.MODE_PRIVATE)
    private val saveScheduled = AtomicBoolean(false)

    /** Set after two unfinished sweeps in a row; sweeps then skip Xray probes this session. */
    private val xrayDisabledThisSession: Boolean

    private val throughputCache = ConcurrentHashMap<String, ThroughputResult>()
    /** server id → last throughput result (manual, per-server measurements). */
    private val _throughput = MutableStateFlow<Map<String, ThroughputResult>>(emptyMap())
    val throughput = _throughput.asStateFlow()
    private val measuring = AtomicBoolean(false)
    /** Only one temporary Xray instance runs at a time in this process. */
    private val instanceGate = Semaphore(1)
    /** server id → consecutive failed probes; two or more marks the server as suspect. */
    private val failStreak = ConcurrentHashMap<String, Int>()

    init {
        val inFlight = prefs.getBoolean(KEY_INFLIGHT, false)
        if (inFlight) {
            val strikes = prefs.getInt(KEY_STRIKES, 0) + 1
            prefs.edit()
                .putInt(KEY_STRIKES, strikes)
                .putBoolean(KEY_INFLIGHT, false)
                .apply()
            xrayDisabledThisSession = strikes >= 2
            HLog.w("Ping", "previous sweep did not finish (strike $strikes/2)" +
                if (xrayDisabledThisSession) " → TCP-only this session" else "")
        }
        else xrayDisabledThisSession = false
        restoreSaved()
    }

    /** Clears the in-flight marker so a process killed in the background is not counted as a strike. */
    fun onAppBackgrounded() {
        if (prefs.getBoolean(KEY_INFLIGHT, false)) {
            prefs.edit().putBoolean(KEY_INFLIGHT, false).apply()
        }
    }

    /** Cached throughput for a server, if fresh (younger than [THROUGHPUT_TTL_MS]). */
    fun freshThroughput(id: String, now: Long = System.currentTimeMillis()): ThroughputResult? =
        throughputCache[id]?.takeIf { now - it.at < THROUGHPUT_TTL_MS }

    /** Waits for the running sweep, at most [maxMs]. */
    suspend fun awaitSweep(maxMs: Long) {
        val s = sweep ?: return
        if (!s.isActive) return
        withTimeoutOrNull(maxMs) { s.join() }
    }

    fun clearThroughput() {
        throughputCache.clear()
        _throughput.value = emptyMap()
    }

    /** Real download through a SOCKS5 core — measures the tunnel, not the link to the server.
     *   • the server is the active one → measured through the running core's SOCKS port.
     *   • otherwise a temporary instance is started on a free port; returns null while a
     *     sweep or another measurement is running.
     *  Synchronous — the caller runs it off the main thread. */
    fun measureThroughput(
        s: Server,
        url: String = settings.speedTestUrl.ifEmpty { Outside.url("https://speed.cloudflare.com/__down?bytes=6000000") },
        maxMs: Long = 8000L
    ): ThroughputResult? {
        if (!s.runsOnXray || CorePolicy.rejectionReason(s) != null) return null
        val live = s.id == activeServerId
        // 10820 is the running core's SOCKS port, used here and in pingOne and liveCorePing.
        val result = if (live) ThroughputProbe.run(Constants.Xray.APP_SOCKS_PORT, url, maxMs = maxMs)
        else {
            // Refuses during a sweep so the temporary instance does not compete with the batch
            // instances.
            if (isRunning || !measuring.compareAndSet(false, true)) return null
            // Every exit after this point passes through the outer finally, which clears measuring
            // and releases the gate.
            if (!instanceGate.tryAcquire(15, TimeUnit.SECONDS)) { measuring.set(false); return null }
            try {
            val opts = BuildOptions.from(settings, null)
                .copy(logLevel = "none", routingProfile = null, siteMode = SiteRuleMode.ALL)
            val builder = XrayConfigBuilder(opts)
            val port = XrayCore.freePorts(1).firstOrNull() ?: return null
            val json = builder.buildPing(s, port) ?: return null
            val cfg = File(context.cacheDir, "speed_${s.id}.json").apply { writeText(json) }
            try {
                if (XrayCore.run(context.cacheDir.absolutePath, cfg.absolutePath) != null) return null
                try {
                    Thread.sleep(400)
                    ThroughputProbe.run(port, url, maxMs = maxMs)
                } finally { XrayCore.stop() }
            } finally { cfg.delete() }
            } finally { measuring.set(false); instanceGate.release() }
        }
        if (result != null) {
            throughputCache[s.id] = result
            _throughput.value = HashMap(throughputCache)
        }
        return result
    }

    fun cached(id: String): PingResult? = cache[id]

    /** Called with every published result. */
    @Volatile var onMeasured: ((PingResult) -> Unit)? = null

    /** Single entry point for results. Delays outside 1..[MAX_PLAUSIBLE_MS] are stored as no result. */
    internal fun publish(raw: PingResult) {
        // A null delay passes unchanged; any other value outside 1..60000 becomes null with the
        // unverified flag cleared, so "unreachable" never reads as unverified.
        val r = raw.takeIf { it.delayMs == null || it.delayMs in 1..MAX_PLAUSIBLE_MS }
            ?: raw.copy(delayMs = null, isUnverified = false)
        cache[r.serverId] = r
        // A fresh copy is published each time so collectors see a new map instead of the live
        // concurrent one.
        _results.update { HashMap(cache) }
        scheduleSave()
        // A failing listener must not affect publishing.
        runCatching { onMeasured?.invoke(r) }
    }

    fun clear() { cache.clear(); _results.value = emptyMap(); scheduleSave() }

    /**
     * Corrupt or unexpected JSON is swallowed by runCatching; the cache then keeps whatever
     * entries were restored before the failure.
     */
    private fun restoreSaved() = runCatching {
        val raw = saved.getString(KEY_SAVED, null)
        if (raw != null) {
            val o = JSONObject(raw)
            val now = System.currentTimeMillis()
            // Each entry is a three-element array [delay or -1, timestamp, unverified], the format
            // scheduleSave writes.
            o.keys().forEach { id ->
                val a = o.getJSONArray(id)
                val ts = a.getLong(1)
                // Skip entries that are too old or dated in the future.
                if (now - ts !in 0..SAVED_TTL_MS) return@forEach
                cache[id] = PingResult(
                    id, a.getInt(0).takeIf { it > 0 }, ts, a.getBoolean(2)
                )
            }
            _results.value = HashMap(cache)
        }
    }

    /** Writes the cache to [saved] at most once per two seconds. */
    private fun scheduleSave() {
        // Only the first caller in a 2 s window launches a writer; later ones are covered because
        // the writer reads the cache after the delay.
        if (!saveScheduled.compareAndSet(false, true)) return
        scope.launch {
            delay(2000)
            // Cleared before the snapshot is taken, so a publish during serialization schedules
            // one more save instead of being lost.
            saveScheduled.set(false)
            val o = JSONObject()
            cache.values.forEach { r -> o.put(r.serverId, org.json.JSONArray().put(r.delayMs ?: -1).put(r.timestamp).put(r.isUnverified)) }
            saved.edit().putString(KEY_SAVED, o.toString()).apply()
        }
    }

    /** True when a sweep should run: some server has no result, or the newest result
     *  is older than [OPEN_SWEEP_AFTER_MS]. */
    fun wantsSweep(servers: List<Server>, now: Long = System.currentTimeMillis()): Boolean {
        if (servers.isEmpty() || isRunning) return false
        val uncovered = servers.any { cache[it.id] == null }
        // With an empty cache the newest timestamp counts as 0, so the result is stale and a sweep
        // is wanted.
        val stale = now - (cache.values.maxOfOrNull { it.timestamp } ?: 0L) > OPEN_SWEEP_AFTER_MS
        return uncovered || stale
    }

    /** Drops ping and throughput results of the given server ids. */
    fun forget(ids: Collection<String>) {
        if (ids.isEmpty()) return
        ids.forEach { cache.remove(it); throughputCache.remove(it) }
        _results.update { HashMap(cache) }
        scheduleSave()
        _throughput.value = HashMap(throughputCache)
    }

    /** Measures [servers]: the active server through the running core, refused ones as
     *  unreachable, Xray servers in batched instances of up to 20, the rest one by one.
     *  Results younger than a minute are kept unless [force]. Returns the running sweep
     *  if there is one. */
    fun pingAll(servers: List<Server>, force: Boolean = false, onDone: (() -> Unit)? = null): Job {
        // Only one sweep runs at a time; a second call gets the running job and its force and
        // onDone arguments are ignored.
        sweep?.let { if (it.isActive) return it }
        val job = scope.launch {
            // Give a running throughput measurement up to 15 s to finish.
            var waited = 0
            // 30 polls of 500 ms give the 15 s wait; after that the sweep starts anyway.
            while (measuring.get() && waited < 30) {
                delay(500)
                waited++
            }
            val now = System.currentTimeMillis()
            // Results count as fresh for 60 s and only when they hold a delay; failed results are
            // always measured again.
            val fresh = if (force) emptySet() else servers.filter { s ->
                cache[s.id]?.let { now - it.timestamp < Constants.Ping.FRESH_AGE_MS && it.delayMs != null } == true
            }.map { it.id }.toSet()
            val todo = servers.filter { it.id !in fresh }
            // Fresh servers count as already done, so progress starts at their number instead of
            // zero.
            val done = AtomicInteger(servers.size - todo.size)
            _progress.value = PingProgress(done.get(), servers.size)
            fun tick() {
                _progress.value = PingProgress(done.incrementAndGet(), servers.size)
            }
            val useXray = !xrayDisabledThisSession && settings.pingMethod != PingMethod.TCP
            // Written before any Xray instance starts; if the process dies mid-sweep the marker
            // stays set and the next start counts a strike.
            if (useXray) prefs.edit().putBoolean(KEY_INFLIGHT, true).apply()
            try {
                val active = activeServerId
                // The active server goes over the live core's port 10820, so no second instance is
                // started for it.
                todo.firstOrNull { it.id == active && it.runsOnXray }?.let { s ->
                    publish(PingResult(s.id, measure(Constants.Xray.APP_SOCKS_PORT), isLive = true))
                    tick()
                }
                val rest = todo.filterNot { it.id == active && it.runsOnXray }
                val (refused, allowed) = rest.partition { CorePolicy.rejectionReason(it) != null }
                refused.forEach {
                    publish(PingResult(it.id, null))
                    tick()
                }
                val (xrayable, other) = allowed.partition { it.runsOnXray }
                val attempted = HashSet<String>()
                if (useXray && xrayable.isNotEmpty()) {
                    val tcpGate = kotlinx.coroutines.sync.Semaphore(24)
                    // TCP reachability first: unreachable servers are not put into a batch.
                    val touch = xrayable
                        .filter { it.protocolType != "XrayJSON" && !it.usesUdpTransport && !it.runsOnSingBox }
                        .map { s -> async { tcpGate.withPermit { s to tcpConnect(s.address, s.port) } } }
                        .awaitAll()
                    val touchMs = touch.mapNotNull { (s, ms) -> ms?.let { s.id to it } }.toMap()
                    // A failed connect marks the server attempted and adds a fail, so it is
                    // neither batched nor pinged one by one.
                    touch.filter { it.second == null }.forEach { (s, _) ->
                        publish(PingResult(s.id, null))
                        tick()
                        attempted.add(s.id)
                        noteProbe(s.id, false)
                    }
                    val selected = settings.selectedServerId
                    val position = xrayable.withIndex().associate { it.value.id to it.index }
                    // Suspects last, favorites and the selected server first.
                    fun rank(s: Server): Int =
                        if (isSuspect(s.id)) 2 else if (!s.isFavorite && s.id != selected) 1 else 0
                    // Ordering: rank first, then faster TCP connect time, then list order; servers
                    // with no TCP time sort after the timed ones within a rank.
                    val live = xrayable.filter { it.id !in attempted }.sortedWith(
                        compareBy<Server>(
                            { rank(it) },
                            { touchMs[it.id] ?: Int.MAX_VALUE },
                            { position[it.id] ?: 0 }
                        )
                    )
                    val pacer = ProbePacer(batchProbeTimeoutMs())
                    for (chunk in live.chunked(Constants.Ping.BATCH_CHUNK_SIZE)) {
                        attempted += measureChunk(chunk, pacer, tick = { tick() })
                    }
                }
                for (s in xrayable) {
                    // Skips servers already published during this sweep, whose timestamp is not
                    // older than its start.
                    if (cache[s.id]?.let { it.timestamp >= now } == true) continue
                    if (s.id in attempted) {
                        publish(PingResult(s.id, null))
                        tick()
                        continue
                    }
                    // Servers left over here run one at a time, each with its own instance,
                    // because the instance gate admits one core.
                    publish(singlePing(s, useXray))
                    tick()
                }
                // Non-Xray servers are pinged in parallel; they take no instance gate and never
                // reach the Xray path.
                other.map { s ->
                    async {
                        publish(singlePing(s))
                        tick()
                    }
                }.awaitAll()
            } finally {
                if (useXray) {
                    // Runs on cancellation or failure too, so an interrupted sweep in this process
                    // is not counted as a strike; a clean finish also resets the strike count.
                    prefs.edit().putBoolean(KEY_INFLIGHT, false).putInt(KEY_STRIKES, 0).apply()
                }
                _progress.value = null
            }
        }
        sweep = job
        job.invokeOnCompletion { onDone?.invoke() }
        return job
    }

    /**
     * 8 s is treated as the default and replaced by 5 s for batch probes; any other setting is
     * used as set.
     */
    private fun batchProbeTimeoutMs(): Long =
        if (settings.proxyPingTimeout != Constants.Ping.XRAY_TIMEOUT_SEC) settings.proxyPingTimeout * 1000L
        else 5000L

    /** Probes [chunk] on one Xray instance, one outbound and one SOCKS port per server.
     *  If the instance fails on a specific outbound, that server is dropped and the chunk
     *  retried, at most three times. Returns the ids that were in the batch. */
    private suspend fun measureChunk(
        chunk: List<Server>,
        pacer: ProbePacer,
        depth: Int = 0,
        tick: () -> Unit
    ): Set<String> {
        val builder = XrayConfigBuilder(
            BuildOptions.from(settings, null)
                .copy(logLevel = "none", routingProfile = null, siteMode = SiteRuleMode.ALL)
        )
        val measurableChunk = chunk.filter { it.protocolType != "XrayJSON" && !it.runsOnSingBox }
        if (measurableChunk.isEmpty()) return emptySet()
        val ports = XrayCore.freePorts(measurableChunk.size)
        // freePorts may return fewer ports than asked; pairing servers to ports by position needs
        // exactly one per server, so a short list skips the chunk.
        if (ports.size != measurableChunk.size) return emptySet()
        val (json, pairs) = builder.buildMultiPing(measurableChunk, ports) ?: return emptySet()
        val cfg = File(context.cacheDir, "ping_multi.json").apply { writeText(json) }

        // Acquired only after the config is written, so the gate is held just for the instance's
        // lifetime; every path below releases it once.
        instanceGate.acquire()
        val err = XrayCore.run(context.cacheDir.absolutePath, cfg.absolutePath)
        if (err != null) {
            instanceGate.release()
            HLog.w("Ping", "multi-ping instance failed: $err")
            // The error names the failing outbound by its index in the chunk.
            val deadServer = Regex("""outbound config with tag out_(\d+)""")
                .find(err)?.groupValues?.get(1)?.toIntOrNull()
                ?.let { measurableChunk.getOrNull(it) }
            // depth caps the retries at three, so at most three bad outbounds are dropped before
            // the chunk is given up.
            if (deadServer != null && depth < 3) {
                HLog.w("Ping", "multi-ping: retrying without ${deadServer.name}")
                return measureChunk(chunk.minus(deadServer), pacer, depth + 1, tick)
            }
            // An empty set means nobody in this chunk counts as attempted, so the per-server loop
            // in pingAll still pings each of them one by one.
            return emptySet()
        }
        try {
            // Gives the new instance time to open its SOCKS listeners before the first probe.
            Thread.sleep(400)
            // Up to 10 probes wait for the pacer at once, while at most 3 do the actual measuring
            // through measureGate.
            val gate = kotlinx.coroutines.sync.Semaphore(Constants.Ping.BATCH_PARALLEL_HANDSHAKES)
            val measureGate = Semaphore(Constants.Ping.BATCH_PARALLEL_MEASURES)
            val got = AtomicInteger(0)
            coroutineScopeIO {
                pairs.map { (server, port) ->
                    async {
                        gate.withPermit {
                            // A server the pacer turns away gets no result and no fail mark here;
                            // it is still returned as attempted, so pingAll publishes it as
                            // unreachable.
                            if (!pacer.awaitWindow("Ping", server.id)) return@withPermit
                            val p = probe(port, batchProbeTimeoutMs(), measureGate)
                            pacer.noteOutcome(p != null)
                            noteProbe(server.id, p != null)
                            // Failed probes publish nothing here; pingAll publishes a null result
                            // for every attempted id that still lacks a fresh entry.
                            if (p != null) {
                                publish(PingResult(server.id, p.displayMs))
                                got.incrementAndGet()
                                tick()
                            }
                        }
                    }
                }.awaitAll()
            }
            HLog.i("Ping", "multi-ping: measured ${got.get()}/${pairs.size} on one instance")
        } finally {
            XrayCore.stop()
            instanceGate.release()
            cfg.delete()
        }
        // Every server that went into the running instance counts as attempted, whether or not it
        // was measured; singlePing is never run for it.
        return pairs.map { it.first.id }.toSet()
    }

    private suspend fun <T> coroutineScopeIO(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.IO) { block() }

    /** One server, one config. Falls back to a TCP connect when the Xray probe gives no result. */
    private fun singlePing(s: Server, useXray: Boolean = !xrayDisabledThisSession): PingResult {
        val opts = BuildOptions.from(settings, null)
            .copy(logLevel = "none", routingProfile = null, siteMode = SiteRuleMode.ALL)
        val builder = XrayConfigBuilder(opts)
        // SingBox servers take this branch even when Xray is off, since a TCP connect is never
        // used for them.
        if (useXray || s.runsOnSingBox) {
            val port = XrayCore.freePorts(1).firstOrNull()
            val json = port?.let { builder.buildPing(s, it) }
            if (port != null && json != null && !s.runsOnSingBox) {
                val cfg = File(context.cacheDir, "ping_${s.id}.json").apply { writeText(json) }
                instanceGate.acquire()
                try {
                    if (XrayCore.run(context.cacheDir.absolutePath, cfg.absolutePath) == null) {
                        try {
                            Thread.sleep(400)
                            val r = probe(port, settings.proxyPingTimeout * 1000L, null)
                            noteProbe(s.id, r != null)
                            if (r != null) return PingResult(s.id, r.displayMs)
                        } finally { XrayCore.stop() }
                    }
                } finally { instanceGate.release(); cfg.delete() }
            } else if (port != null && json != null) {
                val cfg = File(context.cacheDir, "ping_${s.id}.json").apply { writeText(json) }
                try {
                    val ms = XrayCore.ping(
                        context.cacheDir.absolutePath, cfg.absolutePath,
                        settings.pingCheckUrl.ifEmpty { Outside.url("https://1.1.1.1/cdn-cgi/trace") }, "socks5://127.0.0.1:$port",
                        settings.proxyPingTimeout
                    )
                    if (ms != null) return PingResult(s.id, ms.toInt())
                } finally { cfg.delete() }
            }
        }
        // XrayJSON and SingBox servers never fall back to TCP; without a proxied result they count
        // as unreachable.
        if (s.protocolType == "XrayJSON" || s.runsOnSingBox) return PingResult(s.id, null)
        // A TCP connect only shows the address is reachable, so it is marked unverified.
        val tcp = PingResult(s.id, tcpConnect(s.address, s.port), isUnverified = true)
        // A failed connect clears the unverified flag, the same rule publish applies.
        return if (tcp.delayMs == null) tcp.copy(isUnverified = false) else tcp
    }

    /** Diagnostics: requests [url] through this server's connection config.
     *  Null when the server cannot run on Xray or the request fails. */
    fun siteCheck(s: Server, url: String, sub: Subscription?, timeoutSec: Int = 15): Int? {
        if (!s.runsOnXray || CorePolicy.rejectionReason(s) != null) return null
        val builder = XrayConfigBuilder(BuildOptions.forConnection(settings, s, sub, null).copy(logLevel = "none"))
        val port = XrayCore.freePorts(1).firstOrNull() ?: return null
        val json = builder.buildSiteCheck(s, port) ?: return null
        val cfg = File(context.cacheDir, "site_${s.id}.json").apply { writeText(json) }
        return try {
            XrayCore.ping(context.cacheDir.absolutePath, cfg.absolutePath, url, "socks5://127.0.0.1:$port", timeoutSec)
                ?.toInt()
        } finally { cfg.delete() }
    }

    /** Diagnostics: requests [url] through the server's ping config. */
    fun serverCheck(s: Server, url: String, timeoutSec: Int = 10): Int? {
        if (!s.runsOnXray || CorePolicy.rejectionReason(s) != null) return null
        val builder = XrayConfigBuilder(
            BuildOptions.from(settings, null)
                .copy(logLevel = "none", routingProfile = null, siteMode = SiteRuleMode.ALL)
        )
        val port = XrayCore.freePorts(1).firstOrNull() ?: return null
        val json = builder.buildPing(s, port) ?: return null
        val cfg = File(context.cacheDir, "srv_${s.id}.json").apply { writeText(json) }
        return try {
            XrayCore.ping(context.cacheDir.absolutePath, cfg.absolutePath, url, "socks5://127.0.0.1:$port", timeoutSec)
                ?.toInt()
        } finally { cfg.delete() }
    }

    /** Manual single-server recheck; the result is published. */
    fun pingOne(s: Server): PingResult {
        val r = if (s.id == activeServerId && s.runsOnXray) {
            // Measure the running core instead of starting a second instance.
            PingResult(s.id, measure(Constants.Xray.APP_SOCKS_PORT), isLive = true)
        } else singlePing(s, useXray = !xrayDisabledThisSession && settings.pingMethod != PingMethod.TCP)
        publish(r)
        return r
    }

    /** TCP connect time to the server (port 443 for UDP transports); null when unreachable. */
    fun tcpPing(s: Server): Int? = tcpConnect(s.address, if (s.usesUdpTransport) 443 else s.port, 3000)

    /** Ping inside the live tunnel via its SOCKS5 port. */
    fun liveCorePing(): Int? = SocksProbe.run(Constants.Xray.APP_SOCKS_PORT, DEFAULT_TARGET, 8000L)?.displayMs

    /** Target from the ping check URL setting (host, path and query, port 80);
     *  [DEFAULT_TARGET] when it is empty or cannot be parsed. */
    private fun probeTarget(): SocksProbe.Target {
        val u = settings.pingCheckUrl.takeIf { it.isNotEmpty() }
            ?.let { runCatching { URL(it) }.getOrNull() }
        if (u != null) {
            val host = u.host?.takeIf { it.isNotEmpty() && it.length < 256 }
            if (host != null) {
                val path = u.path.ifEmpty { "/" } + (u.query?.let { "?$it" } ?: "")
                return SocksProbe.Target(null, host, 80, path, host)
            }
        }
        return DEFAULT_TARGET
    }

    /** One probe through a running SOCKS port. */
    internal fun probe(port: Int, timeoutMs: Long, measureGate: Semaphore?): SocksProbe.Result? =
        SocksProbe.run(port, probeTarget(), timeoutMs, measureGate = measureGate)

    private fun measure(port: Int): Int? = probe(port, settings.proxyPingTimeout * 1000L, null)?.displayMs

    /** Runs [block] with a temporary core built from [configJson]. The block gets whether
     *  the core started and its port. */
    fun <T> withAppCore(configJson: (Int) -> String, block: (Boolean, Int) -> T): T {
        // On timeout the block runs with started=false and port 0, and no stop or release happens
        // because the gate was never acquired.
        if (!instanceGate.tryAcquire(30, TimeUnit.SECONDS)) return block(false, 0)
        val cfg = File(context.cacheDir, "app_core.json")
        try {
            val port = XrayCore.freePorts(1).firstOrNull() ?: return block(false, 0)
            cfg.writeText(configJson(port))
            if (XrayCore.run(context.cacheDir.absolutePath, cfg.absolutePath) != null) return block(false, port)
            // Wait up to 3 s for the listener to accept connections.
            val deadline = System.currentTimeMillis() + 3000
            // Polls every 50 ms with 200 ms connect attempts; if the listener never answers the
            // block still runs with started=true.
            while (System.currentTimeMillis() < deadline) {
                val ok = runCatching {
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
                }.isSuccess
                if (ok) break
                Thread.sleep(50)
            }
            return block(true, port)
        } finally {
            XrayCore.stop()
            cfg.delete()
            instanceGate.release()
        }
    }

    internal fun noteProbe(id: String, ok: Boolean) {
        if (ok) failStreak.remove(id)
        else failStreak.merge(id, 1, Int::plus)
    }

    /**
     * Two failures in a row make a server a suspect; one success clears the streak.
     */
    internal fun isSuspect(id: String): Boolean = (failStreak[id] ?: 0) >= 2

    companion object {
        private val DEFAULT_TARGET get() = SocksProbe.Target(Constants.Ping.PROBE_HOST_V4, null, Outside.port(Constants.Ping.PROBE_PORT), "/cdn-cgi/trace", "1.1.1.1")
        private const val THROUGHPUT_TTL_MS = 10 * 60 * 1000L
        private const val KEY_STRIKES = "ping_xray_unfinished_strikes"
        /** Set while an Xray sweep runs; still set on start means the sweep did not finish. */
        private const val KEY_INFLIGHT = "ping_xray_batch_inflight"
        private const val KEY_SAVED = "results"
        private const val SAVED_TTL_MS = 12 * 60 * 60 * 1000L

        private const val SUSPECT_TIMEOUT_MS = 2000L

        private const val OPEN_SWEEP_AFTER_MS = 10 * 60 * 1000L

        /** Delays above this are treated as no result. */
        private const val MAX_PLAUSIBLE_MS = 60_000

        /** SOCKS5 greeting + CONNECT to the probe host through a local listener, then one
         *  HTTP GET; returns the round trip in ms. */
        fun socksRoundTrip(localPort: Int, timeoutSec: Int): Int? = runCatching {
            val start = System.nanoTime()
            Socket().use { sock ->
                sock.soTimeout = timeoutSec * 1000
                sock.connect(InetSocketAddress("127.0.0.1", localPort), 2000)
                val out = sock.getOutputStream()
                val inp = sock.getInputStream()
                out.write(byteArrayOf(5, 1, 0))
                out.flush()
                val greet = ByteArray(2)
                if (readFully(inp, greet) != 2 || greet[0].toInt() != 5 || greet[1].toInt() != 0) return null
                // ATYP 1 with the IPv4 probe host and port 80 as two bytes, big-endian.
                val req = byteArrayOf(5, 1, 0, 1) + Constants.Ping.PROBE_HOST_V4 + byteArrayOf(0, 80)
                out.write(req)
                out.flush()
                val resp = ByteArray(10)
                // The CONNECT reply is read but only its status byte is checked; a short reply of
                // at least 2 bytes is enough.
                if (readFully(inp, resp) < 2 || resp[1].toInt() != 0) return null
                out.write("GET /cdn-cgi/trace HTTP/1.1\r\nHost: 1.1.1.1\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
                out.flush()
                val buf = ByteArray(1024)
                var total = 0
                do {
                    val n = inp.read(buf)
                    if (n <= 0) break
                    total += n
                } while (total <= 65536)
                if (total <= 0) return null
            }
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toInt().coerceAtLeast(1)
        }.getOrNull()

        /** Requests [url] through a local SOCKS5 listener (TLS for https); returns the
         *  round trip in ms when the status is below 400. */
        fun urlRoundTrip(localPort: Int, url: String, head: Boolean, timeoutSec: Int): Int? = runCatching {
            val u = URL(url)
            val https = u.protocol == "https"
            val host = u.host.takeIf { it.isNotEmpty() && it.length < 256 } ?: return null
            val port = if (u.port > 0) u.port else if (https) 443 else 80
            val path = u.path.ifEmpty { "/" } + (u.query?.let { "?$it" } ?: "")
            val start = System.nanoTime()
            Socket().use { raw ->
                raw.soTimeout = timeoutSec * 1000
                raw.connect(InetSocketAddress("127.0.0.1", localPort), 2000)
                val out0 = raw.getOutputStream()
                val in0 = raw.getInputStream()
                out0.write(byteArrayOf(5, 1, 0))
                out0.flush()
                val greet = ByteArray(2)
                if (readFully(in0, greet) != 2 || greet[0].toInt() != 5 || greet[1].toInt() != 0) return null
                val name = host.toByteArray(Charsets.US_ASCII)
                out0.write(
                    byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name +
                        byteArrayOf((port shr 8).toByte(), (port and 0xff).toByte())
                )
                out0.flush()
                val hdr = ByteArray(4)
                if (readFully(in0, hdr) != 4 || hdr[1].toInt() != 0) return null
                // Skip the bound address and port of the reply.
                val addrLen = when (hdr[3].toInt()) {
                    1 -> 4
                    // For a domain-name reply the length comes from the next byte; a closed stream
                    // aborts.
                    3 -> in0.read().takeIf { it >= 0 } ?: return null
                    4 -> 16
                    else -> return null
                }
                val skip = addrLen + 2
                if (readFully(in0, ByteArray(skip)) != skip) return null
                val sock: Socket = if (https) {
                    (SSLSocketFactory.getDefault() as SSLSocketFactory)
                        .createSocket(raw, host, port, false)
                        .also { (it as SSLSocket).startHandshake() }
                } else raw
                val out = sock.getOutputStream()
                val inp = sock.getInputStream()
                out.write(
                    ("${if (head) "HEAD" else "GET"} $path HTTP/1.1\r\nHost: $host" +
                        "\r\nUser-Agent: VelnoVel\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8)
                )
                out.flush()
                val buf = ByteArray(2048)
                // Only the first read is parsed for the status line; a status line split across
                // reads gives null.
                val n = inp.read(buf)
                if (n <= 0) return null
                val status = String(buf, 0, n, Charsets.ISO_8859_1)
                    .substringBefore("\r\n")
                    .split(' ')
                    .getOrNull(1)
                    ?.toIntOrNull() ?: return null
                if (status >= 400) return null
                if (!head) {
                    var total = n
                    while (total < 65536) {
                        val m = inp.read(buf)
                        if (m <= 0) break
                        total += m
                    }
                }
            }
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toInt().coerceAtLeast(1)
        }.getOrNull()

        /** Reads until [buf] is full or the stream ends; returns the bytes read. */
        private fun readFully(inp: InputStream, buf: ByteArray): Int {
            var off = 0
            while (off < buf.size) {
                val n = inp.read(buf, off, buf.size - off)
                if (n <= 0) break
                off += n
            }
            return off
        }

        /** One TCP connect to the server's own address and port; returns its duration in ms. */
        fun tcpConnect(host: String, port: Int, timeoutMs: Int = 4000): Int? = runCatching {
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).toInt().coerceAtLeast(1)
        }.getOrNull()

        /** One `ping` echo; falls back to a TCP connect on port 443. */
        fun icmp(host: String): Int? = runCatching {
            val p = ProcessBuilder("ping", "-c", "1", "-W", "2", host)
                .redirectErrorStream(true).start()
            val out = p.inputStream.reader().buffered().readText()
            // Waits at most 4 s; if the text has no time field or the number is implausible the
            // TCP fallback on 443 is used.
            p.waitFor(4, TimeUnit.SECONDS)
            Regex("""time[=<]\s*([0-9]+(?:\.[0-9]+)?)\s*ms""").find(out)?.groupValues?.get(1)?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0.0 && it < MAX_PLAUSIBLE_MS }
                ?.toInt()
                ?.coerceAtLeast(1)
        }.getOrNull() ?: tcpConnect(host, 443)
    }

}
