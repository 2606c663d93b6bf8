package com.velnovel.app

import android.content.Context
import com.velnovel.app.core.AppLock
import com.velnovel.app.core.ConnectionCoordinator
import com.velnovel.app.core.Importer
import com.velnovel.app.core.ServerOrder
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.SmartPingEngine
import com.velnovel.app.core.SortOffer
import com.velnovel.app.core.TrafficMeter
import com.velnovel.app.core.geo.GeoAssets
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.net.BlockBypass
import com.velnovel.app.core.net.BrandingImages
import com.velnovel.app.core.net.DeviceIdentity
import com.velnovel.app.core.net.FetchResult
import com.velnovel.app.core.net.SubError
import com.velnovel.app.core.net.SubscriptionFetcher
import com.velnovel.app.core.net.WarpService
import com.velnovel.app.core.panel.PanelService
import com.velnovel.app.core.panel.PanelTelemetry
import com.velnovel.app.core.ping.PingManager
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.core.store.Repository
import com.velnovel.app.core.sub.SubscriptionService
import com.velnovel.app.core.sub.refreshSubscription
import com.velnovel.app.core.update.AppUpdater
import com.velnovel.app.core.xray.BuildOptions
import com.velnovel.app.core.xray.XrayConfigBuilder
import com.velnovel.app.platform.AppDirs
import com.velnovel.app.platform.Platform
import com.velnovel.app.platform.QuickFile
import com.velnovel.app.platform.Strings
import com.velnovel.app.ui.Navigator
import com.velnovel.app.vpn.VpnController
import com.velnovel.app.vpn.VpnStatus
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Process-wide singletons, wired once. */
class HammerApp : Context() {

    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val settings: Settings by lazy { Settings(this) }
    val repo: Repository by lazy { Repository(this) }
    val vpn: VpnController by lazy {
        VpnController(this, settings).also { it.serverIdByName = { name -> repo.servers.value.find { it.name == name }?.id } }
    }
    val ping: PingManager by lazy { PingManager(this, settings) }
    val fetcher: SubscriptionFetcher by lazy {
        SubscriptionFetcher(
            { settings.subscriptionTimeout },
            ::deviceIdentity,
            ::tunnelProxy,
            ::blockBypass,
            ::viaStartKeys,
        )
    }
    /** Fetches through a core started on the subscription's start keys; null when there are none. */
    internal fun viaStartKeys(subUrl: String, block: (Proxy) -> FetchResult): FetchResult? {
        val keys = settings.startKeys(subUrl.trim()).mapNotNull { Server.fromLink(it) }
            .filter { it.runsOnXray && !it.runsOnSingBox && it.protocolType != "XrayJSON" }
        if (keys.isEmpty()) return null
        val builder = XrayConfigBuilder(
            BuildOptions.from(settings, null).copy(
                routingProfile = null,
                siteMode = SiteRuleMode.ALL,
            )
        )
        // Stays as the placeholder only if the loop never runs, which the empty check above rules
        // out; otherwise it is replaced by the last key's failure.
        var last: Exception = java.io.IOException("no start key reached the subscription")
        for (k in keys) {
            try {
                // The first start key whose core starts and whose fetch succeeds wins; a failure
                // falls through to the next key, and after the last one the final error is
                // rethrown.
                return ping.withAppCore({ port ->
                    // The fetcher talks to the key's core through plain HTTP inbounds.
                    val first = builder.buildMultiPing(listOf(k), listOf(port))?.first
                    // With no buildable config the core gets an empty object; it is then expected
                    // not to run, and the block below reports that as an IOException.
                    if (first == null) "{}" else {
                        val cfg = JSONObject(first)
                        val ins = cfg.getJSONArray("inbounds")
                        for (i in 0 until ins.length()) {
                            // Every inbound is rewritten to plain HTTP with empty settings so that
                            // the HTTP Proxy handed to the fetcher can talk to it, whatever the
                            // builder emitted.
                            ins.getJSONObject(i).put("protocol", "http").put("settings", JSONObject())
                        }
                        cfg.toString()
                    }
                }, { running, port ->
                    if (!running) throw java.io.IOException("start key core did not start")
                    block(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                })
            } catch (e: Exception) {
                // Only a gateway error (502..504) counts against the key; any other
                // subscription error is the subscription's own answer.
                if (e is SubError && (e !is SubError.Http || e.code !in 502..504)) throw e
                HLog.w("Subscription", "start key '${k.name}' did not reach the subscription: ${e.message ?: e.javaClass.simpleName}")
                last = e
            }
        }
        throw last
    }
    fun <T> blockBypass(block: (Proxy) -> T): T =
        ping.withAppCore({ port -> BlockBypass.config(port) }, { running, port ->
            if (!running) throw IOException("block bypass core did not start")
            block(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        })
    fun tunnelProxy(): Proxy? = null
    val warp: WarpService by lazy {
        WarpService(settings, ::tunnelProxy)
    }
    val geo: GeoAssets by lazy {
        GeoAssets(this, ::tunnelProxy) {
            // A fresh geo file landed: bump the version and let a running tunnel pick it up.
            settings.geoVersion += 1
            // Cancelling first keeps at most one pending reapply, so files that land together
            // collapse into one.
            geoReapply?.cancel()
            geoReapply = appScope.launch(Dispatchers.Main) {
                // Skips the wait entirely when there is no tunnel; the bumped version is enough
                // for the next connection.
                if (!vpn.isConnected) return@launch
                // Give the new files time to settle before the core reads them again.
                delay(30.seconds)
                // Stops when the reload reports it was not needed or failed; otherwise the config
                // is rebuilt and the tunnel reconnected so the core reads the new geo files.
                if (!vpn.reloadReportingNow()) return@launch
                coordinator.regenerateForGeoDegrade()
                coordinator.reconnect()
            }
        }
    }
    internal var geoReapply: Job? = null
    val subscriptions: SubscriptionService by lazy {
        SubscriptionService(repo, fetcher, settings) { refreshed -> onSubscriptionRefreshed(refreshed) }.also { s ->
            // Id of the server the tunnel runs on, null while disconnected.
            s.liveServerId = {
                // Any state other than DISCONNECTED counts as live, including connecting, so a
                // refresh does not treat the server being dialled as unused.
                vpn.state.value.takeIf { it.status != VpnStatus.DISCONNECTED }?.serverId
            }
        }
    }
    @Volatile var appForeground: Boolean = true
    /** Client-health telemetry for the panel. */
    val panel: PanelService by lazy {
        // The telemetry state is stored as one string under "state".
        val prefs = getSharedPreferences("panel_telemetry", Context.MODE_PRIVATE)
        PanelService(
            repo = repo,
            fetcher = fetcher,
            subscriptions = { subscriptions },
            telemetry = PanelTelemetry(
                { prefs.getString("state", null) },
                { prefs.edit().putString("state", it).apply() },
            ),
            tunnelUp = { vpn.state.value.status == VpnStatus.CONNECTED },
            foreground = { appForeground },
            network = { "other" },
        )
    }
    private fun onSubscriptionRefreshed(refreshed: Subscription) {
        // Report the subscription's health after every successful refresh.
        appScope.launch(Dispatchers.IO) { panel.sendHealth(refreshed) }
        // The refresh replaced the connected server: reconnect when the selected server exists.
        val st = vpn.state.value
        // Reconnects only when the tunnel is active, its server id vanished from the repository,
        // and the selected id still resolves, so a refresh that kept the server, or left no valid
        // selection, does nothing.
        if (st.isActive && st.serverId != null
            && repo.server(st.serverId) == null
            && repo.server(settings.selectedServerId) != null
        ) {
            HLog.i("Subscription", "the connected server was replaced by the refresh \u2014 reconnecting to its successor")
            // Runs on Main because connect drives the VPN controller; the refresh callback itself
            // may arrive on any thread.
            appScope.launch(Dispatchers.Main) { coordinator.connect() }
        }
    }
    val branding: BrandingImages by lazy { BrandingImages(this, ::tunnelProxy) }
    val navigator: Navigator by lazy { Navigator() }
    val importer: Importer by lazy { Importer(repo, subscriptions) { getString(R.string.start_key_prefix) } }
    val coordinator: ConnectionCoordinator by lazy { ConnectionCoordinator(this, settings, repo, vpn, ping) }
    val traffic: TrafficMeter by lazy { TrafficMeter() }
    val smartPing: SmartPingEngine by lazy { SmartPingEngine(settings, ping, { server -> repo.subscription(server.subscriptionId) }) }
    val lock: AppLock by lazy { AppLock(settings) }
    val updater: AppUpdater = AppUpdater()
    val quick: QuickFile by lazy { QuickFile(this) }
    private val _sortOffer = MutableStateFlow<SortOffer?>(null)
    val sortOffer: StateFlow<SortOffer?> = _sortOffer
    /** Pings one server off the main thread (a server row's menu); the result is published too. */
    suspend fun pingServer(s: Server): com.velnovel.app.core.ping.PingResult =
        kotlinx.coroutines.withContext(Dispatchers.IO) { ping.pingOne(s) }
    /** The explicit user ping: an offer for the pinged subscriptions starts from its results. */
    fun userPing(servers: List<Server>) {
        if (servers.isEmpty()) return
        val targetSubs = servers.mapNotNull { it.subscriptionId }.toSet()
        // Clears any earlier offer first, so a stale one is not shown while the new ping runs.
        _sortOffer.value = null
        // The completion handler may run on the ping's thread; it only writes a StateFlow and
        // reads snapshots, so it touches no UI directly.
        ping.pingAll(servers, true).invokeOnCompletion { err ->
            // A cancelled or failed ping offers nothing.
            if (err != null) return@invokeOnCompletion
            // When the list is already sorted by ping, offering to sort it again would change
            // nothing.
            if (settings.sortOrder == SortOrder.PING) return@invokeOnCompletion
            val results = ping.results.value
            val offers = repo.subscriptions.value
                .filter { it.id in targetSubs }
                .filter { sub ->
                    ServerOrder.offerFor(repo.servers.value.filter { it.subscriptionId == sub.id }) { results[it.id]?.verifiedDelay } != null
                }
                .map { it.id }
            _sortOffer.value = if (offers.isEmpty()) null else SortOffer(offers)
        }
    }
    fun dismissSortOffer() { _sortOffer.value = null }
    /** Stores the VPN mode override ("tun" or "socks") and reapplies it to a running tunnel. */
    fun setModeOverrideAndApply(mode: String) {
        settings.vpnModeOverride = mode
        coordinator.reapplyIfNeeded()
    }
    /**
     * Offers sorting from the ping results already present, without a new ping.
     * Returns false when there is nothing to offer.
     */
    fun requestSortOffer(servers: List<Server>): Boolean {
        val r = ping.results.value
        val subs = servers.mapNotNull { it.subscriptionId }.toSet()
        val offers = repo.subscriptions.value
            .filter { it.id in subs }
            .filter { sub ->
                ServerOrder.offerFor(repo.servers.value.filter { it.subscriptionId == sub.id }) { r[it.id]?.verifiedDelay } != null
            }
            .map { it.id }
        _sortOffer.value = if (offers.isEmpty()) null else SortOffer(offers)
        return offers.isNotEmpty()
    }
    /**
     * Applies the pending offer: sorts the offered subscriptions' servers by ping
     * and marks those subscriptions as custom-ordered.
     */
    fun acceptSortOffer() {
        // Taking and clearing the offer before applying it means a second accept call finds null
        // and does nothing.
        val offer = _sortOffer.value ?: return
        _sortOffer.value = null
        val results = ping.results.value
        repo.updateServers { srv ->
            var s = srv
            for (subId in offer.subscriptionIds) {
                // Each subscription is sorted inside the running list s, so the reorders of
                // earlier subscriptions are kept when later ones are applied.
                val subset = s.filter { it.subscriptionId == subId }
                val sorted = ServerOrder.sortByPing(subset) { results[it.id]?.verifiedDelay }
                s = ServerOrder.reorderSubscription(s, subId, sorted)
            }
            s
        }
        repo.updateSubscriptions { subs ->
            subs.map { if (it.id in offer.subscriptionIds) it.copy(customOrder = true) else it }
        }
        // The manual order now holds for these subscriptions, so the global ping sort is turned
        // off to keep it from being overridden.
        settings.sortOrder = SortOrder.NONE
    }

    /** True in the VPN process. */
    var isVpnProcess: Boolean = false
        private set

    /** Wires the services together at startup. */
    fun onCreate() {
        HLog.init(this, "app")
        settings.applyGeoFragmentDefaultIfNeeded()
        Strings.setLanguage(settings.appLanguage)
        HLog.i("App", "Hammer Desktop 1.3.28 on ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
        coordinator.onAttempt = { s, ok, stage, err, ms ->
            appScope.launch(Dispatchers.IO) { coordinator.reportConnectAttempt(s, ok, stage, err, ms) }
        }
        coordinator.onReserveConnected = { serverId ->
            appScope.launch { coordinator.reserveConnected(serverId) }
        }
        // Every measured ping goes to the panel telemetry.
        ping.onMeasured = { r ->
            repo.server(r.serverId)?.let { s -> panel.onMeasured(s, r.delayMs, r.isUnverified) }
        }
        // Started after setOnMeasured is wired, so measurements from the first pings already reach
        // the panel.
        panel.start(appScope)
        // Traffic metering follows the connection state.
        appScope.launch {
            // distinctUntilChanged keeps repeated CONNECTED states from restarting the meter; only
            // real transitions start or stop it.
            vpn.state.map { it.status == VpnStatus.CONNECTED }.distinctUntilChanged()
                .collect { connected -> if (connected) traffic.start() else traffic.stop() }
        }
        quick.start()
        // Subscriptions refresh in the background: on open (every one when the setting asks for
        // it), then each whenever its provider's interval has passed, checked hourly.
        appScope.launch(Dispatchers.IO) {
            if (settings.subUpdateOnOpen) repo.subscriptions.value.forEach { subscriptions.refreshSubscription(it) }
            while (true) {
                subscriptions.refreshDue()
                delay(1.hours)
            }
        }
        // Each time the tunnel comes up: update-on-open subscriptions refresh, the coordinator
        // reapplies, and subscriptions that never loaded are retried through the tunnel.
        appScope.launch { VpnConnectedFlow(vpn.state).distinctUntilChanged().collect(TunnelUpCollector(this@HammerApp, this)) }
    }

    /** Forwards a finished connect attempt to the panel telemetry. */
    private fun ConnectionCoordinator.reportConnectAttempt(s: Server?, ok: Boolean, stage: String, err: String?, ms: Long) {
        PanelAttemptReport(this@HammerApp, s ?: return, ok, stage, err, ms).run()
    }

    /** The delayed refresh of a subscription that just connected through one of its reserve servers. */
    private suspend fun ConnectionCoordinator.reserveConnected(subscriptionId: String) =
        ReserveRefreshTask(this@HammerApp, subscriptionId).run()

    /** HWID payload — null while the option is off. */
    internal fun deviceIdentity(): DeviceIdentity? =
        if (!settings.enableHWID) null
        else DeviceIdentity(
            Platform.installationId(),
            if (AppDirs.isMac) "macOS" else "Windows",
            System.getProperty("os.version") ?: "",
            if (AppDirs.isMac) "Mac" else "PC",
        )
}
