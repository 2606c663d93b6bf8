package com.velnovel.app.vpn

import android.content.Context
import android.content.Intent
import com.velnovel.app.HammerApp
import com.velnovel.app.core.geo.GeoAssets
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.sub.RoutingProfile
import com.velnovel.app.core.xray.BuildOptions
import com.velnovel.app.core.xray.CorePolicy
import com.velnovel.app.core.xray.XrayConfigBuilder
import com.velnovel.app.platform.HelperClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drives the tunnel through the privileged helper and reports its state. */
class VpnController(private val context: Context, private val settings: Settings) {

    // State is derived from the helper's status replies (see [pollOnce]).
    private val _state = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the poller and other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // `epoch` identifies this controller instance; `seq` grows with every
    // published state.
    private var seq: Long = 0
    private val epoch: Long = System.currentTimeMillis()
    private fun publish(next: VpnState) {
        // `seq` only ever increases within one controller, and `epoch` is fixed per instance.
        // Together they order states even across controller instances.
        seq++
        _state.value = next.copy(seq = seq, epoch = epoch)
    }

    // ── Edit-while-connected ───────────────────────────────────────────────────
    // Signature of the options the RUNNING tunnel actually used, captured at
    // connect time.
    var appliedSignature: String? = null
        private set

    /** True when settings have diverged from what the running tunnel applied.
     *  False unless connected. */
    val isConnected: Boolean get() = _state.value.status == VpnStatus.CONNECTED

    fun settingsChangedSinceConnect(): Boolean =
        _state.value.status == VpnStatus.CONNECTED &&
            appliedSignature != null && appliedSignature != settings.connectionSignature

    /**
     * Written from the UI thread and from IO coroutines and read by the poller, so every thread
     * must see the latest value.
     */
    @Volatile
    private var busy = false  // a connect/disconnect RPC is in flight; poller defers
    private fun pollOnce() {
        // While a connect or disconnect call is in flight, the helper's status can lag the
        // optimistic state just published, so polling now would overwrite it.
        if (busy) return
        val r = HelperClient.status() ?: return  // helper unreachable: keep current
        val cur = _state.value
        val next = when (r.state) {
            "connected" -> cur.copy(status = VpnStatus.CONNECTED,
                connectedAt = r.since.takeIf { it > 0 } ?: cur.connectedAt,
                error = null, stale = false, pausedUntil = 0)
            "paused" -> cur.copy(status = VpnStatus.CONNECTED, error = null,
                pausedUntil = r.pausedUntil.coerceAtLeast(1))
            "connecting" -> cur.copy(status = VpnStatus.CONNECTING, pausedUntil = 0)
            "failed" -> if (cur.status == VpnStatus.DISCONNECTED && !r.blocking) cur
                else cur.copy(status = VpnStatus.ERROR, error = r.message ?: cur.error, pausedUntil = 0)
            else -> if (cur.status == VpnStatus.CONNECTING) cur  // core not spawned yet — not "disconnected"
                else cur.copy(status = VpnStatus.DISCONNECTED, connectedAt = 0, pausedUntil = 0)
        }.copy(blocking = r.blocking)
        // Follow the label the helper reports: reuse the saved id when the saved
        // name matches it, otherwise look the id up by name.
        val label = r.label
        // Only a non-disconnected tunnel follows the helper's label. When the saved name equals
        // the label, the saved id is reused; otherwise the id comes from `serverIdByName`, which
        // may yield null.
        val moved = if (next.status != VpnStatus.DISCONNECTED && label != null && label != next.serverName) {
            val id = restoreServerName()?.takeIf { it.second == label }?.first ?: serverIdByName(label)
            next.copy(serverId = id, serverName = label)
        } else if (next.serverName == null && next.status == VpnStatus.CONNECTED) {
            // Connected with no server name — fall back to the saved one.
            restoreServerName()?.let { next.copy(serverId = it.first, serverName = it.second) } ?: next
        } else next
        // Publishes only on a real change. This keeps `seq` from growing on every poll when
        // nothing moved, and avoids waking collectors.
        if (moved != cur) publish(moved)
    }

    // Polls the helper once, right away.
    fun resync() { scope.launch { runCatching { pollOnce() } } }

    init {
        scope.launch {
            while (true) {
                // A throwing poll is swallowed so that the loop keeps running.
                runCatching { pollOnce() }
                // Poll every 2s unless disconnected, every 4s when idle.
                delay(if (_state.value.status != VpnStatus.DISCONNECTED) 2000 else 4000)
            }
        }
    }

    // Maps a server name reported by the helper to a server id.
    var serverIdByName: (String) -> String? = { null }

    val lastServerId: String? get() = restoreServerName()?.first

    // Privilege on the desktop is a helper install; report it through the same
    // "needs permission" branch the UI already handles.
    fun permissionIntent(): Intent? = if (HelperClient.needsInstall()) Intent("install-helper") else null

    /** Everything [connect] would send to the helper, fully built. This only
     *  builds; it changes no state and starts nothing. */
    fun plan(server: Server, sub: Subscription? = null, geo: Boolean = true): Result<Plan> {
        // Checks run in order: a blocked subscription first, then core policy, then protocol
        // support. The first reason found becomes the failure message.
        if (sub?.isBlocked == true)
            return Result.failure(IllegalStateException(sub.subStateReason ?: "subscription is not active"))
        CorePolicy.rejectionReason(server)?.let { return Result.failure(IllegalStateException(it)) }
        // The desktop version has no AmneziaWG support.
        if (server.protocolType == "AmneziaWG")
            return Result.failure(IllegalStateException("AmneziaWG is not available in the desktop version yet"))
        val base = BuildOptions.forConnection(
            settings, server, sub, File(context.filesDir, "xray_access.log").absolutePath
        )
        val opts = if (geo) withGeo(base, server) else base
        val builder = XrayConfigBuilder(opts)
        val config = (if (server.protocolType == "XrayJSON")
            builder.buildRuntimeFromProvider(server.link)
        else
            builder.buildRuntime(server))
            ?: return Result.failure(IllegalStateException("could not build a config for ${server.protocolType}"))
        // XrayJSON profiles may bring their own tunnel DNS.
        val dns = if (server.protocolType == "XrayJSON" && settings.dnsFromJson)
            // With `dnsFromJson` set, an XrayJSON profile supplies a single DNS entry in place of
            // the preferred list.
            listOf(XrayConfigBuilder.jsonTunnelDns(server.link))
        else settings.preferredDNS
        // Bundle exactly the rule files this config names, taken from the geo tunnel dir.
        val dir = (context.applicationContext as? HammerApp)?.geo?.tunnelDir()
        // Only geo file names that both appear in the config text and exist in the tunnel dir are
        // sent. A name that is referenced but missing is dropped without notice. With no geo dir,
        // the map is empty.
        val assets = if (dir == null) emptyMap() else GeoAssets.FILE_RE
            .findAll(config).map { it.value }.toSet()
            .mapNotNull { name -> File(dir, name).takeIf { it.exists() }?.let { name to it.readBytes() } }
            .toMap()
        return Result.success(Plan(config, dns, settings.enableIPv6, settings.killSwitch, assets))
    }

    /** Resolve the .dat categories this config will reference — user routing
     *  rules, provider hints and XrayJSON profiles. Falls back to [o] when
     *  preparing the files fails. */
    private fun withGeo(o: BuildOptions, server: Server): BuildOptions {
        val app = context.applicationContext as? HammerApp ?: return o
        val geo = app.geo ?: return o
        val profile = o.routingProfile
        // User direct/block lists count only in CUSTOM mode without a routing profile. When a
        // profile is present, its own geo codes are used instead.
        val hasCustom = (o.routingMode == RoutingMode.CUSTOM && profile == null)
        return runCatching {
            val files = geo.prepare(
                site = withGeoCodes(hasCustom, o, server, profile, GeoRules.Kind.SITE),
                ip = withGeoCodes(hasCustom, o, server, profile, GeoRules.Kind.IP),
                profile = profile,
            )
            // A kind that `prepare` did not return stays null in the options, so the builder gets
            // no file for it.
            o.copy(geoSites = withGeoFile(files, GeoRules.Kind.SITE), geoIPs = withGeoFile(files, GeoRules.Kind.IP))
        }.getOrElse {
            // A failure to prepare geo files does not fail the connect; the tunnel is built
            // without the geo files.
            HLog.w("Geo", "prepare failed: ${it.message}")
            o
        }
    }

    // The server and config the running tunnel was started from; no server for WARP-only.
    private var appliedServer: Pair<Server, Subscription?>? = null
    private var appliedConfig: String? = null

    /**
     * New geo files landed: rebuilds the live tunnel's config from them and reports whether it
     * needs a reload. False when not connected, when the rebuild fails or gives the same config.
     */
    suspend fun reloadReportingNow(): Boolean = withContext(Dispatchers.IO) {
        val (server, sub) = appliedServer ?: return@withContext false
        if (!isConnected) return@withContext false
        val fresh = plan(server, sub).getOrElse {
            HLog.w("Geo", "rebuild for the new geo files failed: ${it.message}"); return@withContext false
        }
        (fresh.config != appliedConfig).also {
            HLog.i("Geo", if (it) "the new geo files change the live config" else "the live config keeps its geo files")
        }
    }

    // ── Connect ────────────────────────────────────────────────────────────────

    sealed class ConnectResult {
        object Started : ConnectResult()
        object NeedsPermission : ConnectResult()
        class Failed(val reason: String) : ConnectResult()
    }

    /** Connect to an Xray server. Non-suspend, call from UI scope. */
    fun connect(server: Server, sub: Subscription? = null): ConnectResult {
        // Without the helper nothing can start the tunnel.
        if (permissionIntent() != null) return ConnectResult.NeedsPermission
        return plan(server, sub).fold(
            onSuccess = { appliedServer = server to sub; launch(it, server.id, server.name) },
            onFailure = { ConnectResult.Failed(it.message ?: "could not build a config") },
        )
    }

    /** Connect using the WARP account (no server). */
    fun connectWarpOnly(): ConnectResult {
        if (permissionIntent() != null) return ConnectResult.NeedsPermission
        val cfg = XrayConfigBuilder(BuildOptions.from(settings, null)).buildWarpOnly()
            ?: return ConnectResult.Failed("no WARP account")
        appliedServer = null
        return launch(
            Plan(cfg, settings.preferredDNS, settings.enableIPv6, settings.killSwitch),
            null, "Cloudflare WARP",
        )
    }

    /**
     * Returns Started as soon as the coroutine is launched. The real outcome arrives through
     * `state`.
     */
    private fun launch(plan: Plan, serverId: String?, serverName: String?): ConnectResult {
        // The options this tunnel is built from — the baseline the edit-while-
        // connected detector diffs against (see [appliedSignature]).
        appliedSignature = settings.connectionSignature
        appliedConfig = plan.config
        // Set before the optimistic CONNECTING publish so that a poll running right now cannot
        // revert it to DISCONNECTED.
        busy = true
        publish(_state.value.copy(status = VpnStatus.CONNECTING, serverId = serverId,
            serverName = serverName, error = null, stale = false, pausedUntil = 0))
        saveServerName(serverId, serverName)
        HLog.i("VPN", "starting tunnel → $serverName")
        scope.launch {
            val r = runCatching {
                HelperClient.start(plan.config, plan.dns, plan.ipv6, plan.killSwitch, serverName, plan.assets)
            }.getOrElse {
                // A thrown start call becomes a failed reply, so the ERROR branch below reports it
                // the same way as a refusal from the helper.
                HelperClient.Reply(false, it.message ?: "helper unreachable", "failed", 0, null, 0, null, null)
            }
            busy = false
            // A stop/disconnect issued while start was in flight must win — a late
            // start success must not resurrect the tunnel over that intent.
            if (_state.value.serverName != serverName || _state.value.status == VpnStatus.DISCONNECTING) return@launch
            if (r.ok && r.state == "connected") {
                HLog.i("VPN", "connected via ${r.iface}")
                publish(_state.value.copy(status = VpnStatus.CONNECTED,
                    connectedAt = r.since, error = null, blocking = r.blocking))
            } else {
                HLog.w("VPN", "start failed: ${r.error}")
                publish(_state.value.copy(status = VpnStatus.ERROR,
                    error = r.error ?: r.message ?: "start failed", blocking = r.blocking))
            }
        }
        return ConnectResult.Started
    }

    fun disconnect() {
        HLog.i("VPN", "user disconnect")
        busy = true
        // Marks the state DISCONNECTING before the stop call, so a start still in flight will
        // abandon its result.
        publish(_state.value.copy(status = VpnStatus.DISCONNECTING))
        scope.launch {
            // Reports DISCONNECTED once stop returns, without reading the stop reply.
            HelperClient.stop()
            busy = false
            publish(_state.value.copy(status = VpnStatus.DISCONNECTED, connectedAt = 0,
                blocking = false, pausedUntil = 0))
        }
    }

    /**
     * Asks the helper to pause the tunnel for [minutes], then refreshes the
     * state once. Fire-and-forget: runs in the controller's scope.
     */
    fun pause(minutes: Int) {
        HLog.i("VPN", "pause ${minutes} min")
        scope.launch {
            val r = HelperClient.pause(minutes)
            // A null result means the helper could not be reached; a non-ok result carries the
            // refusal reason.
            if (r == null || !r.ok) {
                HLog.w("VPN", "pause refused: ${r?.error ?: "helper unreachable"}")
            }
            // Refresh runs even after a refused pause, and its failure is swallowed so the launch
            // never throws.
            runCatching { pollOnce() }
        }
    }

    fun resume() {
        HLog.i("VPN", "resume")
        scope.launch {
            val r = HelperClient.resume()
            if (r?.ok != true) HLog.w("VPN", "resume failed: ${r?.error ?: "helper unreachable"}")
            runCatching { pollOnce() }
        }
    }

    // Id and name of the last started tunnel, one per line.
    private val lastFile get() = File(context.filesDir, "last_tunnel.txt")

    private fun saveServerName(id: String?, name: String?): Result<Unit> = runCatching {
        // The id line is blank when id is null. A null name is written as the text "null".
        lastFile.writeText("${id ?: ""}\n$name")
    }

    private fun restoreServerName(): Pair<String?, String>? = runCatching {
        val lines = lastFile.readLines()
        // A blank id line reads back as null, which matches how `saveServerName` writes a null id.
        val id = lines.getOrNull(0)?.ifEmpty { null }
        // A file with fewer than two lines, or a failed read, gives null.
        val name = lines.getOrNull(1) ?: return null
        id to name
    }.getOrNull()

    class Plan(val config: String, val dns: List<String>, val ipv6: Boolean, val killSwitch: Boolean,
        val assets: Map<String, ByteArray> = emptyMap())

    private fun withGeoCodes(
        hasCustom: Boolean,
        o: BuildOptions,
        server: Server,
        profile: RoutingProfile?,
        kind: GeoRules.Kind,
    ): Set<String> {
        // SITE gathers the user's domain lists and IP gathers the IP lists. Outside custom mode,
        // user tags add nothing.
        val userTags = if (!hasCustom) emptyList<String>()
            else if (kind == GeoRules.Kind.SITE) o.directDomains + o.blockDomains else o.directIPs + o.blockIPs
        val providerHints = if (kind == GeoRules.Kind.SITE)
            o.providerDirectDomains + o.providerBlockDomains else o.excludedRoutes
        // XrayJSON profiles bring their own rule references.
        val jsonTags = if (server.protocolType == "XrayJSON") GeoRules.codesIn(server.link, kind)
            else emptySet<String>()
        // The wanted set is the union of user and provider tags filtered by `GeoRules.wanted`,
        // plus the profile's codes, plus any codes named in an XrayJSON link.
        return GeoRules.wanted(userTags + providerHints, kind) +
            (profile?.geoCodes(kind) ?: emptySet()) + jsonTags
    }

    private fun withGeoFile(
        files: Map<GeoRules.Kind, Pair<String, Set<String>>>,
        k: GeoRules.Kind,
    ): GeoRules.File? = files[k]?.let { GeoRules.File(it.first, it.second) }
}
