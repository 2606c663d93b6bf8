package com.velnovel.app.core.xray

import com.velnovel.app.core.log.HLog
import com.velnovel.app.platform.CoreBinary
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object XrayCore {
    private const val TAG = "Xray"

    /** Config key holding the embedded sing-box config. */
    const val SINGBOX_KEY = "hammerSingBox"

    private var instance: Process? = null

    /** Whether the core carries naive outbounds, as its version reply says (asked once). */
    val naiveSupported: Boolean by lazy {
        exec(10, "version")?.let { runCatching { JSONObject(it).optBoolean("naive") }.getOrNull() } == true
    }

    // ── core transport: spawn the core binary with <args>, read the JSON reply line ──

    private fun exec(timeoutSec: Long, vararg args: String): String? = try {
        val p = ProcessBuilder(CoreBinary.path, *args).redirectErrorStream(false).start()
        p.outputStream.close()
        // On timeout the result is null and output is discarded; a reply larger than the pipe
        // buffer can keep the child from exiting within timeoutSec.
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            null
        } else {
            // take the LAST json line: earlier stdout lines may be non-JSON output
            p.inputStream.bufferedReader().readText().trim().lines()
                .lastOrNull { it.startsWith("{") }
        }
    } catch (x: Throwable) {
        HLog.w(TAG, "core exec failed: ${x.message}")
        null
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    fun setTunFd(@Suppress("UNUSED_PARAMETER") fd: Int) {
        // no-op
    }

    /**
     * Start the core as a long-lived process and wait up to [timeoutSec] for its
     * "started" handshake. Returns null on success, else an error message.
     */
    @Synchronized
    fun run(@Suppress("UNUSED_PARAMETER") datDir: String, configPath: String, timeoutSec: Long = 20): String? {
        // A second run always tears down the previous core first, so at most one long-lived
        // process is tracked in instance.
        stop()
        return try {
            val p = ProcessBuilder(CoreBinary.path, "run", configPath)
                .redirectErrorStream(true).start()
            val reader = p.inputStream.bufferedReader()
            val deadline = System.currentTimeMillis() + timeoutSec * 1000
            var err: String? = "core start timed out"
            val handshake = Thread {
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line == "started") { err = null; break }
                    if (line.startsWith("error:")) { err = line.removePrefix("error:").trim(); break }
                }
            }.apply { isDaemon = true; start() }
            // The reader thread keeps writing err after a timeout, so a late "started" can still
            // flip err to null; the check below sees whatever it holds at this instant.
            handshake.join((deadline - System.currentTimeMillis()).coerceAtLeast(1))
            val result = err
            if (result == null) {
                instance = p
                // keep draining so a chatty core never blocks on a full pipe
                Thread { runCatching { reader.forEachLine { } } }.apply { isDaemon = true; start() }
            } else {
                p.destroyForcibly()
            }
            result
        } catch (x: Throwable) {
            x.message ?: "core start failed"
        }
    }

    /** Stop the running core: closing its stdin is its shutdown signal. */
    @Synchronized
    fun stop(): String? {
        // The 2-second grace lets the core shut down by itself after stdin closes; a core still
        // alive after that is killed forcibly.
        instance?.let { p ->
            runCatching { p.outputStream.close() }
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        }
        instance = null
        return null
    }

    /**
     * True only for a core that passed the handshake and has not exited since.
     */
    val isRunning: Boolean get() = instance?.isAlive == true

    fun version(): String = exec(10, "version")
        ?.let { runCatching { JSONObject(it).optString("xray") }.getOrNull() } ?: "?"

    /** Feed the config to the core's dry-run; null on success, else the error. */
    fun test(@Suppress("UNUSED_PARAMETER") datDir: String, configPath: String): String? {
        val json = exec(15, "test", configPath) ?: return "test timed out"
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return "invalid core response"
        return if (o.optBoolean("ok")) null else o.optString("error", "invalid config")
    }

    /**
     * Latency check: let the core GET [url] with [configPath] through [proxy].
     * Returns milliseconds, or null on timeout/failure.
     */
    fun ping(
        @Suppress("UNUSED_PARAMETER") datDir: String,
        configPath: String,
        url: String,
        proxy: String,
        timeoutSec: Int,
    ): Long? {
        // hand the sing-box section to the core in its own temp file for this call
        val sb = runCatching { JSONObject(File(configPath).readText()).optJSONObject(SINGBOX_KEY) }.getOrNull()
        // The temp file sits next to the config and is removed in the finally below, even if exec
        // fails.
        val sbTmp = sb?.let { File("$configPath.singbox.json").also { f -> f.writeText(resolveHosts(it).toString()) } }
        val args = arrayOf(
            "ping", "--config", configPath, "--url", url, "--proxy", proxy,
            "--timeout", timeoutSec.toString(),
        ) + (sbTmp?.let { arrayOf("--singbox", it.absolutePath) } ?: emptyArray())
        // allow a little headroom over the ping timeout
        val json = try { exec(timeoutSec + 12L, *args) } finally { sbTmp?.delete() }
        json ?: return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val ms = o.optLong("delay", -1)
        // A missing delay reads as -1, so "no delay" is logged when neither delay nor error is
        // present.
        if (ms <= 0 || o.has("error")) HLog.w(TAG, "ping failed: ${o.optString("error", "no delay")}")
        // Both checks are needed: a reply with a positive delay and an error still counts as
        // failure.
        return if (ms > 0 && !o.has("error")) ms else null
    }

    /** Replace hostname servers with a resolved address, keeping the hostname as TLS server_name. */
    private fun resolveHosts(sb: JSONObject): JSONObject {
        val outs = sb.optJSONArray("outbounds") ?: return sb
        for (i in 0 until outs.length()) {
            val ob = outs.optJSONObject(i) ?: continue
            val host = ob.optString("server").takeIf { it.isNotEmpty() } ?: continue
            if (host.all { it.isDigit() || it == '.' || it == ':' } || host.contains(':')) continue
            val ip = runCatching {
                val addrs = InetAddress.getAllByName(host)
                (addrs.firstOrNull { it is Inet4Address } ?: addrs.first()).hostAddress
            }.getOrNull() ?: continue
            // server_name is filled only when empty, so an explicit SNI is never overwritten.
            ob.optJSONObject("tls")?.takeIf { it.optString("server_name").isEmpty() }?.put("server_name", host)
            ob.put("server", ip)
        }
        return sb
    }

    /**
     * Convert a whole-body subscription in a foreign format (YAML with `proxies:`, or a
     * JSON config with `outbounds`) into links, via the core's `convert` command.
     * Other bodies return null.
     */
    fun convertForeignSubscription(body: String): String? {
        val t = body.trim()
        val isYaml = t.startsWith("proxies:") || t.contains("\nproxies:")
        val isXrayJson = t.startsWith("{") && t.contains("\"outbounds\"")
        if (!isYaml && !isXrayJson) return null // not a foreign format
        return try {
            val p = ProcessBuilder(CoreBinary.path, "convert").redirectErrorStream(false).start()
            // write stdin from a side thread so a large sub can never wedge against an
            // unread stdout pipe
            Thread { runCatching { p.outputStream.use { it.write(t.toByteArray()) } } }
                .apply { isDaemon = true; start() }
            // stdout is read on a side thread, so the 20-second wait below bounds a core that
            // never exits.
            var out = ""
            val rd = Thread { runCatching { out = p.inputStream.bufferedReader().readText() } }
                .apply { isDaemon = true; start() }
            if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); return null }
            rd.join()
            // last throws when no line starts with "{"; the catch turns that, and any JSON error,
            // into null.
            val json = JSONObject(out.trim().lines().last { it.startsWith("{") })
            val arr = json.optJSONArray("links") ?: return null
            (0 until arr.length()).map { arr.getString(it) }
                .filter { it.isNotBlank() }.joinToString("\n").takeIf { it.isNotEmpty() }
        } catch (x: Throwable) { null }
    }

    /** Write [json] to [dir]/[name] and return the file. */
    fun writeConfig(dir: File, name: String, json: String): File =
        File(dir, name).apply { writeText(json) }

    /**
     * The ports are free only at probe time; every socket closes before returning, so another
     * process may take a port before it is used.
     */
    fun freePorts(count: Int): List<Int> {
        val sockets = ArrayList<ServerSocket>(count)
        try {
            repeat(count) {
                // bind only to loopback
                val s = runCatching {
                    // Backlog 1 is enough because nothing ever accepts on these sockets.
                    ServerSocket(0, 1, InetAddress.getLoopbackAddress())
                }.getOrNull() ?: return@repeat
                sockets.add(s)
            }
            return sockets.map { it.localPort }
        } finally {
            sockets.forEach { runCatching { it.close() } }
        }
    }
}
