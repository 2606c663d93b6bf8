package com.velnovel.app.core.sub

import java.net.URI

object SubscriptionUrls {

    private fun isHttps(u: String?) = u?.trim()?.startsWith("https://", true) == true

    /**
     * An unparseable URL or one without a host gets the fixed label "address".
     */
    fun hostLabel(url: String): String = runCatching { URI(url).host }.getOrNull() ?: "address"

    private val HOST_RE =
        Regex("^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}$|^localhost$")

    // True if `h` is a well-formed DNS hostname (or localhost). Validated before a
    // migrated host is spliced into a URL so a malformed value can't reshape it.
    fun isValidHostname(h: String): Boolean = h.trim().matches(HOST_RE)

    // Apply a replacement URL and/or host to the subscription URL.
    // Only HTTPS inputs apply; an invalid host is ignored, and the URL is rebuilt from components.
    // A non-HTTPS current URL or unset replacements pass through unchanged.
    fun migrated(current: String, newUrl: String?, newDomain: String?): String {
        if (!isHttps(current)) return current
        var out = current
        // The new URL is applied first, so a new domain then overrides its host.
        newUrl?.trim()?.takeIf { it.isNotEmpty() && isHttps(it) }?.let { out = it }
        newDomain?.trim()?.takeIf { it.isNotEmpty() }?.let { h ->
            if (isValidHostname(h)) {
                runCatching {
                    val u = URI(out)
                    // The multi-argument URI constructor quotes illegal characters, and port -1
                    // leaves the port unset. Path, query and fragment are appended raw, so an
                    // escape such as %2B or %26 in a token stays as it was.
                    out = URI(u.scheme, u.userInfo, h, u.port, null, null, null).toString() +
                        u.rawPath.orEmpty() + (u.rawQuery?.let { "?$it" } ?: "") + (u.rawFragment?.let { "#$it" } ?: "")
                }
            }
        }
        return out
    }

    // Comma- or semicolon-separated list; keep HTTPS only, unique, never the main URL
    fun fallbackUrls(raw: String?, main: String): List<String> =
        Directives.list(raw?.replace(';', ',')).filter { isHttps(it) && it != main }.distinct()

    // Last good fallback first (unless mainDue), main second, then the remaining fallbacks.
    fun fetchOrder(
        main: String,
        fallbacks: List<String>,
        lastGood: String?,
        mainDue: Boolean = false,
    ): List<String> {
        val first = lastGood?.takeIf { it in fallbacks && !mainDue }
        // Example: main M, fallbacks [A, B] and lastGood B give [B, M, A]. With mainDue set they
        // give [M, A, B].
        return listOfNotNull(first, main) + fallbacks.filter { it != first }
    }
}
