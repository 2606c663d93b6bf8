package com.velnovel.app.dev

import com.velnovel.app.HammerApp
import com.velnovel.app.core.geo.GeoAssets
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.xray.BuildOptions
import com.velnovel.app.core.xray.XrayConfigBuilder
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Scripted end-to-end check of the geo-files layer, running the same code path as the app.
 *
 * What it checks:
 *   1. both files download and the requested codes can be prepared from them;
 *   2. resolution keeps what exists and drops what does not — including a typed `geosite:` name
 *      such as `geosite:google@ads`;
 *   3. the config references only file names that exist in the tunnel directory, and no
 *      `geosite:` / `geoip:` or unknown code is left in it;
 *   4. when a core is passed in `-Dhammer.core`, it runs a config test against the generated config
 *      with the tunnel directory as its asset location.
 */
object GeoSmoke {

    @JvmStatic
    fun main(args: Array<String>) {
        // A fresh directory per run, named by the nanosecond clock, so no files from an earlier
        // run can make the download or prepare checks pass.
        val dir = File(System.getProperty("java.io.tmpdir"), "hammer-geo-${System.nanoTime()}")
        dir.mkdirs()
        // Must be set before the app is created, so that its data lands in the temporary directory
        // and not the real one.
        System.setProperty("hammer.data", dir.absolutePath)

        val app = HammerApp()
        app.onCreate()
        val geo = app.geo

        val site = setOf("CATEGORY-RU", "GOOGLE", "RU-BLOCKED", "NOPE-CODE")
        val ip = setOf("RU")
        // Printed before anything is downloaded, as a baseline to compare with the result after
        // the downloads.
        println("1) before download: ${geo.prepare(site, ip, null)}")

        // One count per kind of geo file; each download callback counts down once, whether it
        // failed or not.
        val latch = CountDownLatch(2)
        val t0 = System.currentTimeMillis()
        for (kind in GeoRules.Kind.entries) {
            val url = geo.sourceUrl(kind, null)
            geo.download(kind, url, true) { err ->
                println("   download $kind: ${err ?: "ok"} ${System.currentTimeMillis() - t0} ms")
                latch.countDown()
            }
        }
        // A download that never calls back would otherwise block forever; ten minutes bounds the
        // wait.
        if (!latch.await(10, TimeUnit.MINUTES)) throw IllegalStateException("downloads timed out")

        val files = geo.prepare(site, ip, null)
        println("2) after download: $files")

        val usedSite = files[GeoRules.Kind.SITE]?.second
        // NOPE-CODE must be dropped because no file holds it, while the three real site codes are
        // kept.
        check(usedSite == setOf("CATEGORY-RU", "GOOGLE", "RU-BLOCKED")) {
            "site codes: ${files[GeoRules.Kind.SITE]}"
        }
        check(files[GeoRules.Kind.IP]?.second == setOf("RU")) { "ip codes" }
        // Equality with the first result shows that unchanged inputs give the same file names and
        // codes.
        check(geo.prepare(site, ip, null) == files) { "a second prepare must reuse the same files" }

        for (kind in GeoRules.Kind.entries) {
            val st = geo.status(kind)
            println("   status $kind: ${st.sizeBytes / 1024} KB kept=${st.codes} skipped=${st.skipped} err=${st.error}")
        }

        val siteFile = files[GeoRules.Kind.SITE]?.let { GeoRules.File(it.first, it.second) }
        val ipFile = files[GeoRules.Kind.IP]?.let { GeoRules.File(it.first, it.second) }

        val options = BuildOptions(
            routingMode = RoutingMode.CUSTOM,
            directDomains = listOf("geosite:category-ru", "geosite:google@ads", "geosite:nope-code"),
            blockDomains = listOf("geosite:ru-blocked"),
            directIPs = listOf("geoip:ru", "geoip:private"),
            geoSites = siteFile,
            geoIPs = ipFile,
        )
        // The server is only there to give buildRuntime one; the check looks at the geo rules
        // in the config, not at that server.
        val server = checkNotNull(Server.fromLink(
            "vless://11111111-2222-3333-4444-555555555555@192.0.2.1:443?type=tcp&security=none#x"))
        val cfg = checkNotNull(XrayConfigBuilder(options).buildRuntime(server))

        val names = GeoAssets.FILE_RE.findAll(cfg).map { it.value }.toSet()
        println("3) config names $names")
        check(names.all { File(geo.tunnelDir(), it).exists() }) { "a named file is missing" }
        // No quoted `geosite:` or `geoip:` prefix may survive, since every target has to be
        // rewritten to a prepared file or dropped.
        check("NOPE-CODE" !in cfg && "\"geosite:" !in cfg && "\"geoip:" !in cfg) {
            "unresolved geo left in the config"
        }

        val coreBin = System.getProperty("hammer.core")
        if (coreBin != null) {
            val cfgFile = File(dir, "geo-cfg.json").apply { writeText(cfg) }
            val pb = ProcessBuilder(coreBin, "run", "-test", "-c", cfgFile.absolutePath)
                .redirectErrorStream(true)
            // The core finds its geo files through this variable, so the test uses the same files
            // as the tunnel.
            pb.environment()["XRAY_LOCATION_ASSET"] = geo.tunnelDir().absolutePath
            val p = pb.start()
            val tail = p.inputStream.bufferedReader().readText().trim().lines().takeLast(2).joinToString(" | ")
            println("4) core check: $tail exit=${p.waitFor()}")
        }
        println("GEO SMOKE OK")
    }
}
