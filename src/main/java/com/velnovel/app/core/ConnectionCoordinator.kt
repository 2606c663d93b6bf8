package com.velnovel.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.velnovel.app.R
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.mode.AutoStrategy
import com.velnovel.app.core.mode.ConnectMode
import com.velnovel.app.core.mode.GroupStrategy
import com.velnovel.app.core.mode.SelectionStrategies
import com.velnovel.app.core.mode.SelectionStrategy
import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.Region
import com.velnovel.app.core.net.WarpService
import com.velnovel.app.core.panel.AttemptStage
import com.velnovel.app.core.panel.ReserveRules
import com.velnovel.app.core.ping.PingManager
import com.velnovel.app.core.settings.AppMode
import com.velnovel.app.core.settings.AutoConnectMode
import com.velnovel.app.core.settings.AutoConnectType
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.speed.ProbeGuard
import com.velnovel.app.core.store.Repository
import com.velnovel.app.core.sub.SubState
import com.velnovel.app.core.sub.SubStateText
import com.velnovel.app.core.xray.CorePolicy
import com.velnovel.app.core.xray.XrayCore
import com.velnovel.app.vpn.HammerVpnService
import com.velnovel.app.vpn.TunnelNotice
import com.velnovel.app.vpn.TunnelSafety
import com.velnovel.app.vpn.VpnController
import com.velnovel.app.vpn.VpnState
import com.velnovel.app.vpn.VpnStatus

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The brain of connecting: best-server selection, failover after a dead
 * connection, and anti-censorship remedies.
 */
class ConnectionCoordinator(
    private val context: Context,
    private val settings: Settings,
    private val repo: Repository,
    internal val vpn: VpnController,
    internal val ping: PingManager,
) {
    /**
     * Coroutines here run on the main thread, right away when already on it. This keeps the
     * unsynchronized maps and vars below on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _finding = MutableStateFlow(false)
    val finding: StateFlow<Boolean> = _finding.asStateFlow()

    /** Persisted in the settings, so it survives process death. */
    private val _notice = MutableStateFlow(TunnelNotice.fromJson(settings.tunnelNotice))
    val notice: StateFlow<TunnelNotice?> = _notice.asStateFlow()

    /** Real egress country of the verified connection, independent of what
     *  the user chose. Cleared when the tunnel goes down. */
    private val _exitCountry = MutableStateFlow<String?>(null)
    val exitCountry: StateFlow<String?> = _exitCountry.asStateFlow()

    /** One-shot UI events: permission flows, alerts, switch notices.
     *  A channel, not SharedFlow: an event sent before the UI collector
     *  starts must queue, not vanish. */
    private val _events = Channel<UiEvent>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: Flow<UiEvent> = _events.receiveAsFlow()
    /** Fires for every finished connect attempt (manual, auto, failover). */
    var onAttempt: ((server: Server?, ok: Boolean, stage: String, reason: String?, ms: Long) -> Unit)? = null

    /** Called with the subscription id after connecting through one of its reserve servers. */
    var onReserveConnected: ((subscriptionId: String) -> Unit)? = null

    // Health memory for reserve activation: when each MAIN server last failed
    // during a connect, and when each subscription last connected through one.
    // In memory only.
    private val mainFailedAt = HashMap<String, Long>()
    private val mainWorkedAt = HashMap<String, Long>()
    // Server group of the main server whose failure switched the reserve on:
    // while that group has reserve servers, reserves of other groups stay hidden.
    private val reserveGroupHint = HashMap<String, String>()
    // Rest periods for servers that failed recently.
    private val coolDown = AutoSelect.CoolDownBook()
    // The tunnel (by connect time) whose exit country was already checked —
    // don't re-query on every state emission.
    private var exitCheckedFor: Long = 0L

    /** The server currently being tried + an escalation ladder over it.
     *  [auto] == the user didn't pick the server by hand. */
    internal class Attempt(val auto: Boolean) {
        val tried = LinkedHashSet<String>()
        var dpiBumps = 0
        var verifiedAt = 0L
        var timeout: Job? = null
        var current: String? = null
        var failureHandled = false
        var settled = false      // verify recorded good → outcome already reported
        var startedAt = 0L       // for the attempt report's duration
        var reserveBudget = false
    }
    @Volatile
    internal var attempt: Attempt? = null
    private var pendingAfterPermission: Server? = null
    private var pendingAuto = false
    private var pendingBest = false
    private var job: Job? = null

    /** Server whose failure ladder was just exhausted, and when: its blocking
     *  errors are not acted on again for [GIVE_UP_QUIET_MS]. Cleared on a new connect. */
    private var gaveUp: Pair<String, Long>? = null

    companion object {
        private const val MAX_FAILOVER = 4  // max servers one failure story may try
        // Throughput probes, only for strategies that want throughput: only the
        // top-ranked servers, only those with nothing fresh in memory.
        private const val CINEMA_PROBES = 3
        private const val CINEMA_PROBE_MS = 5_000L
        private const val FAILED_MEMORY_MS = 600_000L
        /** Interface settling time after a network change before the health check. */
        private const val NET_SETTLE_MS = 4_000L
        private const val GIVE_UP_QUIET_MS = 600_000L
    }

    init {
        // Pick up a notice for a tunnel state that was restored from before this process.
        adoptRestoredState(vpn.state.value)
        // Every tunnel state change drives connect/verify/failover.
        scope.launch { vpn.state.collect(::onState) }
        watchNetwork()
    }

    private fun strategy(): SelectionStrategy =
        activeGroup()?.let { GroupStrategy(it) } ?: SelectionStrategies.of(settings.connectMode, settings.countryModeCode)

    /** A group-safe connect mode runs INSIDE the group, not against it — see
     *  [ServerGroups]. Null when no group is picked: auto behaves as it always has. */
    private fun activeGroup(): String? {
        val key = settings.selectedGroup
        // An empty key, or a group with no visible members, means no group.
        return key.ifEmpty { null }?.takeIf { ServerGroups.members(repo.visible.value, it).isNotEmpty() }
    }

    private fun setNotice(n: TunnelNotice?) {
        _notice.value = n
        // Persisted alongside the flow, so a restart shows the same notice.
        settings.tunnelNotice = n?.toJson()
    }

    fun dismissNotice() = setNotice(null)

    /** The notice's action: drop it and try again. */
    fun retryFromNotice() {
        setNotice(null)
        connect()
    }

    /**
     * Shows the notice a tunnel state calls for, once per state story.
     */
    private fun adoptRestoredState(s: VpnState) {
        val n = TunnelNotice.fromState(s, System.currentTimeMillis()) ?: return
        val key = TunnelNotice.stateKey(s)
        // The seen key is persisted, so a story's notice appears once, even across process death.
        if (settings.tunnelNoticeSeen == key) return   // same story already shown
        settings.tunnelNoticeSeen = key
        setNotice(n)
    }

    /** Feeds one finished attempt into the stats pipeline. No-op if no
     *  listener is set. */
    private fun reportAttempt(server: Server?, a: Attempt?, ok: Boolean, reason: String?) {
        // The duration is 0 when there is no attempt or it never set startedAt.
        val ms = a?.startedAt?.takeIf { it > 0 }?.let { System.currentTimeMillis() - it } ?: 0L
        // A throwing listener cannot break the connect flow.
        runCatching { onAttempt?.invoke(server, ok, if (ok) "ok" else AttemptStage.of(reason), reason, ms) }
    }

    // ---- reserve servers: shown only when every main one died for real ----

    /**
     * A main server just failed, and the subscription has reserve servers.
     * Checks events already in memory — failures this session, or a ping that
     * already failed — and reveals the reserve only from that. Returns whether
     * the reserve was switched on right now, so the retry can spend its
     * failover budget there.
     */
    private fun noteMainFailure(server: Server): Boolean {
        val sub = repo.subscription(server.subscriptionId) ?: return false
        // No activation from a reserve server's failure, from an already active reserve, or for a
        // subscription without the "reserve" feature.
        if (server.isReserve || sub.reserveActive || !sub.hasFeature("reserve")) return false
        val all = repo.servers.value.filter { it.subscriptionId == sub.id }
        if (all.none { it.isReserve }) return false

        val now = System.currentTimeMillis()
        // Recorded before the decision, so this failure itself counts.
        mainFailedAt[server.id] = now
        // Inside a picked group, only that group's main servers count.
        val group = activeGroup()?.takeIf { ServerGroups.keyOf(server) == it }
        val pool = all.filter { !it.isReserve && (group == null || ServerGroups.keyOf(it) == group) }
        // Latest failure per main server: a connect failure or a failed ping.
        val last = HashMap<String, Long>()
        for (s in pool) {
            // Only a failed ping (delayMs null) counts. A successful or missing ping gives 0,
            // which leaves the connect failure as the only signal.
            val viaPing = ping.cached(s.id)?.takeIf { it.delayMs == null }?.timestamp ?: 0L
            last[s.id] = maxOf(mainFailedAt[s.id] ?: 0L, viaPing)
        }

        if (!ReserveRules.shouldActivate(pool.map { it.id }, last, mainWorkedAt[sub.id] ?: 0L, now)) return false

        // A server without a group leaves no hint, so every reserve server stays eligible.
        server.serverGroup?.let { reserveGroupHint[sub.id] = it }
        repo.updateSubscriptions { sb -> sb.map { if (it.id == sub.id) it.copy(reserveActive = true) else it } }
        HLog.w("Connect", "every main server of '${sub.name}' failed — reserve servers on")
        return true
    }

    /** A server connected for real. A reserve one triggers a refresh of the
     *  reserve set; a main one proves main works again, which hides the reserve. */
    private fun noteWorked(server: Server) {
        val sub = repo.subscription(server.subscriptionId) ?: return
        // Recorded even while the reserve is off, so ReserveRules can weigh it in the next
        // decision.
        if (!server.isReserve) mainWorkedAt[sub.id] = System.currentTimeMillis()
        if (!sub.reserveActive) return

        if (server.isReserve) {
            HLog.i("Connect", "connected through a reserve server of '${sub.name}' — refreshing it")
            runCatching { onReserveConnected?.invoke(sub.id) }
        } else {
            repo.updateSubscriptions { sb -> sb.map { if (it.id == sub.id) it.copy(reserveActive = false) else it } }
            reserveGroupHint.remove(sub.id)
            HLog.i("Connect", "a main server of '${sub.name}' works again — reserve hidden")
        }
    }

    /**
     * Pool for subscriptions whose reserve is on: main servers that are proven
     * dead drop out, and reserve servers of other groups stay out while the
     * failed group has reserve servers of its own.
     */
    private fun withReserve(pool: List<Server>): List<Server> {
        // Only subscriptions with reserve servers in this pool and an active reserve are filtered.
        // A pool with none of them comes back unchanged.
        val withReserve = pool.filter { it.isReserve }.mapNotNull { it.subscriptionId }.toSet()
        val activeReserve = withReserve.filter { repo.subscription(it)?.reserveActive == true }.toSet()
        if (activeReserve.isEmpty()) return pool
        // Dead means a failure within the last 600_000 ms.
        val since = System.currentTimeMillis() - FAILED_MEMORY_MS
        // Dead = a recent connect failure or a recent failed ping.
        fun deadMain(s: Server) = (mainFailedAt[s.id] ?: 0L) > since ||
            ping.cached(s.id)?.let { it.delayMs == null && it.timestamp > since } == true
        return pool.filter { s ->
            val sub = s.subscriptionId
            // Servers of subscriptions without an active reserve pass untouched.
            !(sub != null && sub in activeReserve) || when {
                !s.isReserve -> !deadMain(s)
                // No failed group remembered → keep every reserve.
                reserveGroupHint[sub] == null -> true
                // The failed group's own reserve servers.
                s.serverGroup == reserveGroupHint[sub] -> true
                // Another group's reserve: only when the failed group has none.
                else -> pool.none { it.subscriptionId == sub && it.isReserve && it.serverGroup == reserveGroupHint[sub] }
            }
        }
    }

    /** Single exit point for one-shot UI events. */
    internal fun emit(e: UiEvent) {
        _events.trySend(e)
    }

    /** Main connect/disconnect FAB button. */
    fun toggle() {
        val s = vpn.state.value
        when {
            // While a pick is running, the button cancels it instead.
            _finding.value -> cancel()
            // A blocking tunnel counts as on, so the button stops it.
            s.isActive || s.blocking -> disconnect()
            else -> connect()
        }
    }

    /**
     * Connect button. [server]==null — auto when nothing is saved, a group is
     * picked, or the mode asks for the best server (Simple mode, "auto-select
     * the best", Cinema, Country); otherwise the saved server.
     */
    fun connect(server: Server? = null) {
        val permIntent = vpn.permissionIntent()
        if (permIntent != null) {
            // Act only after permission is granted.
            pendingAfterPermission = server
            // pendingAuto marks any pending request, including one for an explicit server.
            // pendingBest routes the request to connectBest() instead.
            pendingAuto = true; pendingBest = false
            emit(UiEvent.NeedsPermission(permIntent)); return
        }
        // Clearing gaveUp ends the quiet window, so a manual connect retries even a server that
        // was given up on.
        job?.cancel(); gaveUp = null; setNotice(null)
        job = scope.launch {
            val selected = repo.server(settings.selectedServerId)
            // Auto = the server isn't picked by hand. A group-safe mode behaves like
            // classic auto: the pick inside it comes from the ranking, and the saved
            // server never wins.
            val mode = settings.connectMode
            // Kotlin binds && tighter than ||, so this reads: no explicit server and (nothing
            // saved, or a group is picked, or a non-MANUAL mode that is Simple, auto-select-best,
            // Cinema or Country). An explicit [server] always makes the attempt manual.
            val fullAuto = server == null && (selected == null || activeGroup() != null ||
                mode != ConnectMode.MANUAL &&
                (settings.appMode == AppMode.SIMPLE || settings.autoSelectBest ||
                 mode == ConnectMode.CINEMA || mode == ConnectMode.COUNTRY))
            val a = Attempt(fullAuto)
            attempt = a
            val target = server ?: if (fullAuto) findBest(a.tried, userInitiated = true) else selected
            if (target == null) {
                attempt = null
                emit(
                    if (repo.visible.value.isEmpty()) UiEvent.Message(R.string.alert_no_server)
                    else if (mode == ConnectMode.COUNTRY)
                        // Say WHICH country, or the user reaches for the wrong switch.
                        UiEvent.Message(R.string.mode_country_none, settings.countryModeCode.ifEmpty { "?" })
                    else UiEvent.Message(R.string.auto_server_not_found),
                )
                return@launch
            }
            start(target, a)
        }
    }

    /**
     * Starts a fresh automatic attempt that skips [failedId].
     */
    fun switchAwayFrom(failedId: String?) {
        job?.cancel(); gaveUp = null; setNotice(null)
        job = scope.launch {
            // The failed server goes into tried, so findBest skips it.
            val a = Attempt(true).also { if (failedId != null) it.tried.add(failedId) }
            attempt = a
            val next = findBest(a.tried, userInitiated = true)
            if (next == null) {
                attempt = null
                emit(UiEvent.Message(R.string.failover_all_down)); return@launch
            }
            start(next, a)
        }
    }

    /**
     * Interference notice: adaptive anti-DPI at level 3 + fragmentation with
     * fixed values if it was off, then reconnect to [server].
     */
    fun tuneAndRetry(server: Server) {
        settings.adaptiveAntiDPI = true
        settings.antiDPILevel = 3
        // Fragment values are set only when fragmentation was off; values already set stay.
        if (!settings.enableFragment) {
            settings.enableFragment = true
            settings.fragmentLength = "100-200"
            settings.fragmentInterval = "10-20"
        }
        connect(server)
    }

    /**
     * "Only Cloudflare WARP" mode: runs through [warp], replacing any running
     * connect job.
     */
    fun connectWarpOnly(warp: WarpService) {
        job?.cancel()
        job = scope.launch { connectWarpOnlyCoroutine(warp) }
    }

    fun connectBest() {
        val permIntent = vpn.permissionIntent()
        if (permIntent != null) {
            pendingAfterPermission = null; pendingAuto = true; pendingBest = true
            emit(UiEvent.NeedsPermission(permIntent)); return
        }
        job?.cancel(); setNotice(null)
        job = scope.launch {
            gaveUp = null
            val a = Attempt(true)
            attempt = a
            val target = findBest(a.tried, userInitiated = true) ?: run {
                attempt = null
                emit(UiEvent.Message(R.string.auto_server_not_found)); return@launch
            }
            start(target, a)
        }
    }

    /** The caller reports the VPN permission answer. */
    fun onPermissionResult(granted: Boolean) {
        if (granted && pendingAuto) {
            pendingAuto = false
            // Both paths check the permission again, so a grant revoked in between asks once more.
            if (pendingBest) { pendingBest = false; connectBest() } else connect(pendingAfterPermission)
        } else { pendingAuto = false; pendingBest = false }
    }

    /**
     * Pauses a live tunnel for [minutes].
     */
    fun pause(minutes: Int) {
        // Only a live tunnel can be paused.
        if (vpn.state.value.isLive) {
            settings.pauseMinutes = minutes
            vpn.pause(minutes)
        }
    }

    fun resume() { if (vpn.state.value.isPaused) vpn.resume() }

    fun disconnect() {
        job?.cancel()
        // Otherwise a pending network recheck could start a failover after the user disconnected.
        recheck?.cancel()
        gaveUp = null
        attempt?.timeout?.cancel()
        attempt = null
        _finding.value = false
        _exitCountry.value = null
        ping.activeServerId = null
        vpn.disconnect()
    }

    fun cancel() = disconnect()

    /** Manual choice — always just the chosen one. On a live tunnel, reconnect
     *  immediately when [reconnect] is set. */
    fun select(server: Server, reconnect: Boolean) {
        settings.selectedGroup = ""   // a single pick always wins over any group
        settings.selectedServerId = server.id
        if (reconnect && vpn.state.value.isActive) connect(server)
    }

    /** Let the mode choose inside this group. */
    fun selectGroup(key: String, autoReconnect: Boolean) {
        if (ServerGroups.members(repo.visible.value, key).isEmpty()) return
        settings.selectedGroup = key
        // Keep the saved server inside the group, so leaving the mode lands on
        // something visible.
        if (ServerGroups.members(repo.visible.value, key).none { it.id == settings.selectedServerId }) {
            // The group was checked non-empty above, so first() has a member to return.
            settings.selectedServerId = ServerGroups.members(repo.visible.value, key).first().id
        }
        if (autoReconnect && vpn.state.value.isActive) connect()
    }

    /** Reconnects the live tunnel to its own server, so a rebuilt config takes effect. */
    fun reconnect() {
        val server = repo.server(vpn.state.value.serverId) ?: return
        connect(server)
    }

    /** New geo files change the live config (see [VpnController.reloadReportingNow]): the user
     *  is told why the tunnel is about to be rebuilt. */
    fun regenerateForGeoDegrade() {
        HLog.i("Connect", "new geo files — rebuilding the tunnel's config")
        emit(UiEvent.Message(R.string.settings_reapplying))
    }

    /**
     * Settings changed since the tunnel was connected: reconnect to the same
     * server to apply them, with a message so the user sees why.
     */
    fun reapplyIfNeeded() {
        if (!vpn.settingsChangedSinceConnect()) return
        val server = repo.server(vpn.state.value.serverId) ?: return
        emit(UiEvent.Message(R.string.settings_reapplying))
        connect(server)
    }

    /**
     * Auto-connect on app launch: if the mode allows the current net type
     * and there is something to connect to — go. Only when the VPN permission
     * is already granted ([VpnController.permissionIntent]==null), so no
     * dialog pops up on a cold launch.
     */
    fun autoConnectOnLaunch() {
        if (vpn.state.value.isActive) return
        val mode = settings.autoConnectMode
        if (mode == AutoConnectMode.OFF) return
        if (repo.visible.value.isEmpty()) return
        val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as android.net.ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // With no active network the capabilities are null. Both flags are then false, and only
        // ALWAYS proceeds.
        val onWifi = caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true ||
            caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) == true
        val onCellular = caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val allowed = when (mode) {
            AutoConnectMode.ALWAYS -> true
            AutoConnectMode.WIFI_ONLY -> onWifi
            AutoConnectMode.CELLULAR_ONLY -> onCellular
            AutoConnectMode.OFF -> false
        }
        // If the permission is not granted yet, skip rather than prompt on launch.
        if (!allowed || vpn.permissionIntent() != null) return
        val type = settings.autoConnectType
        HLog.i("Connect", "auto-connect on launch (${mode.key}, ${type.key})")
        when (type) {
            // Continue with what stopped: connect() resolves the selected server as usual.
            AutoConnectType.LAST_USED -> connect()
            AutoConnectType.LOWEST_DELAY -> connectBest()
            AutoConnectType.RANDOM ->
                connect(candidates(emptySet()).randomOrNull())
        }
    }

    /** Detect the home country off the main thread — once known,
     *  auto-select warns when everything left is in it. */
    fun refreshHomeCountry() {
        scope.launch(Dispatchers.IO) { Region.detectHome(settings) }
    }

    // ---- automatics ----

    /**
     * Candidate pool: visible, not excluded (failover), not from a blocked
     * subscription, not a placeholder, runnable, and not in an auto-excluded
     * country.
     */
    private fun candidates(exclude: Set<String>): List<Server> {
        val excluded = if (settings.connectMode == ConnectMode.COUNTRY || activeGroup() != null) {
            // COUNTRY has its own whitelist; a group IS the selection. The user's
            // auto-exclude list would undercut both.
            emptySet()
        } else settings.autoExcludedCountries
        return repo.visible.value.filter { s ->
            s.id !in exclude && !isBlocked(s) && !SubState.isPlaceholder(s) &&
                canRun(s) && s.country.uppercase(Locale.ROOT) !in excluded
        }
    }

    /** Can the tunnel actually carry this server? Not if CorePolicy rejects it,
     *  and Naive only when the core supports it. */
    private fun canRun(s: Server): Boolean {
        if (CorePolicy.rejectionReason(s) != null) return false
        return s.protocolType != "Naive" || XrayCore.naiveSupported
    }

    /**
     * Evidence for the ranker, taken from the ping cache: a failed ping counts
     * as FAILED for [FAILED_MEMORY_MS], an unverified reply as reachable
     * without a number.
     */
    private fun evidence(s: Server, now: Long): Pair<AutoSelect.Evidence, Int?> {
        val r = ping.cached(s.id) ?: return AutoSelect.Evidence.UNKNOWN to null
        val ms = r.delayMs
        return when {
            // For example, a ping that failed 9 minutes ago is FAILED, one that failed 11 minutes
            // ago is UNKNOWN.
            ms == null -> if (now - r.timestamp < FAILED_MEMORY_MS) AutoSelect.Evidence.FAILED to null
                          else AutoSelect.Evidence.UNKNOWN to null
            r.isUnverified -> AutoSelect.Evidence.REACHABLE to null   // deliberately not a number
            else -> AutoSelect.Evidence.VERIFIED to ms
        }
    }

    /**
     * The picker: the current mode's ranker over evidence. Pure — the caller
     * decides what to do with the order.
     */
    private fun rank(
        pool: List<Server>,
        exclude: Set<String>,
        userInitiated: Boolean,
        policy: SelectionStrategy = strategy(),
    ): List<Server> {
        val now = System.currentTimeMillis()
        val kind = currentNetKind().key
        val ctx = AutoSelect.Context(
            now = now,
            exclude = exclude,
            home = settings.homeCountry,
            lastGoodId = settings.lastGoodId(kind),
            lastGoodAt = settings.lastGoodAt(kind),
            coolingUntil = CoolDownUntil(coolDown),
            ignoreCooldown = userInitiated,
        )
        val order = repo.visible.value.withIndex().associate { it.value.id to it.index }
        val byId = pool.associateBy { it.id }
        val candidates = pool.map { s ->
            val (ev, ms) = evidence(s, now)
            // Servers missing from the visible list sort after every visible one.
            AutoSelect.Candidate(s.id, s.country, order[s.id] ?: Int.MAX_VALUE, ev, ms,
                mbps = ping.freshThroughput(s.id, now)?.mbps, group = ServerGroups.keyOf(s))
        }
        // Ids that the strategy returns but that are not in the pool are dropped.
        return policy.rank(candidates, ctx).mapNotNull { byId[it.id] }
    }

    /**
     * Picks the server to connect to:
     *  1) Nothing has worked on any network yet and a panel subscription asks
     *     for no sorting → its first server in list order.
     *  2) The top of the ranking is this network's fresh last-good server → take it.
     *  3) No measurement at all → ping the pool first; stale results → a
     *     background re-ping.
     *  4) Strategies that want throughput probe the top candidates.
     *  5) Warn when every candidate is in the home country.
     *
     * [userInitiated] is asked by the caller, never inferred from the state.
     */
    private suspend fun findBest(exclude: Set<String>, userInitiated: Boolean = false): Server? {
        val group = activeGroup()
        val pool = withReserve(candidates(exclude).filter { group == null || ServerGroups.keyOf(it) == group })
        if (pool.isEmpty()) return null

        // This applies only to a user-started pick outside a group, and only while no network has
        // a last-good server.
        if (userInitiated && group == null) {
            val noLastGood = NetKind.entries.all { settings.lastGoodId(it.key) == null }
            if (noLastGood) {
                // The first subscription with panel features whose sort directive is "without"
                // wins, and its servers are taken in pool order.
                val unsorted = repo.subscriptions.value.firstOrNull {
                    it.panelFeatures.isNotEmpty() &&
                        it.directive("subscriptions-sort-type")?.trim()?.lowercase(Locale.ROOT) == "without"
                }
                // If that subscription has no server in the pool, the ranking decides.
                if (unsorted != null) pool.firstOrNull { it.subscriptionId == unsorted.id }?.let { return it }
            }
        }

        val now = System.currentTimeMillis()
        var ranked = rank(pool, exclude, userInitiated)

        // The last-good server of this network, fresh and on top, is the answer.
        val kind = currentNetKind().key
        val fast = ranked.firstOrNull()?.id?.let {
            // Fresh means saved less than 30 minutes ago. A server saved 10 minutes back gives
            // 600_000 ms, which is inside 0 until 1_800_000. A timestamp of 0 or one in the future
            // falls outside the range, so the full path runs.
            it == settings.lastGoodId(kind) && now - settings.lastGoodAt(kind) in 0 until Constants.AutoConnect.FAST_PATH_TTL_MS
        } ?: false
        if (!fast) {
            val hasMeasurements = pool.any { ping.cached(it.id)?.delayMs != null }
            // A server with no cached ping counts as stale, as does one pinged more than 60 s ago.
            val stale = pool.any { s -> ping.cached(s.id)?.let { now - it.timestamp > Constants.Ping.FRESH_AGE_MS } ?: true }
            // Only successful pings count here. A pool whose pings all failed is treated as cold
            // and pinged again in the foreground.
            if (!hasMeasurements) {
                // Cold start: the selector has nothing TO rank on yet.
                _finding.value = true
                // join() holds this pick until the sweep ends. The finally clears the spinner even
                // when the job is cancelled.
                try { ping.pingAll(pool).join() } finally { _finding.value = false }
                ranked = rank(pool, exclude, userInitiated)
            }
            // Stale results get a background re-ping — while connected only if the
            // strategy wants it.
            else if (stale && !ping.isRunning &&
                (strategy().backgroundResweepWhileConnected || vpn.state.value.status != VpnStatus.CONNECTED)
            ) ping.pingAll(pool)
        }

        if (userInitiated && strategy().wantsThroughput) {
            probeThroughput(pool, exclude)
            ranked = rank(pool, exclude, userInitiated)   // the top may have changed
        }

        val survivor = ranked.firstOrNull() ?: return null
        val home = settings.homeCountry
        // Warn only when the whole ranking is home-country servers. A picked group suppresses the
        // warning.
        if (group == null && home != null && survivor.country.uppercase(Locale.ROOT) == home &&
            ranked.all { it.country.uppercase(Locale.ROOT) == home }
        ) emit(UiEvent.Message(R.string.warn_all_home))
        return survivor
    }

    /**
     * Measures throughput of the top untested Xray candidates, so the ranking
     * can use it.
     */
    private suspend fun probeThroughput(pool: List<Server>, exclude: Set<String>) {
        // ProbeGuard decides whether probing is acceptable right now.
        ProbeGuard.current(context).let { v ->
            if (v != ProbeGuard.Verdict.OK) {
                HLog.i("Connect", "throughput probes skipped: ${v.name}"); return
            }
        }
        // The caller's value is restored, since findBest may already be showing the spinner.
        val was = _finding.value
        _finding.value = true
        try {
            // Let a running ping sweep finish first.
            ping.awaitSweep(30_000)
            // Probe targets come from the plain auto ranking, not the current strategy. Probes run
            // one after another, each given CINEMA_PROBE_MS.
            rank(pool, exclude, userInitiated = true, policy = AutoStrategy)
                .filter { it.runsOnXray && ping.freshThroughput(it.id) == null }
                .take(CINEMA_PROBES)
                .forEach { s ->
                    val r = withContext(Dispatchers.IO) {
                        ping.measureThroughput(s, maxMs = CINEMA_PROBE_MS)
                    }
                    HLog.i("Connect", "cinema probe ${s.name}: " + (r?.let { "%.1f Mbit/s, ttfb %d ms".format(it.mbps, it.latencyMs) } ?: "no result"))
                }
        } finally { _finding.value = was }
    }

    /** Whether the server's subscription is blocked. */
    private fun isBlocked(server: Server): Boolean =
        repo.subscription(server.subscriptionId)?.isBlocked == true

    private suspend fun start(server: Server, a: Attempt) {
        // Last line of defense: even if the server entered the pool before the
        // source became blocked (or a manual choice bypassed candidates()).
        repo.subscription(server.subscriptionId)?.takeIf { it.isBlocked }?.let { sub ->
            attempt = null; _finding.value = false
            val reason = sub.subStateReason?.takeIf { it.isNotBlank() }
                ?: context.getString(SubStateText.reason(sub.subState))
            emit(UiEvent.Message(R.string.sub_blocked_connect, reason)); return
        }
        // These are reset per try, so a retry of the same server can fail again and report its own
        // duration.
        a.tried.add(server.id)
        a.current = server.id
        a.failureHandled = false
        a.settled = false
        a.startedAt = System.currentTimeMillis()
        // Saved before connecting, so the choice persists even if this try fails.
        settings.selectedServerId = server.id
        _exitCountry.value = null   // the new tunnel's exit isn't verified yet
        a.timeout?.cancel()

        val sub = repo.subscription(server.subscriptionId)
        when (val res = withContext(Dispatchers.IO) { vpn.connect(server, sub) }) {
            is VpnController.ConnectResult.Started -> a.timeout = scope.launch {
                // connectionTimeout is in seconds: a value of 15 waits 15_000 ms.
                delay(settings.connectionTimeout * 1000L)
                val st = vpn.state.value
                // A timeout left from a replaced attempt does nothing, and so does one whose
                // tunnel moved to another server or came up.
                if (attempt === a && st.serverId == server.id && st.status != VpnStatus.CONNECTED) {
                    HLog.w("Connect", "${server.name}: not up after ${settings.connectionTimeout}s")
                    emit(UiEvent.Message(R.string.status_connect_timeout))
                    onFailure(server, "timeout")
                }
            }
            is VpnController.ConnectResult.NeedsPermission -> vpn.permissionIntent()?.let {
                pendingAfterPermission = server; pendingAuto = true; pendingBest = false
                emit(UiEvent.NeedsPermission(it))
            }
            is VpnController.ConnectResult.Failed -> {
                HLog.w("Connect", "${server.name}: ${res.reason}")
                onFailure(server, res.reason)
            }
        }
    }

    /** Raw tunnel state → connect/verify/failover. */
    internal fun onState(s: VpnState) {
        // Tell the pinger which server carries the live tunnel, if any.
        ping.activeServerId = if (s.isLive) s.serverId else null
        // Tunnel gone → the exit country no longer applies.
        if (!s.isActive) _exitCountry.value = null

        // While paused, the active-server and exit-country updates above still apply, but nothing
        // below runs: no verification and no failover.
        if (s.isPaused) return

        val a = attempt
        if (a == null) {
            // Not a connect attempt (autostart, tile…) — look up the exit anyway,
            // unless the server is known not to run on Xray.
            if (s.status == VpnStatus.CONNECTED && exitCheckedFor != s.connectedAt) {
                exitCheckedFor = s.connectedAt
                val srv = repo.server(s.serverId)
                // An unknown server id still gets the lookup. Only a server known not to run on
                // Xray is skipped.
                if (srv == null || srv.runsOnXray) scope.launch {
                    _exitCountry.value = withContext(Dispatchers.IO) { onStateExitCountry() }
                }
            }
            // Surface interference that happened outside a connect attempt too:
            // an autostart into a blocked network, the tile, a crash.
            adoptRestoredState(s)
            // A blocking error outside an attempt starts its own failover — unless
            // the ladder for this server was just exhausted.
            if (s.status == VpnStatus.ERROR && s.blocking && s.error != HammerVpnService.ERROR_NO_PERMISSION) {
                val failed = repo.server(s.serverId) ?: return
                val done = gaveUp
                // Within 600_000 ms (10 minutes) of the ladder ending on this server, a repeat
                // error does not start another story.
                if (done != null && done.first == failed.id &&
                    System.currentTimeMillis() - done.second < GIVE_UP_QUIET_MS) return
                // startedAt stays 0 here, so reportAttempt sends a duration of 0.
                val owned = Attempt(true).also { it.tried.add(failed.id); it.current = failed.id }
                attempt = owned
                onFailure(failed, s.error)
            }
            return
        }

        when (s.status) {
            // CONNECTED can be emitted more than once for one tunnel. Comparing connectedAt
            // verifies each tunnel only once.
            VpnStatus.CONNECTED -> if (a.verifiedAt != s.connectedAt) {
                a.verifiedAt = s.connectedAt; verify(s, a)
            }
            VpnStatus.ERROR -> if (s.error != HammerVpnService.ERROR_NO_PERMISSION) repo.server(s.serverId)?.let {
                if (a.settled) {
                    // The tunnel was alive and dropped now — treat it as a fresh
                    // failure story with its own ladder.
                    a.timeout?.cancel()
                    // A fresh Attempt restarts the tried set, the DPI bump count and the failover
                    // budget for this drop. Its startedAt stays 0, so the failure report carries a
                    // duration of 0.
                    attempt = Attempt(a.auto).also { f -> f.tried.add(it.id); f.current = it.id }
                }
                onFailure(it, s.error)
            }
            else -> {}
        }
    }

    /** First verified traffic through this tunnel — the earned memory for its network. */
    private fun recordGood(server: Server, a: Attempt) {
        // Only the first verified tunnel of an attempt is reported and noted. Later calls still
        // refresh the cooldown and last-good memory.
        if (!a.settled) {
            reportAttempt(server, a, ok = true, reason = null)
            noteWorked(server)   // reserve servers may be hidden again
        }
        a.settled = true
        if (_notice.value != null) setNotice(null)
        coolDown.recordSuccess(server.id)
        settings.setLastGood(currentNetKind().key, server.id, System.currentTimeMillis())
    }

    /**
     * Post-connect verification: up to three exit lookups through the tunnel,
     * 2.5 s apart. An exit found → good. None found → with connectivity
     * verification on, one more traffic probe decides between good and a
     * failover; otherwise the tunnel is trusted.
     */
    private fun verify(s: VpnState, a: Attempt) {
        a.timeout?.cancel()
        // This keeps onState's no-attempt branch from starting a second lookup for this same
        // tunnel.
        exitCheckedFor = s.connectedAt   // mark as already checked before the lookup
        // A server that doesn't run on Xray counts as good right away, no external calls.
        val srv = repo.server(s.serverId)
        if (srv != null && !srv.runsOnXray) { recordGood(srv, a); return }
        scope.launch {
            // A null in one round isn't a verdict — only all three rounds empty is.
            var verdict: String? = null
            repeat(3) { round ->
                if (verdict == null && a === attempt) {
                    if (round > 0) delay(2_500)
                    verdict = withContext(Dispatchers.IO) { verifyExitCountry() }
                }
            }
            if (attempt !== a) return@launch   // the user started another connect — this is stale
            val now = vpn.state.value
            if (now.serverId != s.serverId || now.connectedAt != s.connectedAt) return@launch

            if (verdict != null) {
                _exitCountry.value = verdict
                srv?.let { recordGood(it, a) }
                HLog.i("Connect", "verified via ${s.serverName}, exit $verdict")
                return@launch
            }
            // No exit found: one traffic probe decides before failing the server.
            if (settings.verifyConnectivity && srv != null) {
                val ms = withContext(Dispatchers.IO) { verifyPing() }
                if (attempt !== a) return@launch
                val again = vpn.state.value
                if (again.serverId != s.serverId || again.connectedAt != s.connectedAt) return@launch
                if (ms == null) {
                    HLog.w("Connect", "${s.serverName}: connected but no traffic")
                    emit(UiEvent.Message(R.string.status_no_traffic_switching))
                    onFailure(srv, "no traffic")
                } else recordGood(srv, a)
                return@launch
            }
            // Verification off: trust the tunnel.
            if (srv != null) recordGood(srv, a)
        }
    }

    /**
     * Escalation after a failure of [server]: first the anti-DPI level ramps up
     * and the same server is retried; then — in a group, or when auto-fix and
     * skipping dead servers are on — the next best server, within the failover
     * budget. Otherwise the ladder ends in [finalFailure].
     */
    private fun onFailure(server: Server, reason: String?) {
        val a = attempt ?: return
        // Failures of a server this attempt has already moved away from are ignored.
        if (a.current != server.id) return
        // A timeout and an ERROR state can both report the same start. Only the first one drives
        // the ladder, and start() resets the flag for the next try.
        if (a.failureHandled) return   // one failure = one response
        a.failureHandled = true
        a.timeout?.cancel()
        // A group counts as auto here: the pick inside it came from the ranking.
        val groupMode = activeGroup() != null

        reportAttempt(server, a, ok = false, reason = reason)
        if (noteMainFailure(server)) a.reserveBudget = true
        // A dead server gets a real cooldown, not just the tried-set that ends
        // with this attempt.
        val until = coolDown.recordFailure(server.id, System.currentTimeMillis(), if (groupMode) 300_000L else 0L)
        HLog.i("Connect", "${server.name} failed ($reason); resting until +${(until - System.currentTimeMillis()) / 1000}s")

        // Forget it as the last good server on every network.
        for (t in NetKind.entries) if (settings.lastGoodId(t.key) == server.id) settings.setLastGood(t.key, null, 0L)

        // Anti-DPI auto-mode: rung up → reconnect with the same server.
        val canAct = settings.autoFixConnection
        // At most two bumps per attempt, and never past level 3: from level 1 the ladder goes to
        // 2, then 3. The raised level is written to settings, so it outlives this attempt.
        if (canAct && settings.adaptiveAntiDPI && settings.antiDPILevel < 3 &&
            a.dpiBumps < 2 && server.runsOnXray &&
            server.protocolType != "XrayJSON" && server.protocolType != "AmneziaWG"
        ) {
            a.dpiBumps++
            settings.antiDPILevel = settings.antiDPILevel + 1
            HLog.i("Connect", "anti-DPI level → ${settings.antiDPILevel}, retrying ${server.name}")
            // The guard drops the retry when another attempt took over before this coroutine ran.
            scope.launch { if (attempt === a) start(server, a) }
            return
        }
        // Failover: a bigger budget once the reserve was switched on.
        val budget = if (a.reserveBudget) 8 else MAX_FAILOVER
        // tried already holds the first server. With MAX_FAILOVER 4, one story touches at most 4
        // distinct servers, or 8 once the reserve was switched on. Anti-DPI retries of the same
        // server don't grow the set.
        if ((groupMode || (canAct && settings.skipDeadServers)) && strategy().failoverWhenDead && a.tried.size < budget) {
            scope.launch {
                val next = findBest(a.tried)
                if (attempt !== a) return@launch
                if (next != null) {
                    HLog.i("Connect", "failover ${server.name} → ${next.name}")
                    emit(UiEvent.Message(R.string.failover_switched, next.name))
                    start(next, a)
                } else finalFailure(server, reason)
            }
        } else finalFailure(server, reason)
    }

    /**
     * Every remedy is spent: TunnelSafety decides whether the tunnel stops,
     * the user gets the matching notice and a failure event.
     */
    private fun finalFailure(server: Server, reason: String?) {
        // gaveUp starts the quiet window. From now on, onState ignores blocking errors for this
        // server for GIVE_UP_QUIET_MS, unless a new connect clears it.
        attempt?.timeout?.cancel(); attempt = null; gaveUp = Pair(server.id, System.currentTimeMillis())
        // The decision (stop the tunnel or keep it) lives in TunnelSafety.
        val st = vpn.state.value
        // TunnelSafety weighs the kill switch against the current status and blocking flag.
        val action = TunnelSafety.onLadderExhausted(settings.killSwitch, st.status, st.blocking)
        if (action == TunnelSafety.GiveUp.STOP_TUNNEL) {
            HLog.w("Connect", "${server.name}: every remedy spent — stopping the tunnel, normal network restored")
            vpn.disconnect()
        }
        // Some decisions come without a notice.
        TunnelNotice.forDecision(action, server.name, reason, System.currentTimeMillis())
            ?.let(::setNotice)
        emit(UiEvent.ConnectionFailed(server, reason))
    }

    // ---- automatic reaction to network changes ----

    /** The pending network-change recheck: one per episode. */
    private var recheck: Job? = null

    private fun currentNetKind(): NetKind = runCatching {
        val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching NetKind.OTHER
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetKind.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetKind.CELLULAR
            else -> NetKind.OTHER
        }
    }.getOrDefault(NetKind.OTHER)

    private fun watchNetwork() {
        // Without a ConnectivityManager there is no watcher, and network changes never trigger a
        // recheck.
        val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // The default-network callback covers handovers (Wi-Fi↔cellular) and
        // wake-ups alike; a burst of callbacks is debounced by the recheck itself.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Callbacks arrive off the main thread. Launching into scope moves lastNetwork and
                // recheck onto it.
                scope.launch { onNetworkAvailable(network) }
            }
            override fun onLost(network: Network) {
                scope.launch {
                    // Losing an older network keeps the newer one recorded.
                    onNetworkLost(network)
                    recheckAfterNetworkChange()
                }
            }
        }
        // Registration can throw. Without it everything else still works, only without network
        // rechecks.
        try { cm.registerDefaultNetworkCallback(cb) }
        catch (e: Throwable) { HLog.w("Connect", "network watcher unavailable: ${e.javaClass.simpleName}") }
    }

    internal var lastNetwork: Network? = null

    /**
     * The network moved (handover, wake, reappeared after a loss). Debounced, so
     * one episode checks the tunnel once, in its final state.
     */
    internal fun recheckAfterNetworkChange() {
        // A newer network event replaces the pending check.
        recheck?.cancel()
        // Only when the user allows switching away from dead servers.
        if (!settings.autoFixConnection || !settings.skipDeadServers || !strategy().failoverWhenDead) return
        recheck = scope.launch {
            delay(NET_SETTLE_MS)   // debounce: the final state across bursts
            val st = vpn.state.value
            val live = attempt
            if (!st.isLive) return@launch
            // A connect is in progress (an unsettled attempt) — leave it alone.
            if (live != null && !live.settled) return@launch
            val server = repo.server(st.serverId) ?: return@launch
            // The probes go through Xray, so other servers are not rechecked.
            if (!server.runsOnXray) return@launch
            // Two checks with a gap: one transient timeout right after a network
            // change must not fail a healthy tunnel.
            var ms = withContext(Dispatchers.IO) { recheckMsPing() }
            if (ms == null) {
                delay(3_000)
                // Worst case, a verdict takes two probes plus this 3 s gap.
                ms = withContext(Dispatchers.IO) { recheckPing() }
            }
            val now = vpn.state.value
            if (!now.isLive || now.serverId != server.id) return@launch   // left meanwhile — dropped
            if (ms != null) {
                // The tunnel works on this network — remember that.
                settings.setLastGood(currentNetKind().key, server.id, System.currentTimeMillis())
                coolDown.recordSuccess(server.id)
                return@launch
            }
            HLog.w("Connect", "${server.name}: no traffic after a network change")
            emit(UiEvent.Message(R.string.status_no_traffic_switching))
            // A seed attempt holding this server makes onFailure accept it, and keeps it out of
            // findBest.
            val failoverSeed = Attempt(true).also { it.tried.add(server.id); it.current = server.id }
            attempt = failoverSeed
            onFailure(server, "network change")   // failover to a server that works on the new network
        }
    }
}
