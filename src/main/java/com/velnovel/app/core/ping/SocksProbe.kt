package com.velnovel.app.core.ping

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Semaphore

/**
 * SOCKS5-level HTTP probe — measures latency through the local SOCKS port.
 *
 * Over ONE kept-alive connection: GET (this request's TTFB — handshake-inclusive, the cold
 * sample), then up to `warmSamples` × HEAD (TTFB with the connection reused) — the min
 * warm sample is preferred for display. Warm samples only run when the GET left the
 * connection reusable.
 *
 * Any HTTP status counts — timing ends at the first response byte.
 */
object SocksProbe {

    /** Minimal target description: address, port and the HTTP request line/Host values. */
    class Target(
        val hostV4: ByteArray?,
        val hostName: String?,
        val port: Int,
        val path: String,
        val hostHeader: String,
    )

    data class Result(val warmMs: Int?, val coldMs: Int) {
        /** Warm min when kept-alive HEADs answered, else cold-inclusive. */
        val displayMs: Int get() = warmMs ?: coldMs
    }

    fun run(
        localPort: Int,
        target: Target,
        timeoutMs: Long,
        warmSamples: Int = 2,
        /** Optional lock held around the warm HEAD loop only; acquired after the GET
         *  has completed. */
        measureGate: Semaphore? = null,
    ): Result? = runCatching {
        val start = System.nanoTime()
        val deadline = start + timeoutMs * 1_000_000
        Socket().use { sock ->
            sock.tcpNoDelay = true
            sock.connect(InetSocketAddress("127.0.0.1", localPort),
                timeoutMs.coerceIn(1, 2000).toInt())
            val out = sock.getOutputStream()
            val inp = sock.getInputStream()
            val r = Reader(sock, inp)

            // SOCKS5 greeting (no auth) + CONNECT; any non-success reply fails the probe
            out.write(byteArrayOf(5, 1, 0))
            out.flush()
            val greet = r.exactly(2, deadline) ?: return@use null
            if (greet[0].toInt() != 5 || greet[1].toInt() != 0) return@use null

            val req = ByteArrayOutputStream()
            req.write(byteArrayOf(5, 1, 0))
            val v4 = target.hostV4
            val name = target.hostName?.toByteArray(Charsets.ISO_8859_1)
            // An IPv4 address is preferred; otherwise a domain name of 1–255 bytes is sent, and
            // anything else aborts the probe.
            if (v4 != null && v4.size == 4) {
                req.write(1); req.write(v4)
            } else if (name != null && name.isNotEmpty() && name.size < 256) {
                req.write(3); req.write(name.size); req.write(name)
            } else return@use null
            // Port in network byte order; 443 is written as 0x01 0xBB.
            req.write((target.port shr 8) and 0xFF)
            req.write(target.port and 0xFF)
            out.write(req.toByteArray())
            out.flush()
            val reply = r.exactly(4, deadline) ?: return@use null
            if (reply[0].toInt() != 5 || reply[1].toInt() != 0) return@use null
            when (reply[3].toInt() and 0xFF) {
                // The bound address in the CONNECT reply must be consumed even though it is
                // unused, or its bytes would be read as the HTTP response.
                1 -> r.exactly(6, deadline) ?: return@use null // v4 + port
                3 -> {
                    val n = r.exactly(1, deadline)?.get(0)?.toInt()?.and(0xFF)
                        ?: return@use null
                    // For a domain-name reply, a length byte is followed by the name and a 2-byte
                    // port.
                    r.exactly(n + 2, deadline) ?: return@use null
                }
                4 -> r.exactly(18, deadline) ?: return@use null // v6 + port
                else -> return@use null
            }

            fun request(method: String) {
                out.write(
                    ("$method ${target.path} HTTP/1.1\r\nHost: ${target.hostHeader}\r\n" +
                        "Connection: keep-alive\r\nAccept: */*\r\n\r\n")
                        .toByteArray(Charsets.ISO_8859_1)
                )
                out.flush()
            }

            // GET: this request's TTFB (cold sample) + body skipped so the connection stays reusable.
            request("GET")
            val first = r.headers(deadline) ?: return@use null
            // Cold time runs from before the local connect, so it includes the SOCKS handshake and
            // upstream connect; for example, 87_400_000 ns gives 87 ms, and anything under 1 ms is
            // reported as 1.
            val coldMs = ((first.firstByteAt - start) / 1_000_000).toInt().coerceAtLeast(1)
            val cold = Result(null, coldMs)
            var reusable = !first.close
            val clen = first.contentLength
            if (!first.noBody) when {
                // A body is skipped only when its length is known and within MAX_BODY, so the next
                // HEAD response starts on a clean boundary.
                clen != null && clen <= MAX_BODY && !first.chunked ->
                    if (!r.skip(clen, deadline)) return@use null
                first.chunked ->
                    if (!r.skipChunked(MAX_BODY, deadline)) return@use null
                else -> { // huge or close-delimited: not reusable; drain a bounded amount
                    reusable = false
                    // Zero bytes drained counts as a failed probe, because an empty
                    // close-delimited body cannot be told apart from a dead connection here.
                    if (r.drain(64 * 1024, deadline) <= 0) return@use null
                }
            }
            // Warm samples would misread leftover body bytes or hit a closed socket, so only the
            // cold result is returned.
            if (!reusable || warmSamples <= 0) return@use cold

            // HEADs: each latency ends at its first response byte. Only this loop is held
            // under `measureGate`; the GET phase above stays ungated.
            var warm: Int? = null
            val head = ("HEAD ${target.path} HTTP/1.1\r\nHost: ${target.hostHeader}\r\n" +
                "Connection: keep-alive\r\nAccept: */*\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
            // Acquired only after the GET has been fully consumed, so cold timing never waits on
            // the gate; release sits in finally so a throw inside the loop cannot leak the permit.
            measureGate?.acquire()
            try {
                for (i in 0 until warmSamples) {
                    val t0 = System.nanoTime()
                    // Per-sample bound scales with the cold sample, clamped to 1–3 s.
                    val headDeadline =
                        t0 + (2 * coldMs.toLong()).coerceIn(1000, 3000) * 1_000_000
                    // A failed write or read ends sampling but keeps the samples gathered so far,
                    // instead of failing the whole probe.
                    val h = runCatching { out.write(head); out.flush(); r.headers(headDeadline) }
                        .getOrNull() ?: break
                    val ms = ((h.firstByteAt - t0) / 1_000_000).toInt().coerceAtLeast(1)
                    // Keeps the smallest warm sample; a break after some samples still reports the
                    // minimum of those taken.
                    warm = minOf(warm ?: ms, ms)
                    if (h.close) break // no next sample over a dead connection
                }
            } finally {
                measureGate?.release()
            }
            Result(warm, coldMs)
        }
    }.getOrNull()

    private const val MAX_BODY = 256 * 1024

    private class Head(
        val status: Int, val contentLength: Int?, val chunked: Boolean, val close: Boolean,
        val firstByteAt: Long,
    ) { val noBody get() = status == 204 || status == 304 || status in 100..199 }

    /** Buffered exact-length reader with a per-call deadline (socket timeouts are re-armed
     *  against the deadline on every fill). */
    private class Reader(private val sock: Socket, private val inp: InputStream) {
        private var buf = ByteArray(0)

        private fun fill(deadline: Long): Int {
            val left = (deadline - System.nanoTime()) / 1_000_000
            // Fewer than 10 ms left is treated as expired, which avoids a zero timeout; on a
            // socket, zero means wait forever.
            if (left < 10) return -1
            // The socket timeout is re-armed on every fill, so a single stalled read cannot
            // outlast the overall deadline.
            sock.soTimeout = left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val tmp = ByteArray(2048)
            val n = try { inp.read(tmp) } catch (_: IOException) { -1 }
            // Bytes are appended to the leftover buffer, so data read past one message stays
            // available for the next parse.
            if (n > 0) buf += tmp.copyOf(n)
            return n
        }

        private fun take(n: Int): ByteArray {
            val out = buf.copyOf(n)
            buf = buf.copyOfRange(n, buf.size)
            return out
        }

        fun exactly(n: Int, deadline: Long): ByteArray? {
            while (buf.size < n) if (fill(deadline) <= 0) return null
            return take(n)
        }

        fun skip(n: Int, deadline: Long): Boolean {
            var left = n
            while (left > 0) {
                if (buf.isEmpty() && fill(deadline) <= 0) return false
                val t = minOf(left, buf.size)
                take(t)
                left -= t
            }
            return true
        }

        /** Discards buffered and incoming bytes until EOF, the deadline, or [limit] is
         *  reached; returns how many bytes were discarded. */
        fun drain(limit: Int, deadline: Long): Int {
            var total = buf.size
            buf = ByteArray(0)
            while (total < limit) {
                val n = fill(deadline)
                if (n <= 0) break
                total += n
                buf = ByteArray(0)
            }
            return total
        }

        private fun crlf(): Int {
            for (i in 0 until buf.size - 1) if (buf[i] == '\r'.code.toByte()
                && buf[i + 1] == '\n'.code.toByte()) return i
            return -1
        }

        /** Read and discard one chunked body (through the terminal chunk), capped at [limit]. */
        fun skipChunked(limit: Int, deadline: Long): Boolean {
            var consumed = 0
            while (true) {
                var cr = crlf()
                while (cr < 0) {
                    // A size line longer than 64 bytes without CRLF is rejected, which bounds how
                    // much the buffer can grow.
                    if (buf.size > 64 || fill(deadline) <= 0) return false
                    cr = crlf()
                }
                val sizeTok = String(buf, 0, cr, Charsets.ISO_8859_1)
                    .substringBefore(';').trim()
                val size = sizeTok.toIntOrNull(16) ?: return false
                if (size < 0) return false
                // Drops the size line and its CRLF; the chunk data plus its trailing CRLF are
                // skipped below as size + 2.
                take(cr + 2)
                if (size == 0) {
                    // terminal: trailers + final CRLF follow
                    while (true) {
                        val c = crlf()
                        if (c < 0) {
                            // Trailer lines are read until an empty line, meaning CRLF at offset
                            // 0; the buffer is capped at 8192 bytes.
                            if (buf.size > 8192 || fill(deadline) <= 0) return false
                            continue
                        }
                        take(c + 2)
                        if (c == 0) return true
                    }
                }
                if (!skip(size + 2, deadline)) return false
                consumed += size
                // The cap is checked after each chunk, so one chunk may overshoot the limit before
                // the probe fails.
                if (consumed > limit) return false
            }
        }

        fun headers(deadline: Long): Head? {
            // When bytes are already buffered from an earlier read, the response began arriving
            // before this call, so timing starts now rather than at a later fill; a zero mark
            // means nothing has arrived yet.
            var firstByteAt = if (buf.isEmpty()) 0L else System.nanoTime()
            var end = headerEnd()
            while (end < 0) {
                // A header block larger than 32768 bytes without its blank line fails rather than
                // growing the buffer without bound.
                if (buf.size > 32768 || fill(deadline) <= 0) return null
                if (firstByteAt == 0L) firstByteAt = System.nanoTime()
                end = headerEnd()
            }
            val block = String(buf, 0, end, Charsets.ISO_8859_1).split("\r\n")
            // Skips the header block and the CRLFCRLF after it; any body bytes already read stay
            // in the buffer.
            take(end + 4)
            val statusLine = block.first().split(' ')
            if (statusLine.size < 2 || !statusLine[0].startsWith("HTTP/")) return null
            val status = statusLine[1].toIntOrNull() ?: return null
            var contentLength: Int? = null
            var chunked = false
            // HTTP/1.0 defaults to closing the connection unless a keep-alive header overrides it;
            // a close header always wins, since it is checked first.
            var close = statusLine[0] == "HTTP/1.0"
            for (line in block.drop(1)) {
                val colon = line.indexOf(':')
                if (colon < 0) continue
                val name = line.substring(0, colon).lowercase()
                val value = line.substring(colon + 1).trim().lowercase()
                when (name) {
                    "content-length" -> contentLength = value.toIntOrNull()
                    "transfer-encoding" -> if ("chunked" in value) chunked = true
                    "connection" -> when {
                        "close" in value -> close = true
                        "keep-alive" in value -> close = false
                    }
                }
            }
            return Head(status, contentLength, chunked, close, firstByteAt)
        }

        private fun headerEnd(): Int {
            for (i in 0 until buf.size - 3) if (buf[i] == '\r'.code.toByte() &&
                buf[i + 1] == '\n'.code.toByte() && buf[i + 2] == '\r'.code.toByte() &&
                buf[i + 3] == '\n'.code.toByte()) return i
            return -1
        }
    }
}
