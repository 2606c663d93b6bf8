package com.velnovel.app.core.net

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** stubs/outside.py on a free port, started once per test JVM; its geo folder is [geoDir]. */
object OutsideStandIn {
    const val COUNTRY = "NZ"
    private val dir = File("target/outside-stand-in").apply { mkdirs() }
    val geoDir = File(dir, "geo").apply { mkdirs() }
    val port: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    init {
        val p = ProcessBuilder("python3", "stubs/outside.py", "--port", "$port", "--country", COUNTRY,
            "--geo-dir", geoDir.path, "--state", File(dir, "state").path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        while (true) if (checkNotNull(out.readLine()) { "outside.py ended" }.startsWith("JVM flags")) break
        thread(isDaemon = true) { out.forEachLine { } }
    }

    val tls: SSLContext by lazy {
        val state = File(dir, "state")
        val pass = File(state, "truststore.pass").readText().trim().toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(state, "truststore.p12").inputStream().use { load(it, pass) } }
        SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        }
    }

    /** Runs [block] with the outside addresses at [target] (the stand-in by default) and its certificate trusted. */
    inline fun <T> use(target: String = "127.0.0.1:$port", block: () -> T): T {
        val before = System.getProperty("hammer.outside")
        val tlsBefore = HttpsURLConnection.getDefaultSSLSocketFactory()
        System.setProperty("hammer.outside", target)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            return block()
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tlsBefore)
            if (before == null) System.clearProperty("hammer.outside") else System.setProperty("hammer.outside", before)
        }
    }

    /** A loopback port nothing listens on: the outside as it is with the stand-in stopped. */
    fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
}
