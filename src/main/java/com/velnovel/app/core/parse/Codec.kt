package com.velnovel.app.core.parse

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64

/** Text codecs shared by the link parsers: query strings, percent-encoding and loose base64. */
object Codec {

    /**
     * `a=1&b=x%20y` → {a=1, b=x y}. Keys keep their case; keys and values are percent-decoded; a
     * part without '=' maps to "". When a key repeats, the first value is kept.
     */
    fun parseQuery(q: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (part in q.split('&')) {
            if (part.isEmpty()) continue
            val key = percentDecode(part.substringBefore('='))
            if (key.isEmpty()) continue
            out.putIfAbsent(key, percentDecode(part.substringAfter('=', "")))
        }
        return out
    }

    /**
     * Decodes `%XX` escapes as UTF-8. A '%' not followed by two hex digits stays as it is, and
     * '+' stays a literal plus rather than a space.
     */
    fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val out = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val hi = if (c == '%' && i + 2 < s.length) Character.digit(s[i + 1], 16) else -1
            val lo = if (hi >= 0) Character.digit(s[i + 2], 16) else -1
            if (lo >= 0) {
                out.write(hi * 16 + lo)
                i += 3
            } else {
                // One UTF-16 unit at a time; a surrogate pair is written whole.
                val end = if (c.isHighSurrogate() && i + 1 < s.length) i + 2 else i + 1
                out.write(s.substring(i, end).toByteArray(Charsets.UTF_8))
                i = end
            }
        }
        return out.toString(Charsets.UTF_8)
    }

    /**
     * Base64 in the standard or URL-safe alphabet, padding optional, whitespace ignored; null when
     * the text is empty or not base64.
     */
    fun decodeBase64Loose(s: String): ByteArray? {
        val t = s.filterNot { it.isWhitespace() }.trimEnd('=').replace('+', '-').replace('/', '_')
        if (t.isEmpty() || t.length % 4 == 1) return null
        return runCatching { Base64.getUrlDecoder().decode(t) }.getOrNull()
    }

    /** [decodeBase64Loose] read as UTF-8 text (malformed bytes become U+FFFD). */
    fun decodeBase64LooseString(s: String): String? =
        decodeBase64Loose(s)?.toString(Charsets.UTF_8)

    /** "1", "true" and "yes", in any case, are true; anything else, null included, is false. */
    fun truthy(v: String?): Boolean = v?.trim()?.lowercase() in setOf("1", "true", "yes")

    /**
     * A JSON object given as a link parameter, as is or still percent-encoded → its text; null
     * when absent or not a JSON object.
     */
    fun decodeJsonObjectParam(v: String?): String? {
        val t = v?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return listOf(t, percentDecode(t).trim()).firstOrNull { c ->
            c.startsWith("{") && runCatching { JSONObject(c) }.isSuccess
        }
    }

    /** `host:port/path?query` → ("host:port", "query"); the path is dropped. */
    fun splitAuthorityAndQuery(rest: String): Pair<String, String> =
        rest.substringBefore('?').substringBefore('/') to rest.substringAfter('?', "")
}
