/*
 * Obtains WARP WireGuard credentials by generating an X25519 keypair, posting its public half to
 * Cloudflare's registration endpoint and mapping the JSON reply into a WarpAccount. register runs
 * on the IO dispatcher and tries a direct connection before the optional tunnel proxy.
 * ensureAccount stores a successful result in settings as JSON, and cached reads it back from
 * there. generateConf renders a freshly registered account as WireGuard config text, and each
 * failed attempt is logged and becomes null rather than an exception.
 */
package com.velnovel.app.core.net

import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.xray.WarpAccount
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Generates a fresh Cloudflare WARP account by **registering an X25519 keypair** with
 * Cloudflare's API.
 *
 * Registration is tried **direct first** and then, as a fallback, **through our own tunnel**
 * ([tunnelProxy]).
 */
class WarpService(
    private val settings: Settings,
    /** Returns a [Proxy] that routes over our own tunnel, or null if none is available. */
    private val tunnelProxy: () -> Proxy? = { null },
) {

    /** Registers a new WARP account. Tries the real internet first; falls back to our tunnel. */
    suspend fun register(): WarpAccount? = withContext(Dispatchers.IO) {
        // The tunnel is asked for a proxy only after the direct attempt returned null; if it
        // offers none, the whole result is null.
        registerVia(Proxy.NO_PROXY) ?: tunnelProxy()?.let { registerVia(it) }
    }

    // Any exception in this block, including an HTTP error status raised when inputStream is read
    // or a missing JSON key, is logged by onFailure and yields null. Each attempt generates its
    // own keypair, so a tunnel retry registers a different key.
    private fun registerVia(proxy: Proxy): WarpAccount? = runCatching {
        val (privB64, pubB64) = x25519()
        val conn = (URL(Outside.url(REG_URL)).openConnection(proxy) as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "okhttp/3.12.1")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("CF-Client-Version", "a-6.3-1922")
        }
        val body = JSONObject()
            .put("install_id", "")
            .put("tos", Instant.now().toString())
            .put("key", pubB64)
            .put("fcm_token", "")
            .put("type", "Android")
            .put("locale", "en_US")
        // The body has to be written before inputStream is read, because reading sends the request
        // and fetches the reply.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val json = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }

        // getJSONObject and getJSONArray throw when a key is absent, which fails the attempt; only
        // client_id, the endpoint host and v6 are optional here.
        val conf = JSONObject(json).getJSONObject("config")
        val peer = conf.getJSONArray("peers").getJSONObject(0)
        val iface = conf.getJSONObject("interface")
        val addrs = iface.getJSONObject("addresses")

        val clientId = conf.optString("client_id").takeIf { it.isNotEmpty() }
        // reserved holds the first three bytes of the decoded client_id as unsigned ints, so a
        // byte of -1 becomes 255. A missing, undecodable or shorter-than-three id gives [0, 0, 0].
        val reserved = clientId?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
                ?.takeIf { b -> b.size >= 3 }?.let { b ->
                    listOf(b[0].toInt() and 0xFF, b[1].toInt() and 0xFF, b[2].toInt() and 0xFF)
                }
        } ?: listOf(0, 0, 0)

        // When the peer has no non-empty endpoint host, the endpoint is built from Outside.host
        // and Outside.port instead.
        WarpAccount(
            secretKey = privB64,
            peerPublicKey = peer.getString("public_key"),
            endpoint = peer.optJSONObject("endpoint")
                ?.optString("host")?.takeIf { it.isNotEmpty() }
                ?: (Outside.host("engage.cloudflareclient.com") + ":" + Outside.port(2408)),
            addressV4 = addrs.getString("v4"),
            addressV6 = addrs.optString("v6").takeIf { it.isNotEmpty() },
            reserved = reserved,
        )
    }.onFailure { HLog.w("WARP", "registration failed: ${it.message}") }.getOrNull()

    /** The cached account, if any. */
    fun cached(): WarpAccount? = WarpAccount.fromJson(settings.warpAccountJSON)

    /** Returns the cached account or registers a new one (never re-registers if cached). */
    suspend fun ensureAccount(): WarpAccount? =
        cached() ?: register()?.also { settings.warpAccountJSON = it.toJson().toString() }

    // ----- Config conversion -----

    suspend fun generateConf(): String? {
        // This registers a new account instead of reading the cache, and the result is not
        // persisted.
        val a = register() ?: return null
        // With no IPv6 address, the Address line carries only the IPv4 /32 entry.
        val v6 = a.addressV6?.let { ", $it/128" } ?: ""
        return """
            [Interface]
            PrivateKey = ${a.secretKey}
            Address = ${a.addressV4}/32$v6
            DNS = 1.1.1.1
            MTU = 1280

            [Peer]
            PublicKey = ${a.peerPublicKey}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = ${a.endpoint}
        """.trimIndent()
    }

    // ----- X25519 helpers -----

    private fun x25519(): Pair<String, String> {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val scalar = (kp.private as XECPrivateKey).scalar.get()            // 32 raw bytes
        val pubU = (kp.public as XECPublicKey).u.toByteArray()             // may carry a sign pad
        // BigInteger.toByteArray is big-endian and adds a leading zero byte when the top bit is
        // set, so a 33-byte result keeps its last 32 bytes.
        val pubBe = pubU.let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        // Reversing into a 32-byte array yields the little-endian u-coordinate. A 31-byte
        // big-endian value fills indices 0 to 30 and leaves index 31 zero, which is its correct
        // high byte.
        val pubLe = ByteArray(32).also { le ->                             // to little-endian
            for (i in pubBe.indices) le[i] = pubBe[pubBe.size - 1 - i]
        }
        val enc = Base64.getEncoder()
        return enc.encodeToString(scalar) to enc.encodeToString(pubLe)
    }

    companion object {
        private const val REG_URL = "https://api.cloudflareclient.com/v0a2483/reg"
    }
}
