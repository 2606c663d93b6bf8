/*
 * Times an HTTP or HTTPS GET sent through a SOCKS5 proxy on localhost and turns the byte count and
 * timings into a ThroughputResult, or null on any failure. run does the SOCKS5 handshake by hand
 * and may add TLS over the same socket. It then reads headers up to the blank line to get the time
 * to first byte and the status, and drains the body until a byte or time cap. Any thrown exception
 * also becomes null through runCatching.
 */
package com.velnovel.app.core.speed

import com.velnovel.app.core.net.Outside
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Measures real download speed & TTFB through the local tunnel. */
object ThroughputProbe {
    const val DEFAULT_URL = "https://speed.cloudflare.com/__down?bytes=6000000"
    const val DEFAULT_MAX_BYTES = 8_000_000L
    const val DEFAULT_MAX_MS    = 8_000L
    const val MIN_BYTES = 150_000L
    const val FOUR_K_MBPS = 25.0

    fun fourKOk(mbps: Double) = mbps >= FOUR_K_MBPS
    /**
     * Bytes over milliseconds gives megabits per second: 6,000,000 bytes in 2,000 ms is 24.0, just
     * under the 4K bar of 25. A zero or negative time yields 0.0 instead of dividing.
     */
    fun mbps(bytes: Long, ms: Long) = if (ms <= 0) 0.0 else bytes * 8.0 / ms / 1000.0

    fun sanitizeUrl(v: String): String =
        v.trim().takeIf { it.startsWith("https://") && it.length < 512 }.orEmpty()

    fun run(
        socksPort: Int,
        url: String = Outside.url(DEFAULT_URL),
        maxBytes: Long = DEFAULT_MAX_BYTES,
        maxMs: Long = DEFAULT_MAX_MS,
    ): ThroughputResult? = runCatching {
        val u = URL(url)
        val https = u.protocol == "https"
        // The scheme also decides whether TLS is layered on and which default port is used.
        if (!https && u.protocol != "http") return@runCatching null
        val host = u.host.takeIf { it.isNotEmpty() && it.length < 256 } ?: return@runCatching null
        val port = if (u.port > 0) u.port else if (https) 443 else 80
        val pathQuery = "${u.path.ifEmpty { "/" }}${u.query?.let { "?$it" } ?: ""}"

        val t0 = System.nanoTime()
        fun elapsedMs() = (System.nanoTime() - t0) / 1_000_000

        Socket().use { raw ->
            raw.soTimeout = maxMs.coerceAtMost(15_000).toInt()
            raw.connect(InetSocketAddress("127.0.0.1", socksPort), 2_000)
            // SOCKS5 no-auth greeting + CONNECT by domain (hostname resolved in tunnel)
            val out = raw.getOutputStream()
            val inp = raw.getInputStream()
            out.write(byteArrayOf(5, 1, 0)); out.flush()
            val greeting = ByteArray(2)
            if (readFully(inp, greeting) != 2 || greeting[0].toInt() != 5 || greeting[1].toInt() != 0)
                return@runCatching null
            val hb = host.toByteArray(Charsets.US_ASCII)
            out.write(byteArrayOf(5, 1, 0, 3, hb.size.toByte()) + hb +
                    byteArrayOf((port shr 8).toByte(), (port and 0xFF).toByte()))
            out.flush()
            val resp = ByteArray(4)
            if (readFully(inp, resp) != 4 || resp[1].toInt() != 0) return@runCatching null
            // The reply's address type sets how many bound-address bytes to discard: 4 for IPv4,
            // 16 for IPv6, or a length byte's worth for a domain, plus 2 for the port.
            val skip = when (resp[3].toInt()) {
                1 -> 4; 4 -> 16
                3 -> inp.read().takeIf { it >= 0 } ?: return@runCatching null
                else -> return@runCatching null
            } + 2
            if (readFully(inp, ByteArray(skip)) != skip) return@runCatching null

            val sock: Socket = if (https) {
                (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(raw, host, port, false).also {
                        // HTTPS endpoint identification makes the handshake check the certificate
                        // against host.
                        val p = (it as SSLSocket).sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                        it.sslParameters = p
                        it.startHandshake()
                    }
            } else raw
            val o = sock.getOutputStream(); val i = sock.getInputStream()
            o.write(("GET $pathQuery HTTP/1.1\r\nHost: $host\r\n" +
                "User-Agent: VelnoVel\r\n" +
                "Accept-Encoding: identity\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
            o.flush()
            // TTFB is measured from the request being sent, so proxy setup and the handshake are
            // excluded.
            val sentMs = elapsedMs()
            val buf = ByteArray(32 * 1024)
            val head = ByteArrayOutputStream()
            var headerEnd = -1; var ttfbMs = -1L
            while (headerEnd < 0) {
                if (elapsedMs() > maxMs) return@runCatching null
                val r = i.read(buf)
                if (r <= 0) return@runCatching null
                if (ttfbMs < 0) ttfbMs = elapsedMs()
                head.write(buf, 0, r)
                // A header over 16 KiB with no terminating blank line aborts the probe.
                if (head.size() > 16_384 && indexOfBlankLine(head.toByteArray()) < 0)
                    return@runCatching null
                headerEnd = indexOfBlankLine(head.toByteArray())
            }
            val all = head.toByteArray()
            val statusLine = String(all, 0, all.size.coerceAtMost(64), Charsets.ISO_8859_1)
                .substringBefore("\r\n")
            val code = statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: return@runCatching null
            if (code >= 400) return@runCatching null

            // Body bytes that arrived in the same reads as the header count toward the total.
            var total = (all.size - headerEnd).toLong()
            var lastMs = elapsedMs()
            while (total < maxBytes) {
                val remainingMs = maxMs - elapsedMs()
                if (remainingMs <= 0) break
                // Each read waits at most for the remaining budget, so the loop stops near maxMs;
                // a timeout ends the loop without failing.
                raw.soTimeout = remainingMs.coerceIn(1, 15_000).toInt()
                val r = try { i.read(buf) } catch (_: SocketTimeoutException) { break }
                if (r <= 0) break
                total += r.toLong()
                lastMs = elapsedMs()
            }
            // The rate spans first response byte to last body byte, at least 1 ms.
            val bodyMs = (lastMs - ttfbMs).coerceAtLeast(1)
            // Too little data is rejected unless most of the time was used: with maxMs 8000, under
            // 150,000 bytes before 7,200 ms gives null.
            if (total < MIN_BYTES && elapsedMs() < maxMs * 9 / 10) return@runCatching null
            ThroughputResult(mbps(total, bodyMs), (ttfbMs - sentMs).toInt().coerceAtLeast(1), total)
        }
    }.getOrNull()

    /**
     * Returns the offset just past the first CRLFCRLF, where the body starts, or -1 if there is
     * none or the array is shorter than 4.
     */
    private fun indexOfBlankLine(b: ByteArray): Int {
        for (i in 0..b.size - 4) if (b[i] == 13.toByte() && b[i + 1] == 10.toByte()
            && b[i + 2] == 13.toByte() && b[i + 3] == 10.toByte()) return i + 4
        return -1
    }

    /**
     * Loops because read may return fewer bytes than asked; a result below buf.size means the
     * stream ended.
     */
    private fun readFully(inp: InputStream, buf: ByteArray): Int {
        var n = 0
        while (n < buf.size) {
            val r = inp.read(buf, n, buf.size - n)
            if (r <= 0) break
            n += r
        }
        return n
    }
}
