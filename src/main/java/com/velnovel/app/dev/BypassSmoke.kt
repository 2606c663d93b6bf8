package com.velnovel.app.dev

import com.velnovel.app.HammerApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Smoke check for the block-bypass fetch: fetches a URL through [HammerApp.blockBypass] and
 * asserts HTTP 200, then checks that fetching from an unresolvable subscription host fails.
 */
object BypassSmoke {
    @JvmStatic
    fun main(args: Array<String>) {
        // Fresh data dir per run.
        File(System.getProperty("java.io.tmpdir"), "hammer-bypass-${System.nanoTime()}")
            .apply { mkdirs() }.also { System.setProperty("hammer.data", it.absolutePath) }

        // The data dir property must be set before onCreate so the app picks up the fresh
        // directory.
        val app = HammerApp().apply { onCreate() }

        val url = args.firstOrNull() ?: "https://geo-feed.example/geo/latest.json"
        val t0 = System.currentTimeMillis()
        val (status, body) = app.blockBypass { proxy ->
            val c = URL(url).openConnection(proxy) as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 15_000
            // responseCode is read first; a non-2xx status makes inputStream throw, so failures
            // surface as exceptions.
            c.responseCode to c.inputStream.bufferedReader().readText()
        }
        println("bypass: HTTP $status in ${System.currentTimeMillis() - t0} ms, ${body.length} bytes: ${body.take(80)}")
        check(status == 200) { "bypass fetch failed" }

        // Error surface: a bad host must fail.
        val canary =
            runCatching { app.fetcher.fetch("https://does-not-exist.invalid/sub", null) }
        println("unresolvable host: ${canary.exceptionOrNull()?.javaClass?.simpleName} — ${canary.exceptionOrNull()?.message}")
        check(canary.isFailure)

        println("BYPASS SMOKE OK")
    }
}
