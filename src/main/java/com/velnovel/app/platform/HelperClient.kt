package com.velnovel.app.platform

import com.velnovel.app.R
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.util.Base64
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to hammer-core over a local connection: one JSON line per request and
 * one per reply. A unix socket on macOS, a named pipe on Windows.
 */
object HelperClient {

    const val SOCKET = "/var/run/hammer-core.sock"
    const val PIPE = """\\.\pipe\hammer-core"""

    /** What the daemon's reply carries. */
    data class Reply(
        val ok: Boolean,
        val error: String?,
        val state: String,
        val since: Long,
        val iface: String?,
        val helper: Int,
        val xray: String?,
        val message: String?,
        val blocking: Boolean = false,
        val pausedUntil: Long = 0,
        val label: String? = null,
        val canReconnect: Boolean = false,
        /** Null when the helper did not report it. */
        val trafficOK: Boolean? = null,
        val reasserting: Boolean = false,
        val rotations: Int = 0,
        /** Features reported by the helper. */
        val features: Set<String> = emptySet(),
        /** Bytes the tunnel received and sent since it started; -1 when not reported. */
        val rx: Long = -1,
        val tx: Long = -1,
    )

    /** Runs each round trip on its own daemon thread. */
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "helper-call").apply { isDaemon = true }
    }

    /** True once a helper is installed and reachable at its platform endpoint. */
    fun isInstalled(): Boolean =
        if (AppDirs.isWindows) version() != null
        else File(SOCKET).exists()

    /** A single request/reply exchange. Blocks for the daemon's answer. */
    fun call(req: JSONObject, timeoutMs: Int = 30000): Reply {
        // The trailing newline marks the end of the request, since the protocol is one JSON line
        // each way.
        val line = (req.toString() + "\n").toByteArray()
        val fut = pool.submit<String?> {
            if (AppDirs.isWindows) pipeRoundTrip(line) else socketRoundTrip(line)
        }
        val raw = try {
            fut.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Interrupts the worker so a blocked round trip does not keep its thread once the
            // caller has given up.
            fut.cancel(true)
            throw IOException("the helper did not answer")
        } catch (e: ExecutionException) {
            // IOExceptions from the round trip pass through unchanged; any other failure is
            // wrapped so callers only need to catch IOException.
            throw (e.cause as? IOException) ?: IOException(e.cause?.message ?: "helper unreachable")
        }
        // A null line means the peer closed before sending a newline-terminated reply.
        return parse(JSONObject(raw ?: throw IOException("the helper closed the connection")))
    }

    private fun socketRoundTrip(line: ByteArray): String? {
        SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
            ch.connect(UnixDomainSocketAddress.of(SOCKET))
            ch.write(ByteBuffer.wrap(line))
            val r = BufferedReader(Channels.newInputStream(ch).reader())
            // Reads exactly one reply line; the channel is closed on return by use.
            return r.readLine()
        }
    }

    private fun pipeRoundTrip(line: ByteArray): String? {
        // Retry opening the pipe a few times before giving up.
        var last: Throwable? = null
        // Six attempts with a 120 ms pause between failures, about 0.7 s in all, before the last
        // open error is rethrown.
        repeat(6) {
            val file = try {
                RandomAccessFile(PIPE, "rw")
            } catch (e: IOException) {
                last = e
                Thread.sleep(120)
                return@repeat
            }
            // Returning from inside use ends the whole function with the first successful
            // exchange, so later attempts never run.
            return file.use { pipe ->
                pipe.write(line)
                val out = ByteArrayOutputStream(1024)
                val chunk = ByteArray(4096)
                while (true) {
                    val n = pipe.read(chunk)
                    if (n <= 0) break
                    // Only a newline inside the bytes actually read counts; stale bytes past n
                    // from an earlier chunk are ignored. Bytes after the newline are dropped, so
                    // one reply is one line.
                    val nl = chunk.indexOf(0x0A.toByte()).takeIf { it in 0 until n }
                    out.write(chunk, 0, nl ?: n)
                    if (nl != null) break
                }
                // An empty read maps to null, which call reports as the helper having closed the
                // connection.
                out.toString(Charsets.UTF_8).ifEmpty { null }
            }
        }
        throw last ?: IOException("helper unreachable")
    }

    /**
     * Missing fields fall back to false, zero or null, and state to disconnected; empty strings
     * count as absent.
     */
    private fun parse(o: JSONObject) = Reply(
        ok = o.optBoolean("ok"),
        error = o.optString("error").takeIf { it.isNotEmpty() },
        state = o.optString("state", "disconnected"),
        since = o.optLong("since"),
        iface = o.optString("iface").takeIf { it.isNotEmpty() },
        helper = o.optInt("helper"),
        xray = o.optString("xray").takeIf { it.isNotEmpty() },
        message = o.optString("message").takeIf { it.isNotEmpty() },
        blocking = o.optBoolean("blocking"),
        pausedUntil = o.optLong("pausedUntil"),
        label = o.optString("label").takeIf { it.isNotEmpty() },
        canReconnect = o.optBoolean("canReconnect"),
        trafficOK = if (o.has("trafficOK")) o.optBoolean("trafficOK") else null,
        reasserting = o.optBoolean("reasserting"),
        rotations = o.optInt("rotations"),
        features = o.optJSONArray("features")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toSet()
        } ?: emptySet(),
        rx = o.optLong("rx", -1),
        tx = o.optLong("tx", -1),
    )

    /** Reply for a status request, or null if the helper doesn't answer. */
    fun status(): Reply? = runCatching { call(JSONObject().put("cmd", "status"), timeoutMs = 5000) }.getOrNull()

    /** Reply for a version request, or null if the helper doesn't answer. */
    fun version(): Reply? = runCatching { call(JSONObject().put("cmd", "version"), timeoutMs = 5000) }.getOrNull()

    /** Minimum helper version this app works with. */
    const val REQUIRED_VERSION = 9

    /** Builds the start request for the daemon; assets are sent base64-encoded. */
    fun startRequest(
        config: String, dns: List<String>, ipv6: Boolean, killSwitch: Boolean, label: String?,
        assets: Map<String, ByteArray> = emptyMap(),
    ): JSONObject {
        // The config string is parsed here, so malformed JSON throws before anything is sent.
        val req = JSONObject()
            .put("cmd", "start")
            .put("config", JSONObject(config))
            .put("dns", JSONArray(dns))
            .put("ipv6", ipv6)
            .put("killSwitch", killSwitch)
        if (label != null) req.put("label", label)
        if (assets.isNotEmpty()) {
            val a = JSONObject()
            // Each asset goes in under its own name; a later duplicate name would replace an
            // earlier one.
            assets.forEach { (name, data) -> a.put(name, Base64.getEncoder().encodeToString(data)) }
            req.put("assets", a)
        }
        return req
    }

    /**
     * Unlike stop, pause and resume, a failed start throws instead of returning null.
     */
    fun start(config: String, dns: List<String>, ipv6: Boolean, killSwitch: Boolean = false, label: String? = null,
        assets: Map<String, ByteArray> = emptyMap()): Reply =
        call(startRequest(config, dns, ipv6, killSwitch, label, assets), timeoutMs = 75_000)

    /** Reply for a stop request, or null if no helper is reachable. */
    fun stop(): Reply? = runCatching { call(JSONObject().put("cmd", "stop"), timeoutMs = 25_000) }.getOrNull()

    /** Pauses protection for [minutes]. */
    fun pause(minutes: Int): Reply? =
        runCatching { call(JSONObject().put("cmd", "pause").put("minutes", minutes), timeoutMs = 25_000) }.getOrNull()

    /** Resumes protection paused by [pause]. */
    fun resume(): Reply? = runCatching { call(JSONObject().put("cmd", "resume"), timeoutMs = 75_000) }.getOrNull()

    /** True when no current helper is reachable at its endpoint — install is needed. */
    fun needsInstall(): Boolean {
        // On macOS a missing socket settles it without waiting for a version request to time out.
        if (!AppDirs.isWindows && !File(SOCKET).exists()) return true
        val reply = version()
        // An older helper that answers is treated like an absent one.
        return reply == null || reply.helper < REQUIRED_VERSION
    }

    /**
     * Installs the daemon with administrator rights: macOS shows the standard
     * password prompt via osascript. The dev flag passes --dev to the install
     * script. On Windows the service is started instead.
     * Returns null on success or a message for the user.
     */
    fun install(dev: Boolean = System.getProperty("hammer.devHelper") == "true"): String? {
        if (AppDirs.isWindows) return startWindowsService()
        val script = CoreBinary.script("install-helper.sh").absolutePath
        val core = CoreBinary.path
        // The core path is passed to the script as one quoted argument; --dev is appended only
        // when requested.
        val sh = "/bin/bash '${quote(script)}' '${quote(core)}'" + (if (dev) " --dev" else "")
        val prompt = Strings.get(R.string.desktop_helper_prompt)
        val osa = "do shell script \"$sh\" with administrator privileges with prompt \"${appleScriptEscape(prompt)}\""
        val p = ProcessBuilder("/usr/bin/osascript", "-e", osa).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // Success needs both a zero exit from osascript and the socket to exist afterwards;
        // otherwise the combined output, or a fixed text, is shown to the user.
        return if (p.exitValue() == 0 && File(SOCKET).exists()) null
        else out.trim().ifEmpty { "install failed" }
    }

    /**
     * Starts the Windows service with elevation, then waits for it to answer.
     * Returns null on success or a message for the user.
     */
    private fun startWindowsService(): String? {
        try {
            val args = "Start-Process -FilePath sc.exe -ArgumentList 'start','VelnoVelCore' " +
                "-Verb RunAs -WindowStyle Hidden -Wait"
            val p = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", args,
            ).redirectErrorStream(true).start()
            p.inputStream.readAllBytes()
            // Waits up to 60 s for the elevated sc.exe to finish; the output was drained first so
            // the process cannot stall on a full pipe.
            p.waitFor(60, TimeUnit.SECONDS)
            // Polls for up to about 5 s, 20 times at 250 ms, for the service to answer a version
            // request.
            repeat(20) {
                if (version() != null) return null
                Thread.sleep(250)
            }
            return "the Hammer Proxy service is not running — reinstall Hammer Proxy"
        } catch (e: Throwable) {
            // Any failure, including a missing powershell.exe, becomes a message for the user
            // instead of an exception.
            return e.message ?: "could not start the service"
        }
    }

    /**
     * Escapes for three nested layers: each single quote becomes '\'' so it closes, escapes and
     * reopens the bash single-quoted word, then backslash and double quote are escaped for the
     * AppleScript string literal.
     */
    private fun quote(s: String) = appleScriptEscape(s.replace("'", "'\\''"))

    /** Backslash and double quote escaped for an AppleScript string literal. */
    private fun appleScriptEscape(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
