/*
 * Keeps a bounded log of recent connection attempts, per-subscription health counters and the
 * timestamps of sent reports, with every public method serialized by @Synchronized. State is
 * rebuilt once in init from the load callback. Each mutating method then rewrites the whole
 * document through save via persist. Error text passes through scrub before it is stored and again
 * when a report body is built. reportAllowed and noteReport form a rolling-hour limit: check
 * before sending a report, and note it afterwards.
 */
package com.velnovel.app.core.panel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side telemetry: ring buffer of recent connection attempts per panel,
 * per-panel health aggregates, and the report limiter. Everything is kept
 * through the given load/save callbacks as one JSON document.
 */
class PanelTelemetry(private val load: () -> String?, private val save: (String) -> Unit) {

    data class Attempt(val subscriptionId: String, val sid: String, val at: Long, val stage: String, val error: String?, val ms: Long)

    private val attempts = ArrayList<Attempt>()
    /**
     * The key holds the sid, 1 or 0 for success, and the stage only for failures, so all successes
     * for one sid share a single entry. The array holds the count, the RTT sum and the RTT sample
     * count.
     */
    private val health = HashMap<String, HashMap<String, LongArray>>() // subId -> "sid|ok|stage" -> [n, rttSum, rttN]
    private val reportTimes = ArrayList<Long>() // epoch-ms of report attempts (rate limit)

    init {
        runCatching {
            // A null load returns early. Any parse error abandons loading midway and keeps
            // whatever was already read.
            val root = JSONObject(load() ?: return@runCatching)
            root.optJSONArray("attempts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // An empty stored error turns back into null, mirroring persist, which writes
                    // a null error as "".
                    attempts += Attempt(o.getString("sub"), o.getString("sid"), o.getLong("at"), o.getString("stage"), o.optString("error").ifEmpty { null }, o.optLong("ms"))
                }
            }
            root.optJSONObject("health")?.let { h ->
                for (sub in h.keys()) {
                    val m = HashMap<String, LongArray>()
                    val so = h.getJSONObject(sub)
                    for (key in so.keys()) so.getJSONArray(key).let { a -> m[key] = longArrayOf(a.getLong(0), a.getLong(1), a.getLong(2)) }
                    health[sub] = m
                }
            }
            root.optJSONArray("reports")?.let { for (i in 0 until it.length()) reportTimes += it.getLong(i) }
        }
    }

    @Synchronized
    fun recordAttempt(attempt: Attempt) {
        // Because the error is scrubbed before storage, persisted attempts keep only the scrubbed
        // text. A blank result is stored as null.
        attempts += attempt.copy(error = scrub(attempt.error).ifEmpty { null })
        // Drops the oldest entries so the buffer holds at most MAX_ATTEMPTS across all panels
        // combined.
        while (attempts.size > MAX_ATTEMPTS) attempts.removeAt(0)
        persist()
    }

    @Synchronized
    fun attemptsFor(subscriptionId: String): List<Attempt> =
        attempts.filter { it.subscriptionId == subscriptionId }.takeLast(MAX_REPORT_ATTEMPTS)

    @Synchronized
    fun recordHealth(subscriptionId: String, sid: String, ok: Boolean, stage: String, rttMs: Long?) {
        // Example: sid "a" failing at stage "tls" gives "a|0|tls", and a success gives "a|1|".
        val key = "$sid|${if (ok) 1 else 0}|${if (ok) "" else stage}"
        val m = health.getOrPut(subscriptionId) { HashMap() }
        val a = m.getOrPut(key) { LongArray(3) }
        a[0]++
        if (ok && rttMs != null && rttMs in 1..59_999) { a[1] += rttMs; a[2]++ }
        // Runs only once a new key pushes the map past 500, and removes one key. HashMap order
        // decides which key goes, so the removed entry may be any key, the new one included.
        if (m.size > MAX_HEALTH_KEYS) m.remove(m.keys.first())
        persist()
    }

    /** Whether health aggregates exist for this panel. */
    @Synchronized
    fun hasHealth(subscriptionId: String): Boolean = health[subscriptionId]?.isNotEmpty() == true

    /** Aggregated health JSON for this panel, or null when there is none. */
    @Synchronized
    fun healthJson(subscriptionId: String, network: String): String? {
        val m = health[subscriptionId]?.takeIf { it.isNotEmpty() } ?: return null
        val results = JSONArray()
        for ((key, v) in m) {
            val parts = key.split('|')
            // For "a|1|" the split yields a third, empty part, so stage is "".
            val sid = parts[0]; val ok = parts[1] == "1"; val stage = parts.getOrElse(2) { "" }
            results.put(JSONObject().put("sid", sid).put("ok", ok).put("n", v[0])
                .apply { if (ok) { if (v[2] > 0) put("rttMs", v[1] / v[2]) } else put("stage", stage) })
        }
        return JSONObject().put("network", network).put("results", results).toString()
    }

    @Synchronized
    fun clearHealth(subscriptionId: String) { health.remove(subscriptionId); persist() }

    /** Drops everything stored locally about this panel. */
    @Synchronized
    fun forget(subscriptionId: String) {
        health.remove(subscriptionId)
        attempts.removeAll { it.subscriptionId == subscriptionId }
        persist()
    }

    /** 5 reports per rolling hour, enforced locally. */
    @Synchronized
    fun reportAllowed(now: Long): Boolean = reportTimes.count { now - it < 3_600_000L } < MAX_REPORTS_PER_HOUR

    @Synchronized
    fun noteReport(now: Long) {
        reportTimes += now
        // Pruning entries older than one hour keeps the list small and keeps the persisted report
        // times within that window.
        reportTimes.removeAll { now - it >= 3_600_000L }
        persist()
    }

    private fun persist() {
        // Errors while building or saving are swallowed, and the in-memory state stays as it is.
        runCatching {
            val root = JSONObject()
            root.put("attempts", JSONArray().apply {
                for (a in attempts) put(JSONObject().put("sub", a.subscriptionId).put("sid", a.sid)
                    .put("at", a.at).put("stage", a.stage).put("error", a.error ?: "").put("ms", a.ms))
            })
            root.put("health", JSONObject().apply {
                for ((sub, m) in health) put(sub, JSONObject().apply {
                    for ((k, v) in m) put(k, JSONArray().put(v[0]).put(v[1]).put(v[2]))
                })
            })
            root.put("reports", JSONArray(reportTimes))
            save(root.toString())
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 120
        const val MAX_REPORT_ATTEMPTS = 30
        const val MAX_REPORTS_PER_HOUR = 5
        private const val MAX_HEALTH_KEYS = 500
        /**
         * The pattern has three alternatives: a host with a port (brackets optional), a dotted
         * IPv4 address, and a dotted name ending in two or more letters.
         */
        private val ADDR_RE = Regex("""\[?[0-9a-fA-F:.]*[0-9a-fA-F]\]?:\d{1,5}|\b\d{1,3}(\.\d{1,3}){3}\b|\b[a-zA-Z0-9-]+(\.[a-zA-Z0-9-]+)*\.[a-zA-Z]{2,}\b""")

        /**
         * Strips what looks like a server address (ip:port, IPv4, dns names)
         * from an error message, keeping the technical pattern.
         */
        fun scrub(error: String?): String {
            var s = error ?: ""
            s = ADDR_RE.replace(s, "…")
            return s.trim()
        }

        /** Report body: interpretable, compact. */
        fun reportJson(app: String, network: String, time: Long, comment: String, attempts: List<Attempt>): String =
            JSONObject().put("app", app).put("network", network).put("time", time)
                .put("comment", comment.trim().take(1000))
                .put("attempts", JSONArray().apply {
                    // The report leaves out the subscription id and cuts time to whole seconds.
                    // The error is scrubbed again and capped at 120 characters.
                    for (a in attempts) put(JSONObject().put("sid", a.sid)
                        .put("at", a.at / 1000) // seconds precision
                        .put("stage", a.stage).put("error", scrub(a.error).take(120)).put("ms", a.ms))
                }).toString(2)
    }
}
