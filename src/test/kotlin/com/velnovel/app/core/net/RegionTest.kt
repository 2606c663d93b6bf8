/*
 * Tests Region's two lookups against OutsideStandIn, which reports COUNTRY. Home detection reads
 * the outside addresses directly and stores the result in Settings. Exit-country detection goes
 * through the tunnel's app-in SOCKS inbound, played here by the stubs/hammer-core process.
 */
package com.velnovel.app.core.net

import android.content.Context
import com.velnovel.app.core.settings.Settings
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test

class RegionTest {
    private val settings = Settings(Context())

    @Test
    fun homeCountryComesFromTheTraceOfTheOutsideAddress() {
        // Cleared first, so the assertion proves detectHome wrote the value.
        settings.homeCountryDetected = ""
        OutsideStandIn.use { Region.detectHome(settings) }
        assertEquals(OutsideStandIn.COUNTRY, settings.homeCountryDetected)
        // Every endpoint down: nothing is stored and the earlier value stays.
        OutsideStandIn.use("127.0.0.1:${OutsideStandIn.closedPort()}") { Region.detectHome(settings) }
        assertEquals(OutsideStandIn.COUNTRY, settings.homeCountryDetected)
    }

    @Test
    fun exitCountryIsReadThroughTheTunnelsAppInPort() {
        // A running core's app-in inbound on 127.0.0.1:10820, as the connected tunnel has it.
        val cfg = File.createTempFile("app-in", ".json").apply {
            writeText(JSONObject()
                .put("inbounds", JSONArray().put(JSONObject().put("tag", "app-in").put("listen", "127.0.0.1")
                    .put("port", 10820).put("protocol", "socks").put("settings", JSONObject().put("auth", "noauth"))))
                .put("outbounds", JSONArray().put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
                .toString())
        }
        // The stub core is started with the app-in config.
        val core = ProcessBuilder("python3", "stubs/hammer-core", "run", cfg.path).redirectErrorStream(true).start()
        try {
            // Waits for the "started" line before querying, so the SOCKS port is open.
            assertEquals("started", core.inputStream.bufferedReader().readLine())
            assertEquals(OutsideStandIn.COUNTRY, OutsideStandIn.use { Region.exitCountry() })
        } finally {
            // Destroy, wait and delete run even on failure, so the port and temp file are freed
            // before the final no-tunnel check.
            core.destroy()
            core.waitFor()
            cfg.delete()
        }
        // No tunnel: no exit country.
        assertNull(OutsideStandIn.use { Region.exitCountry() })
    }
}
