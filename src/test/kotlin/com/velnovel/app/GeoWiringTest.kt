/*
 * Checks two things about how HammerApp wires geo data files: a connect plan carries only the
 * categories its rules use, and a newly landed file raises the geo version. The init block writes
 * small geosite and geoip files into OutsideStandIn.geoDir, built with the dat and entry helpers.
 * The geosite file holds CN and GOOGLE, and the geoip file holds RU and US. Both tests change
 * shared settings or geo URLs and put them back in finally.
 */
package com.velnovel.app

import com.velnovel.app.core.geo.GeoAssetsTest.Companion.dat
import com.velnovel.app.core.geo.GeoAssetsTest.Companion.entry
import com.velnovel.app.core.geo.GeoDat
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.OutsideStandIn
import com.velnovel.app.core.settings.RoutingMode
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Geo files as HammerApp wires them: filtered at connect, and a landed file bumping the version. */
class GeoWiringTest {
    private val app = HammerApp()
    private val s = app.settings

    init {
        File(OutsideStandIn.geoDir, "geosite.dat").writeBytes(dat(entry("CN", "qq.com"), entry("GOOGLE", "google.com", "gstatic.com")))
        File(OutsideStandIn.geoDir, "geoip.dat").writeBytes(dat(entry("RU", "a", "b"), entry("US", "c")))
    }

    @Test
    fun connectingWithGeoRulesShipsOnlyTheUsedCategoriesToTheHelper() {
        // A local vless link is only turned into a plan here; no tunnel is started.
        val server = checkNotNull(Server.fromLink("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:9?type=tcp&security=none#g"))
        try {
            // Custom routing with one geosite and one geoip rule means GOOGLE and RU are the only
            // categories in use.
            s.routingMode = RoutingMode.CUSTOM
            s.customDirectDomains = listOf("geosite:google")
            s.customBlockIPs = listOf("geoip:ru")
            val plan = OutsideStandIn.use {
                // The await succeeds only after two download callbacks have counted down.
                val done = CountDownLatch(2)
                for (k in GeoRules.Kind.entries) app.geo.download(k, app.geo.sourceUrl(k, null), forceRefresh = true) { done.countDown() }
                assertTrue(done.await(30, TimeUnit.SECONDS))
                // getOrThrow fails the test if the plan could not be built.
                app.vpn.plan(server).getOrThrow()
            }
            // singleOrNull requires exactly one asset with each prefix.
            val site = assertNotNull(plan.assets.keys.singleOrNull { it.startsWith("hammer-geosite-") })
            val ip = assertNotNull(plan.assets.keys.singleOrNull { it.startsWith("hammer-geoip-") })
            // Asking for both GOOGLE and CN and getting only GOOGLE shows that CN was left out of
            // the shipped file.
            assertEquals(listOf("GOOGLE"), GeoDat.extract(plan.assets.getValue(site), setOf("GOOGLE", "CN")).map { it.code })
            assertEquals(listOf("RU"), GeoDat.extract(plan.assets.getValue(ip), setOf("RU", "US")).map { it.code })
            // The config names each category as ext:<asset name>:<code>.
            assertTrue("ext:$site:GOOGLE" in plan.config)
            assertTrue("ext:$ip:RU" in plan.config)
        } finally {
            // Resets routing and the custom lists, so other tests start from bypass-LAN routing
            // with no custom entries.
            s.routingMode = RoutingMode.BYPASS_LAN
            s.customDirectDomains = emptyList()
            s.customBlockIPs = emptyList()
        }
    }

    @Test
    fun aGeoFileThatLandsBumpsTheVersionTheTunnelIsCheckedAgainst() {
        // A source never downloaded before: prepare has nothing yet and starts the download.
        val url = "http://127.0.0.1:${OutsideStandIn.port}/geosite.dat?run=${System.nanoTime()}"
        app.geo.setCustomUrl(GeoRules.Kind.SITE, url)
        try {
            val before = s.geoVersion
            val signature = s.connectionSignature
            // With nothing downloaded yet, prepare returns an empty map and starts the download.
            assertTrue(app.geo.prepare(setOf("GOOGLE"), emptySet(), null).isEmpty())
            val end = System.currentTimeMillis() + 30_000
            // Polls every 50 ms for up to 30 s until the version changes.
            while (s.geoVersion == before && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals(before + 1, s.geoVersion)
            assertTrue(signature != s.connectionSignature)
            assertNotNull(app.geoReapply)
            // Once the file has landed, prepare's SITE entry carries GOOGLE as its category set.
            assertEquals(setOf("GOOGLE"), app.geo.prepare(setOf("GOOGLE"), emptySet(), null)[GeoRules.Kind.SITE]?.second)
        } finally {
            // An empty custom URL clears the one set above.
            app.geo.setCustomUrl(GeoRules.Kind.SITE, "")
        }
    }
}
