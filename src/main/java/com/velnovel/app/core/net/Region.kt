package com.velnovel.app.core.net

import com.velnovel.app.core.Constants
import com.velnovel.app.core.settings.Settings
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * Where this device is and where its traffic leaves. Auto-detect is best-effort.
 */
object Region {

    /**
     * Detect the home country from trace/geo endpoints, the first one by IP
     * (1.1.1.1) so it needs no DNS. Best-effort; stores the two-letter code on
     * the first success.
     */
    fun detectHome(settings: Settings) {
        val endpoints = listOf(
            Outside.url("https://1.1.1.1/cdn-cgi/trace") to "loc",          // Cloudflare trace, by IP
            Outside.url("https://www.cloudflare.com/cdn-cgi/trace") to "loc",
            Outside.url("https://ipapi.co/country/") to "",
        )
        for ((url, prefix) in endpoints) {
            // Any exception, such as a timeout or an HTTP error, skips to the next endpoint.
            val body = runCatching {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 5_000; readTimeout = 5_000; useCaches = false
                    SubscriptionFetcher.readCapped(inputStream, 64 * 1024)
                }
            }.getOrNull() ?: continue
            // Trace bodies carry lines like "loc=DE"; the third endpoint returns the bare code, so
            // its prefix is empty.
            val code = (if (prefix.isEmpty()) body.trim() else traceValue(body, prefix) ?: "")
                .uppercase()
            // Only a two-letter code is stored, so an error page or empty body falls through to
            // the next endpoint.
            if (code.length == 2 && code.all { it.isLetter() }) {
                settings.homeCountryDetected = code
                return
            }
        }
    }

    /**
     * A SOCKS5 handshake + plain HTTP GET through the local SOCKS port 10820, to
     * www.cloudflare.com. Dialing the DOMAIN resolves it through the tunnel like
     * a real app would. Returns `loc` from its trace, or null on any failure.
     */
    fun exitCountry(): String? {
        // Port 10820 and an 8-second read timeout are fixed here; the local connect itself gives
        // up after 2 seconds.
        val body = socksHttpGet(Constants.Xray.APP_SOCKS_PORT, Outside.host("www.cloudflare.com"), "/cdn-cgi/trace", 8000, Outside.port(80))
        return body?.let { traceValue(it, "loc")?.uppercase()?.takeIf { c -> c.length == 2 } }
    }

    // ----- raw-socket helpers -----

    /** One SOCKS5 CONNECT + minimal HTTP GET, returning the response body. */
    fun socksHttpGet(port: Int, host: String, path: String, timeoutMs: Int, destPort: Int = 80): String? =
        runCatching {
            Socket().use { sock ->
                sock.soTimeout = timeoutMs
                sock.connect(InetSocketAddress("127.0.0.1", port), 2000)
                val out = sock.getOutputStream()
                val inp = sock.getInputStream()
                // Greeting: no-auth.
                out.write(byteArrayOf(0x05, 0x01, 0x00)); out.flush()
                val g = ByteArray(2)
                // The reply must be two bytes with method 0x00; any other method, or a short read,
                // ends the probe with null.
                if (inp.read(g) != 2 || g[1] != 0.toByte()) return@use null
                // CONNECT by DOMAIN → resolved over THIS tunnel.
                val h = host.toByteArray()
                // Address type 0x03 sends the host as a name with a one-byte length, so a host
                // over 255 bytes would wrap; the port is two bytes big-endian, 0 and 80 by default.
                val req = byteArrayOf(0x05, 0x01, 0x00, 0x03, h.size.toByte()) + h +
                        byteArrayOf((destPort shr 8).toByte(), destPort.toByte())
                out.write(req); out.flush()
                val r = ByteArray(10)
                // A CONNECT reply is at least ten bytes for an IPv4 bind; only the status byte at
                // index 1 is checked, and zero means success.
                if (inp.read(r) < 2 || r[1] != 0.toByte()) return@use null
                // HTTP/1.0 → Connection: close, so we can read to EOF.
                out.write(("GET $path HTTP/1.0\r\nHost: $host\r\nUser-Agent: VelnoVel\r\n\r\n")
                    .toByteArray()); out.flush()
                val buf = ByteArrayOutputStream()
                val chunk = ByteArray(2048)
                // At most 64 KiB plus one chunk is read; a longer response is cut off there.
                while (buf.size() < 64 * 1024) {
                    val n = inp.read(chunk)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                }
                val resp = buf.toString(Charsets.UTF_8.name())
                // Everything up to the first blank line is headers; with no blank line the result
                // is null.
                resp.substringAfter("\r\n\r\n", "").ifEmpty { null }
            }
        }.getOrNull()

    /** The value of a `key=value` line in a Cloudflare trace body. */
    fun traceValue(body: String, key: String): String? =
        body.lineSequence().firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')?.trim()
}
