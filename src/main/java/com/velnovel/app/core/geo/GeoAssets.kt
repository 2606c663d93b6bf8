package com.velnovel.app.core.geo

import android.content.Context
import android.content.SharedPreferences
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.net.Outside
import com.velnovel.app.core.sub.RoutingProfile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.Proxy
import org.json.JSONObject

/**
 * Geo-database downloads and the filtered files the tunnel reads:
 *
 *  - Sources: a user URL if set and valid, else the profile's URL, else the
 *    built-in defaults (mirror; upstream as a fallback).
 *  - `prepare` keeps the wanted categories that fit a global memory budget
 *    and writes them to one file per kind; the rest is left out and logged.
 *  - Entries are cached per file version, so a new file drops the old ones.
 *  - Downloads are shared: a second caller for the same URL waits for the first
 *    one instead of downloading it again.
 */
class GeoAssets(
    private val context: Context,
    private val tunnelProxy: () -> Proxy?,
    private val onChanged: () -> Unit = {},
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("geo", Context.MODE_PRIVATE)
    private val lock = Any()
    private val inFlight = HashMap<String, MutableList<(String?) -> Unit>>()

    private var cleaned = false

    /** Entries by code; codes the file doesn't have are stored as null.
     Key: "file@version|code". */
    private val cache = HashMap<String, GeoDat.Entry?>()

    class Status(
        val url: String,
        /** Set on the device, overrides the profile's suggestion. */
        val custom: Boolean,
        val updated: Long?,
        val sizeBytes: Long,
        /** Categories actually kept in the local files. */
        val codes: Map<String, Int>,
        /** Kept out by the memory budget. */
        val skipped: Map<String, Int>,
        val error: String?,
    )

    /** "" means "use the default". */
    fun customUrl(k: GeoRules.Kind): String =
        prefs.getString("url." + k.name, "") ?: ""

    fun setCustomUrl(k: GeoRules.Kind, v: String) {
        // Compared after trimming, so whitespace alone does not count as a change or fire
        // onChanged.
        if (v.trim() == customUrl(k)) return
        prefs.edit().putString("url." + k.name, v.trim()).apply()
        onChanged()
    }

    /** A valid custom URL first, then the profile's URL, then the built-in default. */
    fun sourceUrl(k: GeoRules.Kind, profile: RoutingProfile?): String {
        val custom = customUrl(k)
        // An invalid custom URL is ignored rather than reported, but it is still stored.
        if (valid(custom)) return custom
        val catalog = if (k == GeoRules.Kind.SITE) profile?.geositeUrl else profile?.geoipUrl
        if (catalog != null && valid(catalog)) return catalog
        return if (k == GeoRules.Kind.SITE) DEFAULT_SITE else DEFAULT_IP
    }

    private fun valid(s: String): Boolean {
        val url = runCatching { java.net.URL(s) }.getOrNull() ?: return false
        // Only http and https with a host are accepted; anything that fails to parse is invalid.
        return (url.protocol == "https" || url.protocol == "http") && !url.host.isNullOrEmpty()
    }

    private fun cacheDir(): File = File(context.cacheDir, "geo").also { it.mkdirs() }

    private fun fullFile(k: GeoRules.Kind, url: String): File =
        File(cacheDir(), k.name.lowercase() + "-" + hash(url.toByteArray()) + ".dat")

    /** Where the tunnel reads the filtered .dat files from. */
    fun tunnelDir(): File = context.filesDir

    /**
     * Builds the filtered per-kind files the tunnel reads and returns, per kind,
     * the file name and the codes it holds.
     * Categories that don't fit the memory budget are left out and a warning
     * is logged.
     * A download is started when the full file is missing or old; without the
     * file on disk the kind is skipped (`status` reports the error, a retry
     * comes later).
     */
    fun prepare(
        site: Set<String>, ip: Set<String>, profile: RoutingProfile?,
    ): Map<GeoRules.Kind, Pair<String, Set<String>>> {
        val out = HashMap<GeoRules.Kind, Pair<String, Set<String>>>()
        // Shared by both kinds, so IP categories only get what SITE has left of the budget.
        var used = 0L
        /** kind -> { source, kept: {code->entries}, skipped: {code->entries} },
         read back by `status`. */
        val status = JSONObject()

        for ((k, codes) in listOf(GeoRules.Kind.SITE to site, GeoRules.Kind.IP to ip))
            if (codes.isNotEmpty()) {
                val source = sourceUrl(k, profile)
                val full = fullFile(k, source)
                // Marked before the download starts, so that a later success can call onChanged
                // and reload what was waiting.
                if (!full.exists()) markPending(source)
                if (!full.exists() || System.currentTimeMillis() - full.lastModified() > MAX_AGE_MS)
                    download(k, source)
                // The download above runs on another thread, so a missing file is skipped now and
                // picked up by a later call.
                if (!full.exists()) continue

                synchronized(lock) {
                    val all = entries(full, codes)
                    val missing = codes - all.map { it.code }.toSet()
                    if (missing.isNotEmpty()) HLog.w(
                        TAG, full.name + " has no " + missing.sorted().joinToString(),
                    )

                    // Cheapest first: keep as many categories as fit under the
                    // budget and drop the rest.
                    val kept = ArrayList<GeoDat.Entry>()
                    val skipped = JSONObject()
                    // Sorting by count means that when the budget runs short the smallest
                    // categories are kept and the largest are dropped. For example, with 40 MB
                    // already used, a SITE category of 40,000 domains (about 12.8 MB) is skipped,
                    // while a later, smaller one may still fit.
                    for (e in all.sortedBy { it.count }) {
                        val c = cost(k, e.count)
                        if (used + c > MEMORY_BUDGET) {
                            skipped.put(e.code, e.count)
                            HLog.w(
                                TAG,
                                e.code + " left out: " + e.count + " entries (~" + (c shr 20) +
                                    " MB) over the memory budget",
                            )
                            continue
                        }
                        used += c
                        kept.add(e)
                    }

                    status.put(
                        k.name,
                        JSONObject().put("source", source)
                            .put("kept", JSONObject().apply { for (e in kept) put(e.code, e.count) })
                            .put("skipped", skipped),
                    )

                    // Nothing is kept, so the kind gets no file, but its status is still recorded.
                    if (kept.isEmpty()) return@synchronized

                    val data = ByteArrayOutputStream()
                    // Sorted by code so that the same set of categories always gives the same
                    // bytes, and therefore the same hashed name.
                    for (e in kept.sortedBy { it.code }) data.write(GeoDat.wrap(e.raw))
                    val bytes = data.toByteArray()
                    val name = "hammer-geo" + (if (k == GeoRules.Kind.SITE) "site" else "ip") + "-" +
                        hash(bytes) + ".dat"

                    // Write once: same bytes, same name, so existing files are reused.
                    val dest = File(tunnelDir(), name)
                    // Touching the date keeps a reused file out of the two-day age check in
                    // cleanUp.
                    if (dest.exists()) dest.setLastModified(System.currentTimeMillis())
                    else {
                        // Writing to a temporary name and then renaming means the tunnel never
                        // sees a half-written file under the final name.
                        val tmp = File(tunnelDir(), name + ".tmp")
                        val ok = runCatching {
                            tmp.writeBytes(bytes)
                            check(tmp.renameTo(dest))
                        }.onFailure { tmp.delete() }
                        // On failure the kind is left out of the result rather than pointing at a
                        // file that does not exist.
                        if (ok.isFailure) return@synchronized
                        HLog.i(
                            TAG,
                            name + ": " + kept.joinToString { it.code + "(" + it.count + ")" } +
                                ", " + (bytes.size / 1024) + " KB",
                        )
                    }
                    out[k] = name to kept.map { it.code }.toSet()
                }
            }
        // Left untouched when both sets are empty, so the last recorded status stays.
        if (status.length() > 0)
            prefs.edit().putString("status", status.toString()).apply()
        cleanUp()
        return out
    }

    /**
     * Entries by code for this version of the file, from the cache;
     * missing ones are parsed and added.
     * Codes the file doesn't have are cached as null, so they aren't looked up
     * again until the file changes.
     */
    private fun entries(full: File, codes: Set<String>): List<GeoDat.Entry> {
        val version = full.name + "@" + full.lastModified()
        // Drops the entries of earlier versions of this file, so the cache never holds two dates
        // of one file at once and cannot grow without bound.
        cache.keys.removeAll { it.startsWith(full.name + "@") && !it.startsWith("$version|") }
        // Only codes never looked up for this version are parsed; a code cached as null counts as
        // looked up.
        val missing = codes.filter { version + "|" + it !in cache }.toSet()
        if (missing.isNotEmpty()) {
            // A broken file must not take a correct profile down with it.
            val found = runCatching { GeoDat.extract(full.readBytes(), missing) }.getOrElse { emptyList() }
            for (c in missing) cache[version + "|" + c] = found.firstOrNull { it.code == c }
        }
        // Null entries fall out here, so the result holds only codes the file has, in the order of
        // the set.
        return codes.mapNotNull { cache[version + "|" + it] }
    }

    private fun cleanUp() {
        // Runs at most once for each instance.
        if (cleaned) return
        cleaned = true
        Thread {
            // Delete only what no config references anymore AND what's older than two days.
            val dir = tunnelDir()
            // A file counts as referenced if its name appears anywhere in the text of a .json file
            // in the directory.
            val referenced = dir.listFiles { f -> f.name.endsWith(".json") }
                .orEmpty().joinToString("") { runCatching { it.readText() }.getOrDefault("") }
            for (f in dir.listFiles().orEmpty())
                if (FILE_RE.matches(f.name) && f.name !in referenced &&
                    System.currentTimeMillis() - f.lastModified() > 48L * 3600 * 1000
                ) {
                    f.delete()
                }
            // The fixed-name files are removed as well.
            for (name in listOf("hammer-geosite.dat", "hammer-geoip.dat")) File(dir, name).delete()
        }.apply { isDaemon = true }.start()
    }

    /** Persisted set of sources whose full file hasn't been downloaded yet. */
    private fun markPending(source: String) {
        // Locks on inFlight, the same lock the download thread holds while it reads and rewrites
        // "pending", so neither update is lost.
        synchronized(inFlight) {
            val p = prefs.getStringSet("pending", emptySet()) ?: emptySet()
            if (source !in p) prefs.edit().putStringSet("pending", p + source).apply()
        }
    }

    fun status(k: GeoRules.Kind, profile: RoutingProfile? = null): Status {
        val url = sourceUrl(k, profile)
        val f = fullFile(k, url)
        val all = runCatching {
            JSONObject(prefs.getString("status", "{}")!!).optJSONObject(k.name)
        }.getOrNull()
        // Counts from another file (the source has changed since) must not be shown.
        val s = all?.takeIf { it.optString("source") == url }
        return Status(
            url, valid(customUrl(k)),
            if (f.exists()) f.lastModified() else null,
            if (f.exists()) f.length() else 0L,
            s?.optJSONObject("kept").toMap(), s?.optJSONObject("skipped").toMap(),
            prefs.getString("error." + k.name, null),
        )
    }

    /** Download the file off the main thread. */
    fun download(
        k: GeoRules.Kind, url: String, forceRefresh: Boolean = false,
        done: ((String?) -> Unit)? = null,
    ) {
        if (!valid(url)) {
            done?.invoke("bad URL")
            return
        }
        val key = k.name + "|" + url
        val tried = "tried." + hash(key.toByteArray())
        synchronized(inFlight) {
            // A download for this kind and URL is already running: the callback joins its waiters
            // instead of starting a second request.
            inFlight[key]?.let {
                done?.let(it::add)
                return
            }
            // Rate limit per URL: a continuous redraw must not turn into
            // a request loop.
            if (!forceRefresh && System.currentTimeMillis() - prefs.getLong(tried, 0) < RETRY_MS) {
                done?.invoke(null)
                return
            }
            inFlight[key] = mutableListOf<(String?) -> Unit>().also { a -> done?.let(a::add) }
        }
        // Stamped before the thread starts, so calls that arrive during the download are limited
        // too.
        prefs.edit().putLong(tried, System.currentTimeMillis()).apply()
        Thread {
            // Each candidate in turn, mirror first; the errors of all of them are kept.
            val errors = java.util.ArrayList<String>()
            var ok = false
            for (src in candidates(url)) {
                // Every candidate writes to the file named after the requested URL, not after the
                // source, so a fallback lands where prepare looks for it.
                val err = runCatching { fetch(k, src, fullFile(k, url)) }.exceptionOrNull()
                if (err == null) {
                    ok = true
                    break
                }
                errors.add((runCatching { java.net.URL(src).host }.getOrDefault(src)) + ": " +
                    (err.message ?: err.javaClass.simpleName))
            }
            val error = if (ok) null else errors.joinToString("; ")
            prefs.edit().putString("error." + k.name, error).apply()
            // After a success the rate limit is lifted, so the next unforced call may fetch again
            // at once.
            if (ok) prefs.edit().remove(tried).apply()
            if (error != null) HLog.w(TAG, k.name + " download failed: " + error)
            var resolved = false
            var retryIn = 0L
            val waiters = synchronized(inFlight) {
                val p = prefs.getStringSet("pending", emptySet()) ?: emptySet()
                if (url in p) when {
                    error == null -> {
                        prefs.edit().putStringSet("pending", p - url).apply()
                        retries.remove(url)
                        resolved = true
                    }

                    (retries[url] ?: 0).let { it < 3 } -> {
                        // Flapping wifi/DNS should self-heal; cap the attempts so a
                        // dead network can't keep the app chewing on it forever.
                        retries[url] = (retries[url] ?: 0) + 1
                        // 20s, 40s, 60s: each attempt costs a full request timeout.
                        retryIn = 20_000L * retries[url]!!
                    }
                    // Gave up: the status now shows the error.
                }
                // Removed under the lock before the callbacks run, so a new call made from a
                // callback starts a fresh download.
                inFlight.remove(key).orEmpty()
            }
            if (resolved) onChanged() // landed: now reload what was waiting for it
            if (retryIn > 0) Thread {
                Thread.sleep(retryIn)
                // Forced, so the ten-minute rate limit does not block the scheduled retry.
                download(k, url, forceRefresh = true)
            }.apply { isDaemon = true }.start()
            // Callbacks run on the download thread, not on the main thread.
            for (w in waiters) w(error)
        }.apply { isDaemon = true; name = "geo-download" }.start()
    }

    /** Automatic retries per URL; in memory only, so they reset on process death. */
    private val retries = HashMap<String, Int>()

    private fun fetch(k: GeoRules.Kind, src: String, dest: File) {
        val tmp = File(dest.parentFile, dest.name + ".part")
        // Through the tunnel when there is one, then direct.
        var last: Exception? = null
        // The tunnel proxy is tried first when there is one. Any failure, including a bad HTTP
        // status or a file that is too large, then falls through to a direct attempt.
        for (proxy in listOfNotNull(tunnelProxy(), Proxy.NO_PROXY)) {
        try {
            // Only the built-in sources are fixed outside addresses; a custom or profile URL stays.
            val fixed = src == DEFAULT_SITE || src == DEFAULT_IP || src.startsWith(UPSTREAM)
            val conn = (java.net.URL(if (fixed) Outside.url(src) else src).openConnection(proxy) as java.net.HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Hammer")
                // The gzip header is set by hand, so the stream is decompressed below only when
                // the server says so.
                setRequestProperty("Accept-Encoding", "gzip")
            }
            try {
                check(conn.responseCode in 200..299) { "HTTP " + conn.responseCode }
                val gz = conn.contentEncoding.equals("gzip", ignoreCase = true)
                (if (gz) java.util.zip.GZIPInputStream(conn.inputStream) else conn.inputStream).use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            total += n
                            // Counted after decompression, so a small gzip body cannot expand past
                            // 200 MB on disk.
                            if (total > MAX_DOWNLOAD) error("file too large")
                            out.write(buf, 0, n)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // The download is checked before it replaces the current file, so a bad response
            // leaves the old file in place.
            if (!GeoDat.looksValid(tmp.readBytes())) error("not a geo .dat file")
            // The entry cache validates entries by "file name@date", so the file must be replaced atomically:
            // another thread can be reading dest right now.
            synchronized(lock) {
                if (!tmp.renameTo(dest)) {
                    // Deleting first lets the rename succeed where it will not overwrite an
                    // existing file; between the two steps the file is briefly missing.
                    dest.delete()
                    if (!tmp.renameTo(dest)) error("cannot save")
                }
            }
            HLog.i(TAG, "downloaded " + k.name + " (" + (dest.length() / 1024) + " KB) from " + java.net.URL(src).host)
            return
        } catch (e: Exception) {
            tmp.delete()
            last = e
        }
        }
        // The last error wins, so with a proxy the direct attempt's error is the one reported.
        throw last ?: error("download failed")
    }

    companion object {
        private const val TAG = "Geo"
        /** Mirror of the upstream latest release, the default source.
        Same format, same tags. */
        const val DEFAULT_SITE = "https://mirror.example/geo/geosite.dat"
        const val DEFAULT_IP = "https://mirror.example/geo/geoip.dat"
        private const val UPSTREAM =
            "https://github.com/runetfreedom/russia-v2ray-rules-dat/releases/latest/download/"

        private const val DAY_MS = 24L * 3600 * 1000

        /** Full files older than a week are downloaded again. */
        private const val MAX_AGE_MS = 7L * DAY_MS

        /** Minimum time between unforced download attempts for the same URL. */
        private const val RETRY_MS = 10L * 60_000

        private const val MAX_DOWNLOAD = 200L * 1024 * 1024

        /** Memory budget for the categories kept across both kinds. */
        const val MEMORY_BUDGET = 48L * 1024 * 1024

        /**
         * Matches only the hashed names that prepare writes: lowercase hex, at most 16 digits, as
         * made by hash.
         */
        val FILE_RE = Regex("hammer-geo(site|ip)-[0-9a-f]{1,16}\\.dat")

        /** Estimated memory cost of a category: ~320 bytes per domain, ~170 per CIDR. */
        fun cost(k: GeoRules.Kind, items: Int): Long =
            items.toLong() * (if (k == GeoRules.Kind.SITE) 320L else 170L)

        /** The mirror and the known upstream URLs are fetched from the mirror
        with the upstream release as a fallback; any other URL is used as is. */
        fun candidates(url: String): List<String> {
            for ((ours, name) in listOf(DEFAULT_SITE to "geosite.dat", DEFAULT_IP to "geoip.dat"))
                // Matching ignores case, and all three known spellings of a source map to the same
                // two candidates.
                if (listOf(ours, UPSTREAM + name, "https://raw.githubusercontent.com/" + "runetfreedom/russia-v2ray-rules-dat/release/" + name)
                        .any { it.equals(url, ignoreCase = true) }
                ) {
                    return listOf(ours, UPSTREAM + name)
                }
            return listOf(url)
        }

        /**
         * Per byte, xor the byte and then multiply, with 64-bit wraparound. The result is printed
         * as unsigned hex without leading zeros, so it has 1 to 16 digits.
         */
        fun hash(b: ByteArray): String {
            var a = -3750763034362895579L
            for (x in b) a = (a xor (x.toLong() and 0xff)) * 1099511628211L
            return a.toULong().toString(16)
        }
    }
}

private fun JSONObject?.toMap(): Map<String, Int> =
    if (this == null) emptyMap() else keys().asSequence().associateWith { getInt(it) }
