/*
 * Runs SubscriptionService over a real SubscriptionFetcher against Provider, a loopback HTTP or
 * HTTPS server whose pages each test sets. Storage is a Repository in a temporary directory, and
 * Settings are read from a prefs file in that same directory. Each test serves pages, then adds or
 * refreshes a subscription through the service. It then checks the stored subscription and
 * servers, the settings the answer changed, and the requests Provider recorded. A fresh provider
 * is created for each test and stopped after it.
 */
package com.velnovel.app.core.sub

import android.content.FileSharedPreferences
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.net.DeviceIdentity
import com.velnovel.app.core.net.SubError
import com.velnovel.app.core.net.SubscriptionFetcher
import com.velnovel.app.core.panel.PanelService
import com.velnovel.app.core.panel.PanelTelemetry
import com.velnovel.app.core.settings.PingMethod
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.store.Repository
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The subscription jobs through SubscriptionService and SubscriptionFetcher, wired as HammerApp wires them. */
class SubscriptionServiceTest {
    /** A provider on 127.0.0.1: path → (status, headers, body); what the app sends is kept in [seen]. */
    private class Provider(tls: javax.net.ssl.SSLContext? = null) {
        /**
         * Keys are the full request URI string, query included, so "/p/x" and "/p/x/app/health"
         * are separate pages.
         */
        val pages = ConcurrentHashMap<String, Triple<Int, Map<String, String>, String>>()
        /**
         * Each entry pairs "METHOD URI" with the request body text, in arrival order.
         */
        val seen = CopyOnWriteArrayList<Pair<String, String>>()
        /**
         * An SSLContext makes this an HTTPS server. Without one it serves plain HTTP.
         */
        private val http = (if (tls == null) HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            else HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }).apply {
            createContext("/") { ex ->
                seen += (ex.requestMethod + " " + ex.requestURI) to ex.requestBody.readBytes().decodeToString()
                // A path with no page answers 404 with an empty body.
                val (code, headers, body) = pages[ex.requestURI.toString()] ?: Triple(404, emptyMap(), "")
                headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                val bytes = body.toByteArray()
                // An empty body is sent with length -1, meaning no body; any other body is sent
                // with its exact byte length.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val base = (if (tls == null) "http" else "https") + "://127.0.0.1:${http.address.port}"
        fun stop() = http.stop(0)
    }

    private val provider = Provider()
    private val dir = Files.createTempDirectory("subs").toFile()
    private val repo = Repository(dir)
    private val settings = Settings(FileSharedPreferences(dir.resolve("prefs.properties")))
    /**
     * The fetcher reads this through a lambda on each request, so assigning it inside a test
     * affects the fetches that follow.
     */
    private var device: DeviceIdentity? = null
    private val fetcher = SubscriptionFetcher({ settings.subscriptionTimeout }, { device })
    private val refreshed = CopyOnWriteArrayList<Subscription>()
    /**
     * The refresh callback records every subscription it is handed.
     */
    private val subs = SubscriptionService(repo, fetcher, settings) { refreshed += it }

    @AfterEach fun stop() = provider.stop()

    /**
     * The UUID's last digit and the 10.0.0.n address both follow n, so each n gives a distinct
     * link.
     */
    private fun vless(n: Int, name: String) =
        "vless://0b6c1b8e-4a51-4a6b-9f0e-1d2c3b4a5f6$n@10.0.0.$n:443?type=tcp&security=none#$name"

    /**
     * Replaces any earlier page at that path, which the refresh tests rely on.
     */
    private fun serve(path: String, body: String, headers: Map<String, String> = emptyMap(), code: Int = 200) {
        provider.pages[path] = Triple(code, headers, body)
    }

    private fun mine(sub: Subscription) = repo.servers.value.filter { it.subscriptionId == sub.id }

    @Test
    fun addByUrlListsServersWithTheProvidersTitleAndUsage() = runBlocking {
        // The usage header gives upload 100 and download 400, so usedBytes is 500 and totalBytes
        // is 1000.
        serve("/sub/a", vless(1, "One") + "\n" + vless(2, "Two"), mapOf(
            "profile-title" to "base64:" + java.util.Base64.getEncoder().encodeToString("Fast VPN".toByteArray()),
            "subscription-userinfo" to "upload=100; download=400; total=1000; expire=1900000000",
        ))
        // A null name lets the provider's profile-title become the subscription name.
        val out = subs.add(provider.base + "/sub/a", null)
        val sub = repo.subscription(out.subscription.id)!!
        assertEquals(listOf("One", "Two"), mine(sub).map { it.name })
        assertEquals("Fast VPN", sub.name)
        assertEquals(500L, sub.usedBytes)
        assertEquals(1000L, sub.totalBytes)
        assertEquals(1900000000L, sub.expireAt)
        // After the add, the first server of the new subscription is the selected one.
        assertEquals(settings.selectedServerId, mine(sub).first().id)
    }

    @Test
    fun refreshShowsAChangedBody() = runBlocking {
        serve("/s", vless(1, "One"))
        // A name given at add time is kept over later refreshes, as checked below.
        val sub = subs.add(provider.base + "/s", "Mine").subscription
        serve("/s", vless(1, "One") + "\n" + vless(3, "Three"))
        assertEquals(2, subs.refresh(sub.id).serverCount)
        assertEquals(listOf("One", "Three"), mine(sub).map { it.name })
        assertEquals("Mine", repo.subscription(sub.id)!!.name)
    }

    @Test
    fun aDirectiveHeaderOrBodyLineChangesTheSettingItNames() = runBlocking {
        // Starting from TCP makes the switch to XRAY visible.
        settings.pingMethod = PingMethod.TCP
        val routing = "happ://routing/add/" + java.util.Base64.getEncoder().encodeToString("""{"GlobalProxy":false}""".toByteArray())
        // The body line asks for alphabetical sorting and the header asks for proxy-head pings.
        // The routing line turns on a profile with GlobalProxy false.
        serve("/d", "#subscriptions-sort-type: alphabet\n$routing\n" + vless(1, "One"), mapOf("ping-type" to "proxy-head"))
        val sub = subs.add(provider.base + "/d", null).subscription
        assertEquals(false, sub.activeRoutingProfile?.globalProxy)
        assertEquals(PingMethod.XRAY, settings.pingMethod)
        assertTrue(settings.pingUseHead)
        assertEquals(com.velnovel.app.core.settings.SortOrder.NAME, settings.sortOrder)
    }

    @Test
    fun theBackgroundPassRefreshesOnlyWhatItsProviderIntervalMadeDue() = runBlocking {
        // Two hours after the last update, an interval of 1 is due and an interval of 12 is not.
        serve("/due", vless(1, "One"), mapOf("profile-update-interval" to "1"))
        serve("/fresh", vless(2, "Two"), mapOf("profile-update-interval" to "12"))
        val due = subs.add(provider.base + "/due", null).subscription
        subs.add(provider.base + "/fresh", null)
        val twoHoursAgo = System.currentTimeMillis() - 2 * 3600_000L
        repo.updateSubscriptions { l -> l.map { it.copy(lastUpdated = twoHoursAgo) } }
        // Clearing the log leaves only the background pass's requests to count.
        provider.seen.clear()
        subs.refreshDue()
        assertEquals(listOf("GET /due"), provider.seen.map { it.first })
        assertTrue(repo.subscription(due.id)!!.lastUpdated!! > twoHoursAgo)
    }

    @Test
    fun a404IsReportedAndLeavesNoHalfAddedSubscription() = runBlocking {
        // A 404 makes add throw SubError.Http carrying the status code.
        val e = assertFailsWith<SubError.Http> { subs.add(provider.base + "/missing", null) }
        assertEquals(404, e.code)
        // The subscription menu shows it as sub_fetch_failed with this text.
        assertEquals("HTTP 404", e.message)
        // The failed add stores no subscription.
        assertTrue(repo.subscriptions.value.isEmpty())
    }

    @Test
    fun healthReachesThePanelAfterARefresh() = runBlocking {
        device = DeviceIdentity("hw-1", "PC", "1", "PC")
        // PanelService shares the same repository and fetcher, and gets the subscription service
        // through a lambda.
        val panel = PanelService(repo, fetcher, { subs }, PanelTelemetry({ null }, {}), { true }, { true }, { "other" })
        // This second service hands every refreshed subscription to panel.sendHealth, which is
        // what makes the POST below.
        val wired = SubscriptionService(repo, fetcher, settings) { panel.sendHealth(it) }
        // x-panel-features lists health, and the page below answers the health endpoint with an
        // empty JSON object.
        serve("/p/x", vless(1, "One"), mapOf("x-panel-features" to "health,version"))
        provider.pages["/p/x/app/health"] = Triple(200, emptyMap(), "{}")
        val sub = wired.add(provider.base + "/p/x", null).subscription
        // helpImprove is turned on for every subscription before the measurement and the refresh.
        repo.updateSubscriptions { l -> l.map { it.copy(helpImprove = true) } }
        // A verified 120 ms result is recorded for the only server and reappears as rttMs in the
        // health report.
        panel.onMeasured(mine(sub).single(), 120, unverified = false)
        wired.refresh(sub.id)
        val sent = provider.seen.single { it.first == "POST /p/x/app/health" }.second
        val result = org.json.JSONObject(sent).getJSONArray("results").getJSONObject(0)
        assertEquals(true, result.getBoolean("ok"))
        assertEquals(120, result.getInt("rttMs"))
    }

    @Test
    fun aFailingMainAddressFallsBackToAMirrorAndRemembersIt() = runBlocking {
        // Mirrors are https only: a second provider with a certificate this JVM trusts.
        val pass = "changeit".toCharArray()
        val store = dir.resolve("tls.p12")
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
            "-alias", "p", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "changeit").inheritIO().start().waitFor()
        val ks = java.security.KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
        // The same store serves as the key manager and the trust manager, so clients using this
        // context trust the server's own certificate.
        val ctx = javax.net.ssl.SSLContext.getInstance("TLS").apply {
            init(javax.net.ssl.KeyManagerFactory.getInstance("PKIX").apply { init(ks, pass) }.keyManagers,
                javax.net.ssl.TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
        }
        val tls = Provider(ctx)
        val before = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory()
        // The default factory is swapped for the test and restored in finally, so other HTTPS
        // connections are unaffected afterwards.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        try {
            // The main address answers 503, so the fetch moves on to the mirror.
            tls.pages["/main"] = Triple(503, emptyMap(), "")
            tls.pages["/mirror"] = Triple(200, emptyMap(), vless(1, "One"))
            val sub = subs.add(tls.base + "/main", null, mirrors = listOf(tls.base + "/mirror")).subscription
            assertEquals(listOf("One"), mine(sub).map { it.name })
            assertEquals(tls.base + "/mirror", repo.subscription(sub.id)!!.lastGoodUrl)
            // The main URL is tried first and the mirror second, one request each.
            assertEquals(listOf("GET /main", "GET /mirror"), tls.seen.map { it.first })
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(before)
            tls.stop()
        }
    }

    @Test
    fun aRefreshKeepsTheSelectionAndTheUsersNames() = runBlocking {
        serve("/m", vless(1, "One") + "\n" + vless(2, "Two"))
        val sub = subs.add(provider.base + "/m", null).subscription
        val two = mine(sub)[1]
        settings.selectedServerId = two.id
        // The user's rename is stored on the row for link 2.
        repo.updateServers { l -> l.map { if (it.id == two.id) it.copy(name = "My pick") else it } }
        // The stored row of a link the answer still carries stays, with its id and the user's name.
        serve("/m", vless(2, "Two") + "\n" + vless(4, "Four"))
        subs.refresh(sub.id)
        assertEquals(listOf("My pick", "Four"), mine(sub).map { it.name })
        assertEquals(two.id, settings.selectedServerId)
        // A selected server that vanishes hands the selection to its subscription's first one.
        serve("/m", vless(5, "Five"))
        subs.refresh(sub.id)
        assertEquals(mine(sub).single().id, settings.selectedServerId)
    }

    @Test
    fun aSignedSubscriptionRejectsAnAnswerWithABadSignature() = runBlocking {
        val kp = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // An Ed25519 X.509 encoding ends with the 32-byte raw public key, which is the form the
        // subscription stores.
        val raw = kp.public.encoded.takeLast(32).toByteArray()
        val key = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        val body = vless(1, "One")
        // The signature covers the body plus a trailing newline, is encoded unpadded base64url and
        // is prefixed with "v1.".
        fun sign(b: String) = "v1." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
            java.security.Signature.getInstance("Ed25519").run { initSign(kp.private); update((b + "\n").toByteArray()); sign() })
        serve("/g", body, mapOf("x-panel-features" to "sig", "x-sub-signature" to sign(body)))
        val sub = subs.add(provider.base + "/g", null, signKey = key).subscription
        assertEquals(key, repo.subscription(sub.id)!!.signKey)
        // A different body is sent with the signature of the old body, so verification must fail.
        serve("/g", vless(2, "Forged"), mapOf("x-panel-features" to "sig", "x-sub-signature" to sign(body)))
        assertFailsWith<SubError.Unsigned> { subs.refresh(sub.id) }
        // The rejection is flagged on the subscription, and the stored server list is left
        // unchanged.
        assertTrue(repo.subscription(sub.id)!!.signatureRejected)
        assertEquals(listOf("One"), mine(sub).map { it.name })
    }

    @Test
    fun aBodyCutShortFailsTheRefreshAndKeepsTheList() = runBlocking {
        serve("/c", vless(1, "One"))
        val sub = subs.add(provider.base + "/c", null).subscription
        // A 200 whose connection is reset inside the body is a failed fetch, not an empty answer.
        val cut = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        // Up to two connections get the same cut answer. Each reads the request once before
        // replying.
        kotlin.concurrent.thread(isDaemon = true) { repeat(2) { cut.accept().use { c ->
            c.getInputStream().read(ByteArray(8192))
            c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 500\r\n\r\nvless://".toByteArray())
            // After 300 ms, linger set to 0 makes the close that follows send a TCP reset instead
            // of a normal end of stream.
            Thread.sleep(300); c.setSoLinger(true, 0)
        } } }
        // The stored subscription is pointed at the cutting socket, so the refresh fetches from
        // it.
        repo.updateSubscriptions { l -> l.map { it.copy(url = "http://127.0.0.1:${cut.localPort}/c") } }
        assertFailsWith<java.io.IOException> { subs.refresh(sub.id) }
        assertEquals(listOf("One"), mine(sub).map { it.name })
        cut.close()
    }
}
