/*
 * Downloads a proxy subscription and turns its body and response headers into a FetchResult of
 * servers plus panel metadata, and also sends app-API requests to the panel. fetch picks the route
 * (direct, the tunnel proxy, saved start keys or the local block bypass), and every attempt goes
 * through fetchOnce, which follows redirects by hand before readResponse reads a size- and
 * time-capped body. parse decodes that body, collects directives, and reads servers from Xray
 * JSON, from link lines, or from an HTML dashboard's linked configs. The companion's
 * directFailedAt map is shared by every instance and remembers which hosts recently failed over a
 * direct connection, so later fetches of those hosts try the tunnel first.
 */
package com.velnovel.app.core.net

import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.parse.Codec
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.sub.Directives
import com.velnovel.app.core.sub.SubState
import com.velnovel.app.core.xray.XrayCore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.Proxy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException

/**
 * Fetches and parses a subscription over plain HttpURLConnection.
 *
 * Requests carry `User-Agent: VelnoVel/<version> (Android)` and, when a device identity is
 * configured and no custom User-Agent is set, the device headers (X-HWID, OS, OS version, model).
 */
class SubscriptionFetcher(
    /** Timeout in seconds. */
    private val timeoutSec: () -> Int,
    /** Device identity, or null when none is configured. */
    private val device: () -> DeviceIdentity?,
    /**
     * Proxy of the running tunnel, used as a fallback route when the subscription host can't be
     * reached directly. Null disables the fallback.
     */
    private val tunnelProxy: () -> Proxy? = { null },
    /**
     * Runs the given fetch through the local block bypass. Consulted only for block-shaped failures
     * and only when the fetch allows it. Null disables it.
     */
    private val bypass: (((Proxy) -> FetchResult) -> FetchResult)? = null,
    /**
     * Runs the given fetch through one of the user's saved start keys; null when none of them got
     * through. Only consulted when the fetch allows it. Null disables it.
     */
    private val startKeys: ((String, (Proxy) -> FetchResult) -> FetchResult?)? = null,
) {
    /** [directOnly]: fetch over a direct connection only, with no fallbacks. */
    fun fetch(
        url: String,
        subscriptionId: String?,
        /** Overrides the User-Agent for this fetch; the device headers are then withheld. */
        customUserAgent: String? = null,
        /** Timeout in seconds for this call; null uses the configured one. */
        timeoutSec: Int? = null,
        /** Allows the start-key and block-bypass fallbacks for this fetch. */
        allowBypass: Boolean = false,
        directOnly: Boolean = false,
    ): FetchResult {
        val dev = device()  // read once — stable for the whole fetch
        // The {hwid} placeholder is filled only when a device identity exists; without one, the
        // URL keeps the literal placeholder and fails or succeeds as it stands.
        val target = (if (url.contains("{hwid}") && dev != null)
            url.replace("{hwid}", dev.hwid) else url)
        val u = runCatching { URL(target) }.getOrNull() ?: throw SubError.InvalidUrl
        // Only http(s) is a subscription; any other scheme is refused.
        if (u.protocol != "http" && u.protocol != "https") throw SubError.InvalidUrl
        // Plain http is allowed, but the token in the URL travels in cleartext, so log it.
        if (u.protocol == "http") {
            HLog.w("Subscription", "fetched over plaintext HTTP — the token in the URL is exposed")
        }
        // The key for directFailedAt is the lowercased host, so differently cased spellings of one
        // host share a single entry.
        val hostKey = u.host.lowercase()

        // The directOnly path makes exactly one attempt, with no retryOnce and no fallback, but
        // still updates the failure memory so later normal fetches of this host route around it.
        if (directOnly) {
            return try {
                fetchOnce(u, Proxy.NO_PROXY, dev, subscriptionId, customUserAgent, timeoutSec).also {
                    directFailedAt.remove(hostKey)             // a success clears the memory
                }
            } catch (e: IOException) {
                directFailedAt[hostKey] = System.currentTimeMillis()
                throw e
            }
        }

        val tunnel = tunnelProxy()
        // The entry's age is checked here rather than expired from the map, so a stamp older than
        // DIRECT_FAIL_MEMORY_MS just reads as not blocked until a later fetch overwrites or
        // removes it.
        val recentlyBlocked = directFailedAt[hostKey]?.let {
            System.currentTimeMillis() - it < DIRECT_FAIL_MEMORY_MS
        } == true

        // A host whose direct fetch failed within DIRECT_FAIL_MEMORY_MS goes through the tunnel first;
        // otherwise the direct attempt comes first.
        if (tunnel != null && recentlyBlocked) {
            // A tunnel-first attempt gets no retryOnce; its IOException is only logged so that the
            // direct attempt below still runs.
            try {
                return fetchOnce(u, tunnel, dev, subscriptionId, customUserAgent, timeoutSec)
            } catch (e: IOException) {
                HLog.i("Subscription",
                    "tunnel fetch failed (${e.javaClass.simpleName}) — trying direct")
                // fall through to the direct attempt
            }
        }

        try {
            // A direct failure is retried once only when isTransient accepts it; the second
            // failure, or any non-transient one, reaches the catch below.
            val r = retryOnce { fetchOnce(u, Proxy.NO_PROXY, dev, subscriptionId, customUserAgent, timeoutSec) }
            directFailedAt.remove(hostKey)  // reachable again
            return r
        } catch (e: IOException) {
            // The failure is stamped before any fallback runs, so the host counts as recently
            // blocked even when a fallback succeeds.
            directFailedAt[hostKey] = System.currentTimeMillis()

            // Tunnel fallback.
            val retryTunnel = tunnelProxy()
            // The tunnel proxy is read again because it may have come up or gone down during the
            // direct attempt. When it is present, its result or exception is final and the start
            // keys and block bypass are not tried; a host tried first through the tunnel above is
            // then tried through it a second time.
            if (retryTunnel != null) {
                HLog.i("Subscription", "direct fetch failed (${e.javaClass.simpleName}) — retrying through the tunnel")
                return retryOnce { fetchOnce(u, retryTunnel, dev, subscriptionId, customUserAgent, timeoutSec) }
            }
            // Start keys are consulted only when the caller allowed fallbacks and no tunnel proxy
            // was available.
            if (allowBypass) {
                // Saved start keys; the per-call timeout is capped at START_KEY_TIMEOUT_SEC.
                if (startKeys != null) {
                    try {
                        // The per-call timeout, when given, is used as is; otherwise the
                        // configured timeout is capped, e.g. a configured 30 gives 12 and a
                        // configured 8 stays 8.
                        val r = startKeys(url) { proxy ->
                            fetchOnce(u, proxy, dev, subscriptionId, customUserAgent,
                                timeoutSec ?: minOf(this.timeoutSec(), START_KEY_TIMEOUT_SEC))
                        }
                        // A null result means no start key got through, and control moves on to
                        // the block bypass.
                        if (r != null) {
                            HLog.i("Subscription", "fetched through a start key")
                            return r
                        }
                    } catch (ke: Exception) {
                        // A non-SubError exception, or an HTTP 502–504, is swallowed here so that
                        // the block bypass still gets a chance.
                        HLog.w("Subscription", "start keys did not reach it either: ${ke.message ?: ke.javaClass.simpleName}")
                        // A panel answer other than 502–504 is final; anything else moves on.
                        if (ke is SubError && (ke !is SubError.Http || ke.code !in 502..504)) throw ke
                    }
                }
            }

            // Local block bypass, only for a block-shaped failure.
            val attempt = bypass?.takeIf { allowBypass && BlockBypass.applies(e) }
            // The bypass runs only when it is configured, fallbacks are allowed and
            // BlockBypass.applies accepts the direct failure e.
            if (attempt != null) {
                HLog.i("Subscription", "direct fetch failed (${e.javaClass.simpleName}) — retrying through the local block bypass")
                return try {
                    attempt { p -> fetchOnce(u, p, dev, subscriptionId, customUserAgent, timeoutSec) }
                        .also { HLog.i("Subscription", "fetched through the block bypass") }
                } catch (be: Exception) {
                    HLog.w("Subscription", "block bypass failed too: ${be.message ?: be.javaClass.simpleName}")
                    // The original failure is reported when the bypass failed outside the panel or the
                    // panel answered 502–504; any other panel answer is reported as it is.
                    throw when {
                        // For example, a bypass that ends in a socket error rethrows the direct
                        // failure e, while one where the panel answered 404 rethrows that
                        // SubError.Http(404).
                        be !is SubError -> e
                        be is SubError.Http && be.code in 502..504 -> e
                        else -> be
                    }
                }
            }

            // The direct attempt's exception is rethrown when no fallback applied or when the
            // start keys returned null and no bypass was tried.
            throw e
        }
    }

    /**
     * Retries [block] exactly once after a short pause, and only for a failure that looks transient
     * (see [isTransient]).
     */
    private fun <T> retryOnce(block: () -> T): T = try {
        // The block is run a second time from scratch, so it must not depend on state left by the
        // first run.
        block()
    } catch (e: Exception) {
        if (!isTransient(e)) throw e
        HLog.w("Subscription", "fetch failed (${e.message ?: e.javaClass.simpleName}) — retrying once")
        // The pause blocks the calling thread, so a transient failure adds RETRY_DELAY_MS to the
        // fetch before the second try, whose exception propagates unchanged.
        Thread.sleep(RETRY_DELAY_MS)
        block()
    }

    // Performs one fetch over the given proxy, following at most MAX_REDIRECTS redirects, and
    // returns the parsed result or throws the transport or SubError failure. Each hop opens a new
    // connection with the same timeout and headers, and the URL of the final hop becomes the base
    // for any HTML dashboard links.
    private fun fetchOnce(
        u: URL,
        proxy: Proxy,
        dev: DeviceIdentity?,
        subscriptionId: String?,
        customUserAgent: String?,
        tOverride: Int?,
    ): FetchResult {
        // The timeout is in seconds, so t = 10 gives 10 000 ms for both the connect and read
        // timeouts below.
        val t = tOverride ?: timeoutSec()
        var current = u
        var hops = 0
        // Redirects are followed by hand so that each hop is checked by [redirectTarget].
        while (true) {
            // HttpURLConnection's own redirect following is turned off so that every Location goes
            // through redirectTarget and the hop count.
            val conn = (current.openConnection(proxy) as HttpURLConnection).apply {
                connectTimeout = t * 1000
                readTimeout = t * 1000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", customUserAgent ?: DEFAULT_UA)
                setRequestProperty("Accept", "*/*")
                setRequestProperty("x-hammer-features", "groups,reserve,version,sig,report,health,info,keymap")
                // Device headers go only to the subscription's own host, and not when a custom
                // User-Agent is set.
                if (dev != null && customUserAgent == null && current.host.equals(u.host, ignoreCase = true)) {
                    setRequestProperty("X-HWID", dev.hwid)
                    setRequestProperty("x-device-os", dev.os)
                    setRequestProperty("x-ver-os", dev.osVersion)
                    setRequestProperty("x-device-model", dev.model)
                }
            }
            try {
                val code = conn.responseCode
                // Only the statuses in REDIRECT_CODES are treated as redirects; any other 3xx goes
                // to readResponse and fails there as a non-2xx status.
                if (code in REDIRECT_CODES) {
                    val next = redirectTarget(current, conn.getHeaderField("Location"))
                    // hops counts followed redirects, so the first request plus five redirects are
                    // allowed; a sixth redirect makes ++hops 6, which exceeds the limit and throws
                    // SubError.Http with that redirect's status. A missing, unparsable or
                    // downgrading Location throws at once without incrementing.
                    if (next != null && ++hops <= MAX_REDIRECTS) {
                        current = next
                        continue
                    }
                    throw SubError.Http(code)
                }
                return readResponse(conn, code, current, subscriptionId)
            } finally {
                // The finally block also runs on continue, so each hop's connection is closed
                // before the next is opened.
                conn.disconnect()
            }
        }
    }

    /** Reads the body and turns the response into a [FetchResult]. */
    private fun readResponse(conn: HttpURLConnection, code: Int, u: URL, subscriptionId: String?): FetchResult {
        // A 2xx response is read from inputStream and anything else from errorStream, which can be
        // null. SubError, such as TooLarge, is rethrown, and so is any read failure of a 2xx body,
        // including the body deadline's SocketTimeoutException; only an error body that fails to
        // read is left empty.
        val bodyBytes = runCatching {
            (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { readCappedBytes(it) }
        }.onFailure { if (it is SubError || code in 200..299) throw it }.getOrNull() ?: ByteArray(0)
        val body = String(bodyBytes, Charsets.UTF_8)
        when (code) {
            // For these statuses the body is scanned case-insensitively, so a panel message
            // containing any DEVICE_LIMIT_PATTERNS entry, such as "too many devices", becomes
            // DeviceLimit and everything else becomes SubError.Http with the code.
            401, 403, 429 -> {
                val low = body.lowercase()
                if (DEVICE_LIMIT_PATTERNS.any { it in low }) throw SubError.DeviceLimit
                throw SubError.Http(code)
            }
            !in 200..299 -> throw SubError.Http(code)
        }
        // Header names lowercased, first value of each, charset repaired by Directives.
        val headers = HashMap<String, String>()
        // headerFields includes the status line under a null key, which is skipped; names are
        // lowercased so that directive lookups can use fixed lowercase keys, and when names differ
        // only in case the one iterated last wins.
        conn.headerFields.forEach { (k, v) ->
            if (k != null && v.isNotEmpty()) headers[k.lowercase()] = Directives.fixHeaderCharset(v.first())
        }
        // The HTML flag is set from either the content type or a "<html" tag in the body, so a
        // dashboard page served as text/plain is still recognised.
        val isHtml = (headers["content-type"] ?: "").lowercase().let { "text/html" in it } ||
            body.contains("<html", true)
        // The raw bytes and the lowercased header map are attached after parsing, so callers get
        // them whatever parse found.
        return parse(body, headers, subscriptionId, isHtml, u).copy(rawBody = bodyBytes, headers = headers)
    }

    // The HTTP status and decoded body of one app-API call; non-2xx statuses are returned here,
    // not thrown.
    data class AppResponse(val code: Int, val body: String)

    /**
     * Calls the panel's app API: through the tunnel proxy when one is up, falling back to a direct
     * connection when that fails; directly when there is no tunnel.
     */
    fun appRequest(method: String, url: String, jsonBody: String? = null,
                           customUserAgent: String? = null, timeoutSec: Int = 15): AppResponse {
        /**
         * Only an IOException through the tunnel leads to the direct retry; other exceptions, or a
         * failure of the direct call itself, propagate.
         */
        val proxy = tunnelProxy()
        return if (proxy == null) appRequestVia(Proxy.NO_PROXY, method, url, jsonBody, customUserAgent, timeoutSec)
        else try {
            appRequestVia(proxy, method, url, jsonBody, customUserAgent, timeoutSec)
        } catch (e: IOException) {
            HLog.i("Panel", "app API through the tunnel failed (${e.javaClass.simpleName}) — directly")
            appRequestVia(Proxy.NO_PROXY, method, url, jsonBody, customUserAgent, timeoutSec)
        }
    }

    /** One app-API call over [proxy]. Throws on transport failure; returns the HTTP code + decoded body. */
    private fun appRequestVia(
        proxy: Proxy, method: String, url: String, jsonBody: String?, customUserAgent: String?, timeoutSec: Int,
    ): AppResponse {
        val dev = device()
        // Unlike fetch, the placeholder is replaced whenever a device identity exists, whether or
        // not the URL contains it.
        val target = if (dev != null) url.replace("{hwid}", dev.hwid) else url
        val conn = (URL(target).openConnection(proxy) as HttpURLConnection).apply {
            connectTimeout = timeoutSec * 1000
            readTimeout = timeoutSec * 1000
            instanceFollowRedirects = false
            requestMethod = method
            setRequestProperty("User-Agent", customUserAgent ?: DEFAULT_UA)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("x-hammer-features", "groups,reserve,version,sig,report,health,info,keymap")
            // Device headers are withheld when a custom User-Agent is set.
            if (dev != null && customUserAgent == null) {
                setRequestProperty("X-HWID", dev.hwid)
                setRequestProperty("x-device-os", dev.os)
                setRequestProperty("x-ver-os", dev.osVersion)
                setRequestProperty("x-device-model", dev.model)
            }
            // doOutput must be set before the connection is used, otherwise outputStream below
            // cannot be obtained for the request body.
            if (jsonBody != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
        }
        try {
            // The body is written before responseCode is read, because reading the status sends
            // the request.
            if (jsonBody != null) conn.outputStream.use { it.write(jsonBody.toByteArray()) }
            val code = conn.responseCode
            // App responses are capped at 256 KB; an over-limit body or any read failure yields an
            // empty string rather than an exception.
            val body = runCatching {
                (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { readCapped(it, 256 * 1024) }
            }.getOrNull().orEmpty()
            return AppResponse(code, body)
        } finally { conn.disconnect() }
    }

    /** Whether a device identity is configured. */
    fun hasDeviceIdentity(): Boolean = device() != null

    /** Parses a fetched body with its response headers. */
    fun parse(body: String, headers: Map<String, String>, subscriptionId: String?,
                      isHtml: Boolean = false, baseUrl: URL? = null): FetchResult {
        // Base64 bodies are decoded; foreign subscription formats are converted by XrayCore.
        val decoded = decodeBody(body).let { XrayCore.convertForeignSubscription(it) ?: it }

        // Directives from the response headers and the decoded body.
        val dirs = Directives.collect(headers, decoded)
        // Metadata is built before servers are looked for, so every return path below carries the
        // same directives and metadata.
        var res = metadata(dirs, headers).copy(directives = dirs)

        val jsonConfigs = ConfigParser.parseXrayJsonConfigs(decoded)
        // Xray JSON configs take precedence: when any are found, link parsing, the dashboard
        // fallback and the comment-line title are all skipped, and skipped stays empty.
        if (jsonConfigs.isNotEmpty()) {
            val servers = jsonConfigs.map { Server.fromXrayJson(it, subscriptionId = subscriptionId) }
            return res.copy(servers = servers)
        }

        val (servers, skipped) = parseLinks(decoded, subscriptionId)
        res = res.copy(servers = servers, skippedSchemes = skipped)
        // The dashboard fallback scans the raw body, not the decoded one, and only when no links
        // were found, the response looked like HTML and a base URL is known.
        if (servers.isEmpty() && isHtml && baseUrl != null)
            res = res.copy(servers = resolveDashboard(body, baseUrl, subscriptionId))

        // Without a title directive, a leading `//` line names the profile.
        if (res.profileTitle == null) {
            // For example, a first line of "// Home VPN //" gives the title "Home VPN", while a
            // first line that is only slashes gives nothing.
            decoded.lineSequence().firstOrNull()?.trim()?.takeIf { it.startsWith("//") }
                ?.trim('/', ' ')?.takeIf { it.isNotEmpty() }?.let {
                    res = res.copy(profileTitle = it)
                }
        }
        return res
    }

    // Returns the trimmed body, or its base64 decoding when that decoding looks like links or
    // JSON; a body that decodes to anything else is kept as the original text.
    private fun decodeBody(body: String): String {
        val trimmed = body.trim()
        // Links, JSON and HTML are used as they are; anything else may be base64.
        if (trimmed.contains("://") || trimmed.startsWith("[") || trimmed.startsWith("{") ||
            trimmed.contains("<html", ignoreCase = true)) {
            return trimmed
        }
        // Codec.decodeBase64LooseString returning null means the text was not usable base64, and
        // the trimmed body is returned as it is.
        val dec = Codec.decodeBase64LooseString(trimmed) ?: return trimmed
        // The decoded text is used only if it looks like links or JSON.
        if (!dec.contains("://") && !dec.trim().startsWith("[") && !dec.trim().startsWith("{")) {
            return trimmed
        }
        return dec
    }

    /** Parses `scheme://` proxy lines → (servers, deduped lowercase scheme tags it skipped). */
    private fun parseLinks(decoded: String, subscriptionId: String?): Pair<List<Server>, List<String>> {
        // Servers keep the order of their lines; skipped uses a LinkedHashSet so each scheme is
        // reported once, in first-seen order.
        val out = ArrayList<Server>()
        val skipped = LinkedHashSet<String>()
        val seen = HashSet<String>()
        for (raw in decoded.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//") ||
                line.startsWith("happ://routing/", ignoreCase = true)
            ) continue
            // A recognised protocol whose link Server.fromLink cannot build is recorded as
            // skipped; a built server is added only if its link text was not seen before.
            val proto = ConfigParser.detectProtocol(line)
            if (proto != null) {
                val s = Server.fromLink(line, subscriptionId = subscriptionId)
                if (s != null) { if (seen.add(s.link)) out.add(s) }
                else skipped.add(proto.lowercase())
            } else if ("://" in line) {
                val scheme = line.substringBefore("://")
                // Unrecognised schemes are recorded only when shorter than 16 characters, so a
                // long prefix such as a sentence ending in a URL is not reported as a scheme.
                if (scheme.length < 16) skipped.add(scheme.lowercase())
            }
        }
        // The regex pass runs only when no line yielded a server, and finds links embedded
        // anywhere in the text, e.g. inside quotes or markup; links found this way never add to
        // skipped.
        if (out.isEmpty()) {
            for (m in LINK_RE.findAll(decoded)) {
                val link = m.value.trimEnd('"', '\'', '<', '>', ')')
                if (seen.add(link)) Server.fromLink(link, subscriptionId = subscriptionId)?.let { out.add(it) }
            }
        }
        // The scheme list drops the set's order guarantee only if callers re-sort it; toList
        // preserves the first-seen order.
        return out to skipped.toList()
    }

    // === HTML panel dashboard fallback ===
    // When the subscription URL is an HTML page, follow its links to WireGuard/AmneziaWG configs
    // (.conf, /awg/, /wg/) and to /api/sub/ feeds.
    private fun resolveDashboard(html: String, base: URL, subscriptionId: String?): List<Server> {
        // Every linked resource is fetched synchronously, one after another, so a page with many
        // matching links multiplies the fetch time.
        val out = ArrayList<Server>()
        // Both href and data-c attribute values are collected, trimmed and deduplicated before any
        // are fetched.
        val hrefs = ATTR_RE.findAll(html).map { it.groupValues[1].trim() }.toList().distinct()
        for (href in hrefs) {
            // Relative links are resolved against the page URL; unparsable ones are skipped.
            val target = runCatching { URL(base, href) }.getOrNull() ?: continue
            val path = target.path.lowercase()
            val isConf = path.endsWith(".conf") || "/awg/" in path || "/wg/" in path
            val isFeed = "/api/sub/" in path
            // For example, /api/sub/x.conf counts as both config and feed, and falls to the feed
            // branch when the text is not an AmneziaWG config.
            if (!isConf && !isFeed) continue
            val txt = runCatching {
                // These requests use openConnection() with no proxy argument, no device headers
                // and the connection's default redirect handling; any failure simply skips the
                // link.
                val c = target.openConnection() as HttpURLConnection
                c.connectTimeout = timeoutSec() * 1000
                c.readTimeout = timeoutSec() * 1000
                c.setRequestProperty("User-Agent", DEFAULT_UA)
                try {
                    readCapped(c.inputStream)
                } finally {
                    c.disconnect()
                }
            }.getOrNull() ?: continue
            if (isConf && ConfigParser.isAmneziaWgConfig(txt)) {
                // For example, /awg/home.conf gives the name "home", while a path ending in a
                // slash gives an empty slug and the name "WireGuard".
                val slug = target.path.substringAfterLast('/').substringBefore('.')
                Server.fromLink(txt, name = slug.ifEmpty { "WireGuard" }, subscriptionId = subscriptionId)
                    ?.let { out.add(it) }
            } else if (isFeed) {
                // Only the servers from a feed are kept; its skipped schemes are dropped.
                out.addAll(parseLinks(decodeBody(txt), subscriptionId).first)
            }
        }
        HLog.i("Subscription", "HTML dashboard: imported ${out.size} profile(s)")
        return out
    }

    // === Metadata ===

    private fun metadata(d: Map<String, String>, h: Map<String, String>): FetchResult {
        // Fields are filled in a fixed order, and later steps depend on earlier ones: the
        // content-disposition title only fills a missing title, and x-days-left only sets an
        // expiry that userinfo did not.
        var r = FetchResult(servers = emptyList())
        d["profile-title"]?.let { r = r.copy(profileTitle = it) }
        d["subscription-userinfo"]?.let { r = userinfo(it, r) }
        if (r.profileTitle == null) {
            // For example, `attachment; filename="Work.txt"` gives "Work": the text after
            // filename= is cut at ';', stripped of quotes and spaces, and loses its last
            // extension.
            h["content-disposition"]?.let { cd ->
                val n = cd.substringAfter("filename=", "").substringBefore(';').trim('"', '\'', ' ').substringBeforeLast('.')
                if (n.isNotEmpty()) r = r.copy(profileTitle = n)
            }
        }
        d["profile-update-interval"]?.let { raw -> updateIntervalHours(raw)?.let { r = r.copy(updateIntervalHours = it) } }
        d["profile-web-page-url"]?.let { r = r.copy(webPageUrl = it) }
        d["support-url"]?.let { r = r.copy(supportUrl = it) }
        d["announce"]?.let { r = r.copy(announce = it) }
        d["sub-info-color"]?.let { r = r.copy(subInfoColor = it) }
        // A sub-info-text of exactly "0" is ignored, so the field keeps its default.
        d["sub-info-text"]?.let { if (it != "0") r = r.copy(subInfoText = it) }
        d["sub-info-button-text"]?.let { r = r.copy(subInfoButtonText = it) }
        d["sub-info-button-link"]?.let { r = r.copy(subInfoButtonLink = it) }
        d["new-url"]?.let { r = r.copy(newUrl = it) }
        d["new-domain"]?.let { r = r.copy(newDomain = it) }
        // subState is always set, with SubState.parse also receiving null when the directive is
        // absent.
        r = r.copy(subState = SubState.parse(d["x-sub-state"]))
        d["change-user-agent"]?.let { r = r.copy(customUserAgent = it) }
        // A present but empty directive gives an empty list, which still replaces the default.
        list(d["routing-direct-domain"])?.let { r = r.copy(routingDirectDomains = it) }
        list(d["routing-block-domain"])?.let { r = r.copy(routingBlockDomains = it) }
        d["fragment-enable"]?.let { r = r.copy(fragmentEnabled = Codec.truthy(it)) }
        d["fragment-length"]?.let { r = r.copy(fragmentLength = it) }
        d["fragment-interval"]?.let { r = r.copy(fragmentInterval = it) }
        // Logo/background under any of the accepted directive names, first one wins.
        (d["profile-logo"] ?: d["x-logo-url"] ?: d["logo"])?.let { r = r.copy(logoUrl = it) }
        (d["profile-background"] ?: d["x-background-url"] ?: d["background"])?.let { r = r.copy(backgroundUrl = it) }
        d["brand-color"]?.let { r = r.copy(brandColor = it) }
        (d["provider-name"] ?: d["provider"])?.let { r = r.copy(providerName = it) }
        // Account name and days remaining. `x-days-left` gives an expiry if the
        // userinfo `expire` wasn't sent.
        d["x-user"]?.let { r = r.copy(username = it) }
        // A non-numeric value is ignored entirely, leaving both daysLeft and the expiry unchanged.
        d["x-days-left"]?.trim()?.toIntOrNull()?.let { days ->
            r = r.copy(daysLeft = days)
            // Expiry at local midnight, `days` days from today.
            if (r.expireAt == null) {
                // For example, days = 3 moves today's local midnight forward three calendar days;
                // a negative count gives a midnight in the past.
                val cal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                    add(Calendar.DAY_OF_YEAR, days)
                }
                // The result is in epoch seconds, matching the userinfo expiry.
                r = r.copy(expireAt = cal.timeInMillis / 1000)
            }
        }
        return r
    }

    // Splits a comma list, trims entries and drops empty ones, e.g. "a.com, ,b.com" gives [a.com,
    // b.com]; a null directive gives null.
    private fun list(v: String?): List<String>? =
        v?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

    // Reads `key=value` pairs separated by ';', e.g. "upload=1024; total=10737418240; expire=0"
    // sets upload, total and a lifetime expiry. Keys are case-insensitive, parts without '=' and
    // unknown keys are ignored, and a repeated key overwrites the earlier value.
    private fun userinfo(s: String, start: FetchResult): FetchResult {
        var r = start
        for (part in s.split(';')) {
            val t = part.trim()
            val eq = t.indexOf('='); if (eq < 0) continue
            val k = t.substring(0, eq).trim().lowercase()
            val v = t.substring(eq + 1).trim()
            when (k) {
                "upload" -> r = r.copy(uploadBytes = byteCount(v))
                "download" -> r = r.copy(downloadBytes = byteCount(v))
                "total" -> r = r.copy(totalBytes = byteCount(v))
                "expire" -> if (v.toDoubleOrNull() == 0.0) r = r.copy(expireAt = 0) // 0 = lifetime
                else epochSeconds(v)?.let { sec -> r = r.copy(expireAt = sec) }
            }
        }
        return r
    }

    // Holds the shared failure memory and the parsing and reading helpers, which other code can
    // call without a fetcher instance.
    companion object {
        /** User-Agent string for the given app version. */
        fun userAgent(version: String): String = "VelnoVel/$version (Android)"
        val DEFAULT_UA = userAgent("1.3.28")

        /**
         * Whether [e] is a failure a single retry may not repeat: a refused or dropped connection,
         * a DNS failure, a 502–504. A timeout is not retried.
         */
        fun isTransient(e: Throwable): Boolean = when (e) {
            // Only 502/503/504 count as transient server answers.
            is SubError.Http -> e.code in 502..504
            is SocketTimeoutException -> false
            is ConnectException, is NoRouteToHostException -> true
            is UnknownHostException -> true            // resolver blip
            is SocketException -> true
            is SSLException ->                    // handshake that died mid-air
                e.cause is SocketException || "connection reset" in (e.message ?: "").lowercase()
            else -> false
        }

        /** Cap on a refresh-interval directive, in hours (30 days). */
        private const val MAX_UPDATE_INTERVAL_HOURS = 30 * 24

        /**
         * `profile-update-interval` in hours, rounded up and capped at 30 days. Null on anything that
         * is not a positive finite number.
         */
        fun updateIntervalHours(raw: String): Int? {
            // For example, "1.5" rounds up to 2, "0.1" to 1 and "1000" is capped at 720; "NaN",
            // "0" and "-3" give null.
            val h = raw.trim().toDoubleOrNull() ?: return null
            if (!h.isFinite() || h <= 0) return null
            return kotlin.math.ceil(h).toInt().coerceIn(1, MAX_UPDATE_INTERVAL_HOURS)
        }

        /**
         * A byte count from userinfo. Whole numbers are read directly; fractional values are
         * accepted and truncated. Null for negative, non-finite or out-of-range values.
         */
        fun byteCount(s: String): Long? {
            // Text that parses as a Long is returned unchanged; otherwise it is read as a Double,
            // so "1.5e3" gives 1500.
            s.toLongOrNull()?.let { return it }
            val d = s.toDoubleOrNull() ?: return null
            // The 9.2e18 bound keeps the Double below Long.MAX_VALUE before the conversion.
            if (!d.isFinite() || d < 0 || d >= 9.2e18) return null
            return d.toLong()
        }

        /**
         * Unix expiry in seconds from the `expire` field of `subscription-userinfo`.
         *
         * Values past the year 2100 are taken as milliseconds. Anything not after the year 2000 or
         * not before the year 2100 is dropped.
         */
        fun epochSeconds(s: String): Long? {
            val v = s.toDoubleOrNull() ?: return null
            if (!v.isFinite() || v <= 0) return null
            // A value above 4 102 444 800 is taken as milliseconds, e.g. 1 700 000 000 000 becomes
            // 1 700 000 000 seconds, which lies within the bounds below and is returned.
            val sec = if (v > 4_102_444_800.0) v / 1000.0 else v
            if (sec <= 946_684_800.0 || sec >= 4_102_444_800.0) return null  // ≤ year 2000, ≥ year 2100
            return sec.toLong()
        }

        private val LINK_RE = Regex(
            "(?<![A-Za-z0-9+.\\-])(?:vless|vmess|ss|trojan|hysteria2|hy2|wireguard|wg|tuic|anytls|naive\\+https|naive\\+quic)://[^\\s\"'<>]+",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Captures the quoted value of an href or data-c attribute; unquoted values are not
         * matched.
         */
        private val ATTR_RE = Regex("(?:href|data-c)\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        /**
         * Matched as substrings of the lowercased body of a 401, 403 or 429 response.
         */
        private val DEVICE_LIMIT_PATTERNS = listOf(
            "hwid", "max_device", "device_limit", "device limit", "too many devices",
            "max devices", "device count", "лимит устройств", "превышен лимит устройств", "количество устройств",
        )

        /** Redirects followed before giving up. */
        private const val MAX_REDIRECTS = 5

        /**
         * Wall-clock limit on reading a body, in nanoseconds, checked per chunk in [readCappedBytes].
         * The socket read timeout resets with every byte, so a slowly trickling server is only
         * stopped by this deadline.
         */
        private const val BODY_DEADLINE_NS = 90_000_000_000L

        /** Pause before the single retry. */
        const val RETRY_DELAY_MS = 1500L

        /** How long a failed direct fetch makes the tunnel go first for that host. See [directFailedAt]. */
        const val DIRECT_FAIL_MEMORY_MS = 30 * 60 * 1000L

        /** Host → time of its last failed direct fetch. */
        private val directFailedAt = ConcurrentHashMap<String, Long>()

        /** Upper bound, in seconds, on the timeout of a fetch through a start key. */
        const val START_KEY_TIMEOUT_SEC = 12

        /** Cap on a response body. */
        const val MAX_BODY_BYTES = 8 * 1024 * 1024   // 8 MB

        /** Resolves a redirect [location] for [from], or null if it must not be followed. */
        fun redirectTarget(from: URL, location: String?): URL? {
            // A blank or missing Location means the redirect cannot be followed, and fetchOnce
            // then throws the redirect status.
            val loc = location?.trim().orEmpty()
            if (loc.isEmpty()) return null
            // Relative locations are resolved against the current URL; only http(s) targets are
            // accepted, so an https page redirecting to http gives null.
            return runCatching { URL(from, loc) }.getOrNull()
                ?.takeIf { it.protocol == "http" || it.protocol == "https" }
                ?.takeIf { !(from.protocol == "https" && it.protocol == "http") }  // no HTTPS→HTTP downgrade
        }

        // Redirect statuses followed by hand.
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /** Reads [input] as UTF-8 text, at most [limit] bytes; closes the stream. */
        fun readCapped(input: InputStream, limit: Int = MAX_BODY_BYTES): String =
            String(readCappedBytes(input, limit), Charsets.UTF_8)

        /**
         * Reads [input] fully, at most [limit] bytes and within [BODY_DEADLINE_NS]; closes the stream.
         * Throws [SubError.TooLarge] past the limit and [SocketTimeoutException] past the deadline.
         */
        fun readCappedBytes(input: InputStream, limit: Int = MAX_BODY_BYTES): ByteArray {
            // The deadline counts from the first read of this body, not from the request.
            val startedAt = System.nanoTime()
            return input.use { s ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    // The deadline is checked before each read, so one blocking read can still run
                    // until the socket read timeout.
                    if (System.nanoTime() - startedAt > BODY_DEADLINE_NS) {
                        throw SocketTimeoutException("body read took too long")
                    }
                    val n = s.read(buf)
                    if (n < 0) break
                    // The check comes before the write, so nothing past the limit is ever
                    // buffered: with 8 388 608 as the limit, 8 380 000 bytes held and 16 384 just
                    // read, the total of 8 396 384 throws TooLarge.
                    if (out.size() + n > limit) throw SubError.TooLarge
                    out.write(buf, 0, n)
                }
                // use closes the stream on both return and throw.
                out.toByteArray()
            }
        }
    }
}
