package com.velnovel.app.core.panel

import java.net.URI

/**
 * Derives the panel's app-API URL from a panel subscription URL. The API
 * lives under `/app/<method>` next to the subscription path:
 *
 *   sub:  [scheme]://[host]/<sub-path>
 *   api:  [scheme]://[host]/<sub-path>/app/<method>
 */
object AppApiUrl {
  fun of(subUrl: String, method: String): String? {
    val uri = runCatching { URI(subUrl.trim()) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    if (scheme !in setOf("http", "https")) return null
    val host = uri.host
    if (host.isNullOrEmpty()) return null
    // Trailing slashes are trimmed so "/sub/" and "/sub" both yield "/sub/app/<method>", never
    // "//app".
    val path = (uri.rawPath ?: "").trimEnd('/')
    val port = if (uri.port > 0) ":${uri.port}" else ""
    // Drops any user-info part of the authority.
    val authority = uri.rawAuthority?.substringAfter('@') ?: (uri.host + port)
    return "${uri.scheme}://$authority$path/app/$method"
  }

  /**
   * The same subscription URL with a `format=info` query parameter added.
   */
  fun info(subUrl: String): String {
    val url = subUrl.trim()
    // A URL that already has a query gets "&format=info" appended; otherwise "?format=info" starts
    // the query.
    return if ('?' in url) "$url&format=info" else "$url?format=info"
  }
}
