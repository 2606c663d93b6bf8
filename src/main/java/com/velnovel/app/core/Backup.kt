/*
 * Serializes settings, subscriptions and servers without a subscription into one pretty-printed
 * JSON document tagged with a format string, and reads such a document back. Import checks the
 * tag, applies the settings as a whole, then merges subscriptions and servers into the repository
 * without replacing existing ones. It counts only the items actually added.
 */
package com.velnovel.app.core

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.store.Repository
import org.json.JSONArray
import org.json.JSONObject

object Backup {
    /**
     * Written on export and required exactly on import; any other value makes import return null.
     */
    private const val FORMAT = "hammer-backup-1"

    /** Exports preferences, subscriptions and manually-added servers (those without a
     *  subscription) as JSON. */
    fun export(settings: Settings, repo: Repository): String {
        val prefs = JSONObject().apply {
            // Null-valued settings are skipped, so they are absent from the export.
            settings.exportAll().forEach { (k, v) -> if (v != null) put(k, v) }
        }
        val subs = JSONArray().also { a -> repo.subscriptions.value.forEach { a.put(it.toJson()) } }
        val manual = JSONArray().also { a -> repo.servers.value.filter { it.subscriptionId == null }.forEach { a.put(it.toJson()) } }
        return JSONObject()
            .put("format", FORMAT)
            .put("createdAt", System.currentTimeMillis())
            .put("settings", prefs)
            .put("subscriptions", subs)
            .put("servers", manual)
            .toString(2)
    }

    /** Restore prefs, then add subscriptions whose URL isn't present yet and servers the
     *  repository accepts. Returns the number of items added, or null if the text isn't a
     *  valid backup. */
    fun `import`(text: String, settings: Settings, repo: Repository): Int? {
        val doc = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (doc.optString("format") != FORMAT) return null
        var n = 0

        doc.optJSONObject("settings")?.let { p ->
            settings.importAll(p.keys().asSequence().associateWith { p.opt(it) })
        }
        doc.optJSONArray("subscriptions")?.let { a ->
            val incoming = (0 until a.length()).mapNotNull { runCatching { Subscription.fromJson(a.getJSONObject(it)) }.getOrNull() }
            repo.updateSubscriptions { cur ->
                val fresh = incoming.filter { s -> cur.none { it.url == s.url } }
                n += fresh.size
                cur + fresh
            }
        }
        doc.optJSONArray("servers")?.let { a ->
            val incoming = (0 until a.length()).mapNotNull { runCatching { Server.fromJson(a.getJSONObject(it)) }.getOrNull() }
            for (s in incoming) if (repo.addServer(s)) n++
        }
        return n
    }
}
