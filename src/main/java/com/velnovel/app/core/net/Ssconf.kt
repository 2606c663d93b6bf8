package com.velnovel.app.core.net

import com.velnovel.app.core.parse.Codec
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

// Resolves an ssconf:// link: the https target returns either JSON with the
// server settings (and an optional `prefix` string) or a raw ss:// line.
object Ssconf {
    data class Resolved(val ssUrl: String, val prefix: String?, val name: String)

    fun resolve(ssconfUrl: String): Resolved? {
        return try {
            // peel the #Name fragment first
            var body = ssconfUrl.trim()
            // Stays empty when there is no fragment, so the host is used as the name.
            var fallbackName = ""
            val hashIdx = body.indexOf('#')
            if (hashIdx >= 0) {
                fallbackName = Codec.percentDecode(body.substring(hashIdx + 1))
                body = body.substring(0, hashIdx)
            }
            // The scheme check is case-insensitive, and runs after the fragment is removed.
            if (!body.lowercase().startsWith("ssconf://")) return null
            val target = URL("https://" + body.substring("ssconf://".length))
            val name = fallbackName.ifEmpty { target.host ?: "Outline" }

            val conn = target.openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "Outline")
            val raw = SubscriptionFetcher.readCapped(conn.inputStream, 262144).trim()

            // JSON form: server, server_port, password, method and an optional prefix.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (json != null) {
                val server = json.optString("server")
                // optString turns a numeric port into text, so 8388 parses back to 8388; a missing
                // or non-numeric port becomes 0 and fails the check below.
                val port = json.optString("server_port").toIntOrNull() ?: 0
                val password = json.optString("password")
                val method = json.optString("method")
                val prefix = json.optString("prefix")
                if (server.isNotEmpty() && port > 0 && password.isNotEmpty() && method.isNotEmpty()) {
                    val userInfo = Base64.getEncoder()
                        .encodeToString("$method:$password".toByteArray(Charsets.UTF_8))
                    val tag = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                    return Resolved("ss://$userInfo@$server:$port#$tag", prefix.ifEmpty { null }, name)
                }
            }
            // Also reached when the body is JSON but lacks a required field.
            if (raw.startsWith("ss://")) {
                // Only the first line is kept, and no prefix is available in this form.
                return Resolved(raw.lineSequence().first().trim(), null, name)
            }
            null
        } catch (_: Throwable) {
            null
        }
    }
}
