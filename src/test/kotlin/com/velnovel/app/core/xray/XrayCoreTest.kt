package com.velnovel.app.core.xray

import android.content.Context
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.AppDirs
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject
import org.junit.jupiter.api.Test

/** The core's one-shot commands, through the hammer-core stand-in. */
class XrayCoreTest {
    companion object {
        init { System.setProperty("hammer.core", File("stubs/hammer-core").absolutePath) }
    }

    @Test
    fun exportedXrayJsonIsTheRuntimeConfigTheCoreAccepts() {
        // As the server screen's "export Xray JSON" builds it.
        val s = checkNotNull(Server.fromLink("vless://11111111-2222-3333-4444-555555555555@example.com:443?type=ws&security=tls&path=%2Fw#e"))
        val json = checkNotNull(XrayConfigBuilder(BuildOptions.from(Settings(Context()), null)).buildRuntime(s))
        val cfg = JSONObject(json)
        val inbounds = cfg.getJSONArray("inbounds")
        assertEquals(listOf("tun-in", "app-in"), (0 until inbounds.length()).map { inbounds.getJSONObject(it).getString("tag") })
        assertEquals("example.com", cfg.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
            .getJSONArray("vnext").getJSONObject(0).getString("address"))
        val file = XrayCore.writeConfig(AppDirs.cache, "export.json", json)
        assertNull(XrayCore.test(AppDirs.cache.absolutePath, file.absolutePath))

        // A config the core cannot build comes back with the core's reason.
        cfg.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext")
            .getJSONObject(0).getJSONArray("users").getJSONObject(0).put("id", "")
        val bad = XrayCore.writeConfig(AppDirs.cache, "export.json", cfg.toString())
        assertTrue(XrayCore.test(AppDirs.cache.absolutePath, bad.absolutePath)!!.contains("proxy"))
    }

    @Test
    fun versionAndForeignSubscriptionsComeFromTheCore() {
        assertNotEquals("?", XrayCore.version())
        // The version reply also says whether the core carries naive outbounds.
        val naive = checkNotNull(Server.fromLink("naive+https://u:p@example.com:443#n"))
        assertEquals("naive", XrayConfigBuilder(BuildOptions()).singBoxOutbounds(naive)!!.getJSONObject(0).getString("type"))
        val yaml = "proxies:\n  - {name: a, type: trojan, server: example.com, port: 443, password: pw}\n"
        assertTrue(XrayCore.convertForeignSubscription(yaml)!!.startsWith("trojan://"))
        // Bodies that are not Clash or sing-box stay with the caller.
        assertNull(XrayCore.convertForeignSubscription("trojan://pw@example.com:443#a"))
    }
}
