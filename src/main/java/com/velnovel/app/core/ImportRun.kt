package com.velnovel.app.core

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.Ssconf
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.sub.StartKeys
import com.velnovel.app.core.sub.SubscriptionService
import com.velnovel.app.core.xray.XrayCore

/**
 * Imports pasted or scanned text: a deep link (servers, subscription or ssconf), a foreign
 * subscription format, raw Xray JSON configs, a list of subscription URLs, or plain server links.
 */
class ImportRun(
    private val raw: String,
    private val importer: Importer,
) {
    suspend fun run(): Importer.Result {
        // The text is trimmed again after a leading BOM is stripped, so whitespace that follows the
        // BOM cannot make the prefix checks below miss.
        var text = raw.trim().removePrefix("\uFEFF").trim()
        if (text.isEmpty()) return Importer.Result.Nothing

        val link = DeepLinks.parse(text)
        // Server links in a deep link replace the text and fall through to the generic paths
        // below.
        if (link is LinkAction.ImportServers) text = link.text.trim()

        if (link is LinkAction.AddSubscription) {
            // Start keys bundled with the link are added as servers right away.
            val startKeys = link.startKeys.mapNotNull { key ->
                Server.fromLink(StartKeys.labelled(key, importer.startLabel()))
            }
            startKeys.forEach { importer.repo.addServer(it) }
            if (startKeys.isNotEmpty()) importer.subs.rememberStartKeys(link.url, startKeys.map { it.link })
            val r = importer.addSub(link.url, link.name, link.branding, keepIfUnreachable = startKeys.isNotEmpty(), signKey = link.signKey, mirrors = link.mirrors)
            // A reachable subscription makes the bundled keys redundant, so they are forgotten.
            if (r is Importer.Result.Subscription) importer.subs.dropStartKeys(link.url, null)
            // Keep the keys only when the subscription is unreachable.
            if (r is Importer.Result.Failed && !r.unreachable) importer.subs.rememberStartKeys(link.url, emptyList())
            // Keys stay remembered only here, and the caller gets the id of the first start key's
            // server so it can be used while the subscription is unreachable.
            if (r is Importer.Result.Failed && r.unreachable && startKeys.isNotEmpty()) {
                val id = importer.repo.servers.value.firstOrNull { it.link == startKeys.first().link }?.id
                return r.copy(bootstrapServerId = id)
            }
            return r
        }

        if (link is LinkAction.ResolveSsconf) {
            val cfg = Ssconf.resolve(text)
                ?: return Importer.Result.Failed("ssconf")
            val s = Server.fromLink(cfg.ssUrl, name = cfg.name)?.copy(
                isOutline = true,
                outlinePrefix = cfg.prefix,
                ssconfSource = text,
            ) ?: return Importer.Result.Failed("ssconf")
            val added = importer.repo.addServer(s)
            // A duplicate that addServer rejects yields Servers(0) rather than a failure.
            return Importer.Result.Servers(if (added) 1 else 0)
        }

        // Convert a foreign subscription format when one is recognised.
        XrayCore.convertForeignSubscription(text)?.let { text = it }

        // Raw Xray JSON config(s): each parsed config is added as a server.
        if (text.startsWith("{") || text.startsWith("[")) {
            val cfgs = ConfigParser.parseXrayJsonConfigs(text)
            // An empty parse falls through, so text starting with a bracket can still import as
            // links.
            if (cfgs.isNotEmpty()) {
                val added = cfgs.count { importer.repo.addServer(Server.fromXrayJson(it, null)) }
                return Importer.Result.Servers(added)
            }
        }

        // Only subscription URLs, one per line: add each one and report the last result.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isNotEmpty() && lines.all { it.startsWith("http://") || it.startsWith("https://") }) {
            var last: Importer.Result = Importer.Result.Nothing
            // Earlier results are discarded; only the last URL's outcome is returned.
            for (u in lines) last = importer.addSub(u, null)
            return last
        }
        val n = importer.subs.importText(text)
        if (n > 0) return Importer.Result.Servers(n)
        // Recognised but unimportable text reports zero servers instead of Failed.
        if (ConfigParser.detectProtocol(text) != null || ConfigParser.isAmneziaWgConfig(text)) {
            return Importer.Result.Servers(0)
        }
        return Importer.Result.Failed(null)
    }
}
