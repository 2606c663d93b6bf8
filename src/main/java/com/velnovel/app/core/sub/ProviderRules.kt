/*
 * Merges provider directives, a decoded map like the one `Directives.collect` returns, into the
 * current per-app and excluded-route settings. Each merge returns null when none of its keys is
 * present, so the caller keeps its settings untouched. A "-set" key replaces the current list, a
 * plain key appends to it with duplicates removed, and invalid entries are filtered out along the
 * way. `buttonColor` accepts a JSON object given either raw or base64-encoded.
 */
package com.velnovel.app.core.sub

import com.velnovel.app.core.SiteRules
import com.velnovel.app.core.parse.Codec
import com.velnovel.app.core.settings.PerAppMode
import org.json.JSONObject

/** Provider per-app proxy rules (`per-app-proxy-*`), excluded routes and the routing button colour
 *  (`routing → buttonColor`). */
object ProviderRules {

    /**
     * Steps run in a fixed order: the set key replaces, the list key appends, and invert then
     * overrides both. E.g. packages [a.b] with list "c.d a.b" gives [a.b, c.d].
     */
    fun perApp(mode: PerAppMode, packages: List<String>, d: Map<String, String>): Pair<PerAppMode, List<String>>? {
        val keys = listOf("per-app-proxy-mode", "per-app-proxy-list", "per-app-proxy-list-set", "per-app-proxy-list-invert")
        if (keys.none { it in d }) return null
        // A missing or unrecognised mode value keeps the caller's mode.
        var m: PerAppMode = when (d["per-app-proxy-mode"]?.trim()?.lowercase()) {
            "off" -> PerAppMode.ALL
            "on" -> PerAppMode.ONLY_SELECTED
            "bypass" -> PerAppMode.EXCEPT_SELECTED
            else -> mode
        }
        var pkgs = packages
        if ("per-app-proxy-list-set" in d) pkgs = perAppPkgs(d, "per-app-proxy-list-set")
        if ("per-app-proxy-list" in d) pkgs = (pkgs + perAppPkgs(d, "per-app-proxy-list")).distinct()
        // Invert discards whatever list the set and list keys built and forces EXCEPT_SELECTED.
        if ("per-app-proxy-list-invert" in d) { m = PerAppMode.EXCEPT_SELECTED; pkgs = perAppPkgs(d, "per-app-proxy-list-invert") }
        return m to pkgs
    }

    fun excludeRoutes(current: List<String>, d: Map<String, String>): List<String>? {
        if ("exclude-routes" !in d && "exclude-routes-set" !in d) return null
        var ex = current
        if ("exclude-routes-set" in d) ex = excludeRoutesIps(d, "exclude-routes-set")
        // Entries that fail SiteRules.isIpOrCidr are dropped before merging, and distinct keeps
        // first occurrences in order.
        if ("exclude-routes" in d) ex = (ex + excludeRoutesIps(d, "exclude-routes")).distinct()
        return ex
    }

    /** `#routing → buttonColor` decoded to `#RRGGBB` or `#AARRGGBB` (uppercase); null if absent/invalid.
     *  An empty string means "reset to defaults". */
    fun buttonColor(v: String?): String? {
        val t = v?.trim() ?: return null
        if (t.isEmpty()) return null
        // Returns the empty string, unlike the null returned for absent or invalid input.
        if (t.equals("resetcolors", ignoreCase = true)) return ""
        val json = if (t.startsWith("{")) t else Codec.decodeBase64LooseString(t)?.trim()?.takeIf { it.startsWith("{") }
            ?: return null
        // runCatching swallows malformed JSON, and a missing key yields "" from optString, which
        // then fails the pattern check below.
        val hex = runCatching { JSONObject(json).optString("buttonColor") }.getOrNull()?.trim() ?: return null
        // E.g. "#ff00aa" gives "#FF00AA"; three-digit shorthand such as "#fff" is rejected.
        return if (Regex("^#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$").matches(hex)) hex.uppercase() else null
    }

    /**
     * Needs a leading letter and at least one dot, so "com.example" passes while "example" and
     * "1app.x" fail.
     */
    private val PKG_RE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")
    private fun perAppPkgs(d: Map<String, String>, k: String): List<String> =
        Directives.list(d[k]).filter { PKG_RE.matches(it) }

    private fun excludeRoutesIps(d: Map<String, String>, k: String): List<String> =
        Directives.list(d[k]).filter { SiteRules.isIpOrCidr(it) }
}
