/*
 * Tests the connect tab's logic functions directly, without composing UI. The cases are the hero
 * visual and status text chosen from VpnState, grouping servers into sections, importing from the
 * clipboard and from a URL, renaming a subscription and moving it to a new URL, and posting a
 * report. A HammerApp whose repository is cleared holds the state, and NoPlatform collects the
 * toasts. A local JDK HttpServer plays the provider: a test puts a body in the map under a path,
 * then passes a URL built on base. The server starts when the test instance is created and is
 * stopped after each test.
 */
package com.velnovel.app.ui.connect

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.ui.NoPlatform
import com.velnovel.app.vpn.VpnState
import com.velnovel.app.vpn.VpnStatus
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ConnectTabTest {
    /**
     * Clearing the repository keeps servers and subscriptions from earlier tests out of the
     * name-list assertions below.
     */
    private val app = HammerApp().also { it.repo.clearAll() }
    private val platform = NoPlatform()
    private val toasts get() = platform.toasts

    // A provider on this machine: each path answers its own body; POSTs are kept.
    private val posted = mutableListOf<String>()
    private val bodies = mutableMapOf<String, String>()
    /**
     * Port 0 lets the system choose a free port; base then reads the bound port back.
     */
    private val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestMethod == "POST") synchronized(posted) { posted += ex.requestURI.path + " " + ex.requestBody.readBytes().decodeToString() }
            // Every POST gets the fixed reply with id 7, which the report test expects in its
            // toast. A GET gets the body stored for its path, or nothing.
            val body = (if (ex.requestMethod == "POST") """{"id": 7}""" else bodies[ex.requestURI.path])?.toByteArray()
            // A path with no stored body gets 404, with length -1 meaning the response has no
            // body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${provider.address.port}"

    @AfterEach
    fun stop() = provider.stop(0)

    private fun link(name: String, port: Int = 443) = "trojan://pw@$name.example.com:$port#$name"

    @Test
    fun statusLineFollowsTheTunnel() {
        val off = VpnState()
        // With default VpnState, a second argument of true turns the off state into the connecting
        // visual with the finding-best text.
        assertEquals(Visual.OFF to R.string.status_disconnected, heroVisual(off, false) to statusRes(off, false))
        assertEquals(Visual.CONNECTING to R.string.status_finding_best, heroVisual(off, true) to statusRes(off, true))
        val connecting = VpnState(VpnStatus.CONNECTING)
        assertEquals(R.string.status_connecting, statusRes(connecting, false))
        // Connecting while a tunnel was up is a reconnect.
        assertEquals(R.string.status_reconnecting, statusRes(connecting.copy(connectedAt = 1), false))
        val on = VpnState(VpnStatus.CONNECTED, connectedAt = 1)
        assertEquals(Visual.ON to R.string.status_connected, heroVisual(on, false) to statusRes(on, false))
        assertEquals(Visual.ERROR, heroVisual(VpnState(VpnStatus.ERROR), false))
    }

    @Test
    fun sectionsPutFavouritesFirstThenPinnedSubscriptionsAndOrphansUnderKeys() {
        val a = Subscription(id = "a", url = "$base/a", name = "A")
        val b = Subscription(id = "b", url = "$base/b", name = "B", directives = mapOf("subscription-pin" to "true"))
        val servers = listOf(
            Server.fromLink(link("de1"), "DE one", "a")!!.copy(country = "DE", isFavorite = true),
            Server.fromLink(link("nl1"), "NL one", "b")!!.copy(country = "NL"),
            Server.fromLink(link("de2"), "DE two", null)!!.copy(country = "DE"),
            Server.fromLink(link("gone"), "Gone", "deleted")!!.copy(country = "AT"),
        )
        // Expected order: favourites first, then pinned subscription b ahead of a, then keys. Keys
        // holds servers with no subscription and the server whose id "deleted" matches no
        // subscription.
        val bySub = buildSections(servers, listOf(a, b), emptyMap(), "subscription", SortOrder.NAME, "Fav", "Keys")
        assertEquals(listOf("fav", "s:b", "s:a", "keys"), bySub.map { it.key })
        assertEquals(listOf("DE two", "Gone"), bySub.last().servers.map { it.name })
        val byCountry = buildSections(servers, listOf(a, b), emptyMap(), "country", SortOrder.COUNTRY, "Fav", "Keys")
        // By country, sections are keyed "c:" plus the code, ordered AT, DE, NL. The favourite "DE
        // one" also appears in its DE section, which is index 2.
        assertEquals(listOf("fav", "c:AT", "c:DE", "c:NL"), byCountry.map { it.key })
        assertEquals(listOf("DE one", "DE two"), byCountry[2].servers.map { it.name })
    }

    @Test
    fun addMenuImportsPastedLinksAndSubscriptionUrls() = runBlocking {
        addMenuButtonImportClipboard(app, link("paste") + "\n", platform)
        assertEquals(listOf("paste"), app.repo.servers.value.map { it.name })
        // The toast carries the imported count, 1.
        assertEquals(app.getString(R.string.servers_imported__d, 1), toasts.last())

        bodies["/sub"] = link("s1") + "\n" + link("s2", 8443) + "\n"
        addMenuButtonImportUrl(app, "$base/sub", platform)
        val sub = app.repo.subscriptions.value.single()
        assertEquals(listOf("s1", "s2"), app.repo.servers.value.filter { it.subscriptionId == sub.id }.map { it.name })
        // The fetching toast is the second to last, just before the result toast.
        assertEquals(app.getString(R.string.sub_fetching), toasts[toasts.size - 2])
    }

    @Test
    fun headerMenuRenamesAndMovesTheSubscriptionToANewUrl() = runBlocking {
        bodies["/old"] = link("old") + "\n"
        bodies["/new"] = link("new1") + "\n" + link("new2") + "\n"
        addMenuButtonImportUrl(app, "$base/old", platform)
        val sub = app.repo.subscriptions.value.single()

        renameSubscription(app, sub, " ")
        renameSubscription(app, sub, "Mine")
        assertEquals("Mine", app.repo.subscription(sub.id)!!.name)

        val refreshing = mutableStateOf(false)
        // Only http(s) addresses are taken.
        editUrlSubmitted(app, sub, refreshing, platform, "ftp://elsewhere")
        // The ftp address left the stored URL unchanged.
        assertEquals("$base/old", app.repo.subscription(sub.id)!!.url)
        editUrlSubmitted(app, sub, refreshing, platform, "$base/new")
        val until = System.currentTimeMillis() + 10_000
        // The refresh finishes in the background; the test polls the refreshing flag for up to 10
        // s before checking the result.
        while (refreshing.value && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals("$base/new", app.repo.subscription(sub.id)!!.url)
        // Moving to the new URL replaces the old server with the two from the new body.
        assertEquals(listOf("new1", "new2"), app.repo.servers.value.map { it.name })
        assertEquals(app.getString(R.string.sub_updated, 2), toasts.last())
    }

    @Test
    fun reportIsPostedToTheProvidersPanel() = runBlocking {
        // With the URL base/p, the report is expected at /p/app/report, under the subscription
        // URL's own path.
        val sub = Subscription(url = "$base/p", name = "P")
        // sending starts true; the submit must clear it and call the close callback.
        val sending = mutableStateOf(true)
        var closed = false
        reportDialogSubmit(app, sub, mutableStateOf("slow at night"), sending, { closed = true }, platform)
        assertTrue(closed)
        assertEquals(false, sending.value)
        assertEquals(app.getString(R.string.panel_report_sent, 7L), toasts.last())
        // The posted body must carry the message text taken from the state passed in.
        assertTrue(posted.single().startsWith("/p/app/report ") && "slow at night" in posted.single(), posted.toString())
    }
}
