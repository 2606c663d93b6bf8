package com.velnovel.app.core.panel

import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.net.SubscriptionFetcher
import com.velnovel.app.core.store.Repository
import com.velnovel.app.core.sub.SubscriptionService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The panel networking loop: the version poll, the periodic aggregate-health send,
 * and the manual report. The loop ticks every 20s.
 */
class PanelService(
    private val repo: Repository,
    private val fetcher: SubscriptionFetcher,
    private val subscriptions: () -> SubscriptionService,
    val telemetry: PanelTelemetry,
    private val tunnelUp: () -> Boolean,
    private val foreground: () -> Boolean,
    private val network: () -> String,
) {
    private val nextPoll = HashMap<String, Long>()
    private var lastHealth = 0L
    private var loop: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start while the loop runs is a no-op, so only one loop ever ticks.
        if (loop?.isActive == true) return
        loop = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so nothing is sent within 20s of start.
                delay(TICK_MS)
                // Cancellation is rethrown so the loop stops when its scope is cancelled; any
                // other failure is swallowed so one bad tick never ends polling or health sends.
                try { tick() } catch (e: Throwable) { if (e is CancellationException) throw e }
            }
        }
    }

    /** Version polling flies only while the tunnel is up or the app is open. */
    private suspend fun tick() {
        val now = System.currentTimeMillis()
        if (!tunnelUp() && !foreground()) return
        for (sub in repo.subscriptions.value) {
            if (!sub.hasFeature("version") || sub.versionPollOff) continue
            if (sub.lastUpdated == null) continue   // no content fetched yet
            // Subs not yet polled have no entry and default to 0, so they are polled on the first
            // eligible tick.
            if (now < (nextPoll[sub.id] ?: 0)) continue
            pollVersion(sub, now)
        }
        // Health sends run at most every 15 minutes; lastHealth starts at 0, so the first tick
        // that passes the tunnel/foreground gate sends at once.
        if (now - lastHealth >= HEALTH_EVERY_MS) {
            lastHealth = now
            for (sub in repo.subscriptions.value) sendHealth(sub)
        }
    }

    private suspend fun pollVersion(sub: Subscription, now: Long) {
        val url = AppApiUrl.of(sub.activeUrl, "version") ?: return
        val res = runCatching { fetcher.appRequest("GET", url, customUserAgent = sub.customUserAgent) }
            .getOrNull()
        if (res == null) {                       // network error: quiet retry backoff
            // A network error waits a fixed five minutes, independent of the panel's poll hint.
            nextPoll[sub.id] = now + 300_000
            return
        }
        if (res.code == 404) {                   // path 404 → stop permanently
            // Only a 404 turns polling off for good, stored on the subscription itself; other
            // error codes just wait five minutes.
            repo.updateSubscriptions { list -> list.map { if (it.id == sub.id) it.copy(versionPollOff = true) else it } }
            return
        }
        if (res.code != 200) {
            nextPoll[sub.id] = now + 300_000
            return
        }
        val o = runCatching { JSONObject(res.body) }.getOrNull()
        // The panel's "poll" hint is clamped to 60..3600 seconds, so "poll": 5 waits 60s and
        // "poll": 99999 waits one hour; a missing or unparseable body falls back to 300s.
        nextPoll[sub.id] = now + ((o?.optInt("poll", DEFAULT_POLL_S) ?: DEFAULT_POLL_S)
            .coerceIn(60, 3600)) * 1000L
        val v = o?.optString("v")?.trim().orEmpty()
        // A version change on the panel triggers a full refresh of the subscription.
        if (v.isNotEmpty() && v != sub.subVersion) {
            HLog.i("Subscription", "'${sub.name}' changed on the panel — refreshing now")
            runCatching { subscriptions().refresh(sub.id) }
                .onFailure {
                    // Cancellation must escape runCatching, otherwise a cancelled tick would carry
                    // on as if refresh had failed.
                    if (it is CancellationException) throw it
                    HLog.w("Subscription", "refresh after a version change failed: ${it.message}")
                }
        }
    }

    /** True if the aggregate-health send is allowed for this sub at all. */
    fun healthAllowed(sub: Subscription?): Boolean =
        sub != null && sub.helpImprove && sub.hasFeature("health") &&
            fetcher.hasDeviceIdentity()

    /** Records one connection attempt: into the report buffer if the panel
     *  supports reports, and into the health aggregate if allowed. */
    fun onAttempt(server: Server, ok: Boolean, stage: String, error: String?, ms: Long) {
        val sub = repo.subscription(server.subscriptionId) ?: return
        // Subscriptions without panel features create no telemetry.
        if (sub.panelFeatures.isEmpty()) return
        val sid = Sid.of(server.link)
        if (sub.hasFeature("report")) {
            telemetry.recordAttempt(PanelTelemetry.Attempt(
                subscriptionId = sub.id, sid = sid, at = System.currentTimeMillis(),
                stage = stage, error = error, ms = ms))
        }
        if (healthAllowed(sub)) {
            telemetry.recordHealth(sub.id, sid, ok, stage, if (ok) ms else null)
        }
    }

    /** A measured delay counts as a success, null as a failed proxy stage. */
    fun onMeasured(server: Server, delayMs: Int?, unverified: Boolean) {
        // Unverified measurements are dropped before any lookup so they never weigh on health.
        if (unverified) return               // no proof = no health weight
        val sub = repo.subscription(server.subscriptionId) ?: return
        if (!healthAllowed(sub)) return
        telemetry.recordHealth(sub.id, Sid.of(server.link), delayMs != null, "proxy", delayMs?.toLong())
    }

    /** Builds health from the collected counters (if any) and sends it. 200, 404
     *  and 400 all drop the counters. */
    fun sendHealth(sub: Subscription) {
        if (!healthAllowed(sub) || !telemetry.hasHealth(sub.id)) return
        val url = AppApiUrl.of(sub.activeUrl, "health") ?: return
        val body = telemetry.healthJson(sub.id, network()) ?: return
        val res = runCatching { fetcher.appRequest("POST", url, body, sub.customUserAgent) }
            .getOrNull() ?: return
        // 404 and 400 drop the counters as well, so a panel that rejects or lacks the endpoint
        // does not keep getting the same aggregate resent; other codes and network errors keep
        // them for the next round.
        if (res.code == 200 || res.code == 404 || res.code == 400) telemetry.clearHealth(sub.id)
        if (res.code == 200) HLog.i("Panel", "connection results sent to '${sub.name}'")
    }

    // --- manual report ---

    /** The exact bytes a report send puts on the wire. */
    fun reportPreview(sub: Subscription, comment: String): String =
        PanelTelemetry.reportJson(SubscriptionFetcher.DEFAULT_UA, network(),
            System.currentTimeMillis() / 1000, comment, telemetry.attemptsFor(sub.id))

    sealed class ReportResult {
        data class Sent(val id: Long) : ReportResult()
        data object TooMany : ReportResult()
        data class Failed(val message: String) : ReportResult()
    }

    fun sendReport(sub: Subscription, comment: String): ReportResult {
        val now = System.currentTimeMillis()
        // The rate limit is checked before any request; noteReport only counts a send the panel
        // accepted with 200.
        if (!telemetry.reportAllowed(now)) return ReportResult.TooMany
        val url = AppApiUrl.of(sub.activeUrl, "report")
            ?: return ReportResult.Failed("URL")
        // The body is built by reportPreview, so the preview shown is exactly what is posted.
        val res = runCatching { fetcher.appRequest("POST", url, reportPreview(sub, comment), sub.customUserAgent) }
            .getOrElse { return ReportResult.Failed(it.message ?: it.javaClass.simpleName) }
        return when (res.code) {
            200 -> { telemetry.noteReport(now)
                // A missing or unparseable id in a 200 reply yields Sent(0) rather than a failure.
                ReportResult.Sent(runCatching { JSONObject(res.body).optLong("id") }.getOrDefault(0L)) }
            429 -> ReportResult.TooMany
            else -> ReportResult.Failed(
                runCatching { JSONObject(res.body).optString("error") }.getOrNull()
                    ?.ifEmpty { null } ?: "HTTP ${res.code}")
        }
    }

    companion object {
        const val DEFAULT_POLL_S = 300
        const val HEALTH_EVERY_MS = 900_000L
        private const val TICK_MS = 20_000L
    }
}
