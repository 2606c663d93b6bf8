package com.velnovel.app.platform

import com.velnovel.app.HammerApp
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Windows-only: writes <root>/quick.json with the top-ranked servers, their prepared connect
 * requests and the default settings.
 *
 * Rewritten when the visible list, the ping results or the VPN state change (debounced), and
 * only when the content actually differs. Never on other platforms.
 */
class QuickFile(private val app: HammerApp) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val file = File(AppDirs.root, "quick.json")

    fun start() {
        // start() and refresh() return early off Windows, but writeNow() writes on any platform.
        if (!AppDirs.isWindows) return
        scope.launch {
            // `debounce`: coalesce bursts of updates into a single write.
            combine(app.repo.visible, app.ping.results, app.vpn.state) { _, _, _ -> }
                .debounce(1500)
                .collect {
                    // Catching here keeps one failed write from ending the collector; later
                    // changes still trigger writes.
                    try { write() } catch (e: Throwable) {
                        HLog.w("Quick", "quick.json not written: ${e.message}")
                    }
                }
        }
    }

    /**
     * Rewrite in the background; the unchanged-content check inside [write] makes a no-op call
     * cheap. Failures are ignored.
     */
    fun refresh() {
        if (!AppDirs.isWindows) return
        // Runs on the same IO scope as the collector; [write] is synchronized, so writes sharing
        // the one temp file name never overlap.
        scope.launch { try { write() } catch (_: Throwable) {} }
    }

    /** Synchronous: writes the file and returns it. */
    fun writeNow(): File { write(); return file }

    @Synchronized
    private fun write() {
        val s = app.settings
        val ping = app.ping.results.value
        val all = app.repo.visible.value
        val last = app.vpn.lastServerId
        // Last used first, then favourites, then by measured delay (unmeasured last).
        val chosen = all.sortedWith(
            compareBy<Server>({ it.id != last }, { !it.isFavorite },
                              { ping[it.id]?.verifiedDelay ?: Int.MAX_VALUE })
        )

        val servers = JSONArray()
        for (server in chosen) {
            // Counts written entries, not candidates, so skipped servers do not use up any of the
            // MAX slots.
            if (servers.length() >= MAX) break
            // Servers that cannot be planned are skipped.
            val planned = app.vpn.plan(
                server, app.repo.subscription(server.subscriptionId), geo = false,
            ).getOrNull() ?: continue
            val config = JSONObject(planned.config)
            val request = JSONObject().put("config", config)
            // DNS is only included when it differs from the defaults.
            if (planned.dns != s.preferredDNS) request.put("dns", JSONArray(planned.dns))
            // An unmeasured server is written with ping 0, while the sort above treats it as
            // slowest.
            servers.put(
                JSONObject()
                    .put("id", server.id).put("name", server.name)
                    .put("ping", ping[server.id]?.verifiedDelay ?: 0)
                    .put("favourite", server.isFavorite)
                    .put("request", request),
            )
        }

        val doc = JSONObject()
            .put("version", 1)
            .put("notifications", true)
            .put("defaults", JSONObject()
                .put("dns", JSONArray(s.preferredDNS))
                .put("ipv6", s.enableIPv6)
                .put("killSwitch", s.killSwitch))
            .put("servers", servers)
        // "last" is omitted rather than written as null when no server has been used yet.
        if (last != null) doc.put("last", last)

        // Skip the write when the file already holds exactly this content.
        val body = doc.toString()
        // The length check runs first so a differing size skips reading the file; the length is in
        // UTF-8 bytes, matching what writeText produces by default.
        if (file.exists() && file.length() == body.toByteArray().size.toLong() &&
            file.readText() == body) return
        // Write to a temp file, then rename over the target.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(body)
        // On Windows renameTo fails when the target exists, so the old file is deleted and the
        // rename retried; a reader may briefly find no file between the two steps.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    private companion object {
        /** Maximum number of servers written to the file. */
        const val MAX = 12
    }
}
