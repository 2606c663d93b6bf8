package com.velnovel.app.core

import com.velnovel.app.core.panel.SubSignature
import com.velnovel.app.core.parse.Codec
import com.velnovel.app.core.parse.ConfigParser
import com.velnovel.app.core.sub.StartKeys

/**
 * Decodes our own deep-link / QR-link scheme into a [LinkAction].
 *
 * Scheme: `hammer://<command>?…` (also `velnovel://`). Handled here:
 *
 *  - `hammer://connect`            → [LinkAction.Connect]
 *  - `hammer://servers`            → [LinkAction.ShowServers]
 *  - `hammer://add?url=<sub>` / `hammer://sub?url=<sub>` / `hammer://import?url=<sub>` / `hammer://add/<sub>`
 *      → [LinkAction.AddSubscription], or [LinkAction.ImportServers] when the payload is a proxy URI
 *
 * Plus bare handling, so a scanned/shared value works without the scheme:
 *  - a proxy URI, an AmneziaWG config, or a multi-line block containing proxy URIs
 *      → [LinkAction.ImportServers]
 *  - a bare `http(s)://` URL → [LinkAction.AddSubscription]
 *  - `ssconf://` → [LinkAction.ResolveSsconf]
 *
 * Anything unrecognisable returns `null`.
 */
object DeepLinks {

    // Branding params ride on the same deep link but drive UI, not the import, so the
    // URL handed to the subscription layer must have them stripped. Keys lowercased.
    private val BRANDING_KEYS = setOf("logo", "bg", "background", "color", "provider", "startkeys", "pk", "mirrors")

    /** Query parameter carrying the encoded start keys. */
    const val START_KEYS_PARAM = "startkeys"

    /** Query parameter carrying the signing public key. */
    const val SIGN_KEY_PARAM = "pk"

    /**
     * Query parameter carrying the comma-separated, percent-encoded list of
     * mirror URLs; only `https://` entries other than the subscription URL are
     * kept, at most 8.
     */
    const val MIRRORS_PARAM = "mirrors"

    /** Parse [raw], or null if empty/unrecognised. */
    fun parse(raw: String?): LinkAction? {
        // Null, empty or whitespace-only input returns null before any matching is tried.
        val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val lower = s.lowercase()

        // Order matters. Scheme prefixes come first, then AmneziaWG and proxy detection, and only
        // then the bare http check, so a config or proxy URI is never taken as a subscription URL.
        // The per-line scan runs last, for blocks the whole-string checks miss.
        return when {
            // hammer:// (and the longer alias)
            lower.startsWith("hammer://") || lower.startsWith("velnovel://") -> parseHammer(s)

            // ssconf:// subscription.
            lower.startsWith("ssconf://") -> LinkAction.ResolveSsconf(s)

            // amneziawg-android `.conf` — a [Interface] sectioned INI (not one URI line).
            ConfigParser.isAmneziaWgConfig(s) -> LinkAction.ImportServers(s)

            // A single bare proxy URI, or a multi-line block of them.
            ConfigParser.detectProtocol(s) != null -> LinkAction.ImportServers(s)

            // Bare subscription URL → add it.
            lower.startsWith("http://") || lower.startsWith("https://") ->
                LinkAction.AddSubscription(s, null)

            // A multi-line block: import it if any line is a proxy URI.
            s.lines().any { ConfigParser.detectProtocol(it.trim()) != null } ->
                LinkAction.ImportServers(s)

            else -> null
        }
    }

    private fun parseHammer(s: String): LinkAction? {
        // Grab whatever follows `://`, then split the command from the rest.
        val rest = s.substringAfter("://")               // e.g. "import?…" or "add?url=…"
        val command = rest.substringBefore('/').substringBefore('?').lowercase()
        return when (command) {
            "connect" -> LinkAction.Connect
            "servers" -> LinkAction.ShowServers
            "add", "sub", "import" -> {
                // Scan the whole remainder for branding params (logo/bg/color/provider).
                val query = rest.substringAfter('?', "")
                // A second '?' is turned into '&' so params after it, for example inside a tail
                // URL, still count for branding, keys and mirrors. `params` below keeps the
                // unaltered query.
                val all = Codec.parseQuery(query.replace('?', '&'))
                // The first alias that matches wins. Keys are compared lowercased, values are
                // percent-decoded, and blank values count as absent.
                fun p(vararg k: String): String? = k.firstNotNullOfOrNull { key ->
                    all.entries.firstOrNull { it.key.lowercase() == key }?.value
                }?.let { Codec.percentDecode(it)?.takeIf { v -> v.isNotBlank() } }
                val branding = Branding(
                    p("logo"),
                    p("bg", "background"),
                    p("color"),
                    p("provider"),
                )
                // Prefer the `url=` param; otherwise fall back to the path after the command.
                val params = Codec.parseQuery(query)
                // The url= value is used as parseQuery returns it. The path fallback is
                // percent-decoded only when it doesn't already start with http(s).
                val payload = params["url"] ?: run {
                    val tail = rest.substringAfter('/', "")
                    // When the tail also carries a url= query, only the path before '?' is taken
                    // as the payload.
                    val tailBody = if (tail.contains("?url=") || tail.contains("&url=")) tail.substringBefore('?') else tail
                    if (tailBody.startsWith("http://", true) || tailBody.startsWith("https://", true)) tailBody
                    else Codec.percentDecode(tailBody)
                }
                val trimmed = payload.trim()
                // Any payload starting with "http" is treated as a subscription. The proxy check
                // runs only otherwise, and on the untrimmed payload.
                if (trimmed.startsWith("http")) {
                    // Branding, key and mirror params are removed so the subscription layer sees
                    // only its own query.
                    val url = stripKeys(trimmed, BRANDING_KEYS)
                    val name = params["name"]
                    // The stripped url is passed along for decoding the start keys.
                    val keys = all.entries.firstOrNull { it.key.lowercase() == START_KEYS_PARAM }
                        ?.value?.let { StartKeys.decode(it, url) }.orEmpty()
                    // The signing public key, kept only if it decodes.
                    val signKey = all.entries.firstOrNull { it.key.lowercase() == SIGN_KEY_PARAM }
                        ?.value?.trim()?.takeIf { SubSignature.decodeKey(it) != null }
                    // Mirrors equal to the stripped url are dropped and duplicates removed before
                    // the cap, so at most 8 distinct entries remain.
                    val wireMirrors = all.entries.firstOrNull { it.key.lowercase() == MIRRORS_PARAM }
                        ?.value.orEmpty()
                        .split(',')
                        .map { Codec.percentDecode(it).orEmpty().trim() }
                        .filter { it.startsWith("https://", true) && it != url }
                        .distinct()
                        .take(8)
                    LinkAction.AddSubscription(
                        url,
                        name,
                        branding.takeUnless { it.isEmpty() },
                        keys,
                        signKey,
                        wireMirrors,
                    )
                } else if (ConfigParser.detectProtocol(payload) != null) {
                    LinkAction.ImportServers(payload)
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /** Drops [keys] from the query string of [url], keeping any unrelated params. */
    private fun stripKeys(url: String, keys: Set<String>): String {
        val q = url.substringAfter('?', "")
        if (q.isEmpty()) return url
        // Empty segments from "&&" or a trailing '&' are dropped. Keys are matched
        // case-insensitively on the part before '='.
        val kept = q.split('&').filter { it.isNotEmpty() && it.substringBefore('=').lowercase() !in keys }
        val base = url.substringBefore('?')
        return if (kept.isEmpty()) base else base + "?" + kept.joinToString("&")
    }
}
