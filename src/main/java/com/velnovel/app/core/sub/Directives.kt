/*
 * Gathers subscription directives from two sources into one ordered map: `#key: value` lines in
 * the body, plus response headers whose lowercased names match a known prefix. `collect` reads the
 * body first, and the first non-blank value for each key wins. It then lets header values
 * overwrite those tags and finally runs every value through `decodeValue`. Decoding relies on
 * `strictUtf8`, which turns bytes that aren't valid UTF-8 into null so callers fall back to the
 * raw text. The coercion helpers at the end turn decoded strings into booleans, lists and
 * port-style ranges.
 */
package com.velnovel.app.core.sub

import com.velnovel.app.core.parse.Codec
import com.velnovel.app.core.settings.Settings
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Subscription control directives: provider headers and `#key: value` lines in the body
 * (profile title, routing, …). Collects them from both sources and decodes `base64:`-encoded values.
 */
object Directives {

    /** Header-name prefixes treated as directives. */
    private val HEADER_PREFIXES = listOf(
        "profile-", "subscription-", "subscriptions-", "sub-info-", "sub-expire", "routing",
        "fallback-url", "new-url", "new-domain", "support-url", "announce", "notification-",
        "hide-", "change-user-agent", "manual-block-user-agent", "ping-", "proxy-ping-",
        "check-url-via-proxy", "fragmentation-", "fragment-", "noises-", "mux-", "sniffing-",
        "exclude-", "include-all-networks", "xray-tun-", "dns-from-json", "color-profile",
        "per-app-proxy-", "app-auto-start", "dont-use-filter", "providerid", "brand-color",
        "provider-name", "x-logo-url", "x-background-url", "x-user", "x-days-left",
        "x-hwid-", "x-sub-state", "x-panel-features", "x-sub-version", "x-sub-key", "renew-url"
    )

    /**
     * Body keys are lowercased before this check, so "#Profile-Title" still passes, but any key
     * containing a space or other symbol is skipped.
     */
    private val KEY_RE = Regex("^[a-z0-9][a-z0-9_.-]*$")
    /**
     * Accepts both the standard and the URL-safe alphabet with up to two '=' pads, and no
     * whitespace, so a title containing spaces never counts as base64.
     */
    private val B64_RE = Regex("^[A-Za-z0-9+/_-]+={0,2}$")

    /**
     * A plain prefix test on an already lowercased name, so for example "routing-extra" also
     * counts; callers must lowercase first because every prefix is lowercase.
     */
    fun isDirectiveHeader(key: String): Boolean = HEADER_PREFIXES.any { key.startsWith(it) }

    /** Directives from headers + body comments/routing lines (tags only fill what headers didn't set). */
    fun collect(headers: Map<String, String>, body: String): Map<String, String> {
        // Insertion order is kept, and a header overwriting a body tag keeps the tag's original
        // position.
        val out = LinkedHashMap<String, String>()

        // putIfAbsent makes the first body line for a key win; blank values are skipped, so a
        // later non-blank line for that key can still set it.
        fun putTag(key: String, raw: String) {
            val v = raw.trim()
            if (v.isEmpty()) return
            out.putIfAbsent(key, v)
        }

        for (line in body.lines()) {
            val t = line.trim()
            // The whole routing link line is stored as the value, matched case-insensitively, and
            // a later routing line or a `routing` header decides what survives.
            if (t.startsWith("happ://routing/", true)) { putTag("routing", t); continue }
            if (!t.startsWith("#")) continue
            val after = t.drop(1)
            val colon = after.indexOf(':')
            // Rejects lines with no colon and lines like "#: x" whose key would be empty, so
            // ordinary "# comment" lines are ignored.
            if (colon <= 0) continue
            val key = after.substring(0, colon).trim().lowercase()
            if (!KEY_RE.matches(key)) continue
            putTag(key, after.substring(colon + 1))
        }

        // Headers override tags.
        for ((k, v) in headers) {
            val key = k.trim().lowercase()
            val value = v.trim()
            if (value.isEmpty()) continue
            if (isDirectiveHeader(key)) out[key] = value
        }

        return out.mapValues { (k, v) -> decodeValue(k, v) }
    }

    /**
     * Decode a directive value:
     *  - `base64:XXXX` → UTF-8 string (the raw value if it doesn't decode);
     *  - `profile-title` whose value is bare base64 that decodes to real UTF-8 text → decoded string.
     * Every other value passes through unchanged.
     */
    fun decodeValue(key: String, v: String): String {
        if (v.startsWith("base64:", true)) {
            // `substring(7)` strips the prefix in any letter case; if decoding or UTF-8 validation
            // fails, the full original value, prefix included, is returned.
            return strictUtf8(Codec.decodeBase64Loose(v.substring(7))) ?: v
        }
        if (key == "profile-title") {
            bareBase64Title(v)?.let { return it }
        }
        return v
    }

    /**
     * A profile-title sent as a bare base64 UTF-8 string. Decoded only when it looks like base64,
     * is not a short plain-ASCII value, and decodes to non-blank valid UTF-8 without control chars.
     */
    fun bareBase64Title(v: String): String? {
        if (!B64_RE.matches(v)) return null
        // Anything matching the pattern is already printable ASCII, so in effect any value of 25
        // characters or fewer stays as is; e.g. "Premium" is never decoded.
        if (v.length <= 25 && v.all { it in ' '..'\u007e' }) return null
        val s = strictUtf8(Codec.decodeBase64Loose(v)) ?: return null
        if (s.isBlank()) return null
        // isISOControl also covers tab and newline, so decoded multi-line text is rejected too.
        if (s.any { it.isISOControl() }) return null // binary → never a title
        return s
    }

    /** Strict UTF-8 decoding; null for missing or malformed bytes. */
    private fun strictUtf8(bytes: ByteArray?): String? {
        if (bytes == null) return null
        return try {
            // A new decoder per call; REPORT makes bad byte sequences throw rather than become
            // U+FFFD, which the catch turns into null.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    /** Some providers send UTF-8 header values as raw UTF-8 bytes in an ISO-8859-1 string — re-decode
     *  such a value (e.g. an emoji in profile-title) when its bytes form valid UTF-8. */
    fun fixHeaderCharset(v: String): String {
        if (v.all { it.code < 0x80 }) return v            // pure ASCII, nothing to do
        if (v.any { it.code > 0xFF }) return v            // already real Unicode (not a mojibake string)
        // Each char in 0x80..0xFF becomes one byte with the same bit pattern, e.g. "Ã©" gives
        // bytes C3 A9, which decode to "é".
        val bytes = ByteArray(v.length) { v[it].code.toByte() }
        // Latin-1 text that is not valid UTF-8 as bytes, such as a lone "é", is returned
        // unchanged.
        return strictUtf8(bytes) ?: v
    }

    // ---- value coercion helpers ----

    fun bool(v: String?): Boolean? {
        val t = v?.trim()?.lowercase() ?: return null
        if (t.isEmpty()) return null
        // Any other non-blank value is false, e.g. "yes" gives false; null is returned only for a
        // missing or blank value.
        return t == "true" || t == "1"
    }

    /**
     * Separators can be mixed, so "a, b;c" gives [a, b, c]; empty pieces from repeated separators
     * are dropped.
     */
    fun list(v: String?): List<String> =
        v?.split(',', ' ', '\n', ';', '\t')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /** "1" → "1-1", a valid range → itself, garbage → null. */
    fun range(v: String?): String? {
        // Only spaces are removed, so "10 - 20" is checked as "10-20".
        val t = v?.replace(" ", "") ?: return null
        if (t.isEmpty()) return null
        // A single number n becomes "n-n", e.g. "5" gives "5-5"; zero or negative numbers such as
        // "-3" give null.
        t.toIntOrNull()?.let { return if (it > 0) "$it-$it" else null }
        return if (Settings.isValidRange(t)) t else null
    }
}
