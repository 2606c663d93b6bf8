package com.velnovel.app.core.geo

import com.velnovel.app.core.Constants

/**
 * Pure functions of the geo-selector grammar used in routing rule lists
 * (geosite: / geoip: rules and their ext- variants).
 *
 * Selector grammar: `geosite:CODE[@attr]` / `geoip:CODE[@attr]`, each with an
 * optional `!` negation before the scheme prefix and/or before the code;
 * `ext:<file>:CODE[@attr]` / `ext-ip:` / `ext-domain:` / `ext-site:` address a
 * file instead. A trailing `@` with nothing after it is malformed. Anything
 * else is not a geo-selector and passes through untouched (callers must treat
 * it as an inline IP/domain/CIDR value instead).
 */
object GeoRules {

    enum class Kind { SITE, IP }

    data class File(val name: String, val codes: Set<String>)

    // Quoted geosite:/geoip: selector.
    // Groups: 1 = leading "!", 2 = scheme, 3 = "!" before the code, 4 = CODE[@attr].
    private val selector = Regex("""(?i)"(!*)(geosite|geoip):(!*)([A-Za-z0-9_.!-]+)""")

    // Quoted ext/ext-ip/ext-domain/ext-site selector, where the file name is a
    // run without '"' or ':'. Groups: 1 = file name, 2 = CODE[@attr].
    private val extSelector = Regex("""(?i)"!*ext(?:-ip|-domain|-site)?:([^":]+):!*([A-Za-z0-9_.!-]+)""")

    private fun builtin(v: String, kind: Kind): List<String>? {
        if (kind != Kind.IP) return null // no built-in geosite: codes exist
        /**
         * The match is exact after trim and lowercase, so "!geoip:cn" or "geoip:cn@x" falls
         * through to the file lookup instead of the constants.
         */
        return when (v.trim().lowercase()) {
            "geoip:private" -> Constants.Routing.PRIVATE_IP_RANGES
            "geoip:cn" -> Constants.Routing.CHINA_IP_RANGES
            else -> null
        }
    }

    private fun extRef(v: String, kind: Kind, file: File?): List<String>? {
        val t = split(v) ?: return null
        // Only codes present in the file are emitted. Codes come back from split in upper case, so
        // file.codes must hold upper-case codes to match.
        if (file == null || t.second !in file.codes) return null
        // For SITE, any negation marker from split means the entry yields nothing, so a negated
        // geosite selector is dropped even when its code is in the file.
        if (kind != Kind.IP && t.first.isNotEmpty()) return null // negated geosite selectors are dropped
        return listOf("${t.first}ext:${file.name}:${t.second}${t.third}")
    }

    fun isGeo(v: String): Boolean {
        // Only "!" is stripped here, not whitespace, so " geoip:cn" counts as inline.
        val l = v.trimStart('!').lowercase()
        return l.startsWith("geosite:") || l.startsWith("geoip:") ||
            l.startsWith("ext:") || l.startsWith("ext-ip:") ||
            l.startsWith("ext-domain:") || l.startsWith("ext-site:")
    }

    /**
     * Splits one selector into (negation-prefix, CODE in upper case, "@attr"
     * suffix or ""). Negation from before/after the scheme prefix is normalized
     * into the single leading prefix. Returns null if [v] is not a well-formed
     * selector of any kind.
     */
    fun split(v: String): Triple<String, String, String>? {
        var s = v.trim()
        val bang = StringBuilder()
        while (s.startsWith("!")) { bang.append('!'); s = s.substring(1) }
        val l = s.lowercase()
        val body = when {
            l.startsWith("geosite:") -> s.substring("geosite:".length)
            l.startsWith("geoip:") -> s.substring("geoip:".length)
            else -> {
                // ext-domain:/ext-site:/ext-ip:/ext: need a list name and CODE
                // separated by an internal colon.
                val p = listOf("ext-domain:", "ext-site:", "ext-ip:", "ext:").firstOrNull { l.startsWith(it) }
                    ?: return null
                val rest = s.substring(p.length)
                val colon = rest.indexOf(':')
                if (colon < 0) return null
                // For ext forms the list name is thrown away. extRef rebuilds the ref from
                // file.name, so the name written in the entry never reaches the output.
                rest.substring(colon + 1) // body after the list name
            }
        }.let { b ->
            var x = b
            // A "!" before the code is moved into the same prefix as one before the scheme, so
            // "geoip:!cn" and "!geoip:cn" both split to ("!", "CN", "").
            while (x.startsWith("!")) { bang.append('!'); x = x.substring(1) }
            x
        }
        val at = body.indexOf('@').let { if (it < 0) body.length else it }
        val code = body.substring(0, at).uppercase()
        val rest = body.substring(at)
        // Rejects an empty code, a code with a space, a dangling "@" or "@@". Example: "geoip:cn@"
        // and "geosite:@ads" give null, while "!geosite:!google@cn" gives ("!!", "GOOGLE", "@cn").
        if (code.isEmpty() || code.contains(' ') || rest.endsWith("@") || rest.contains("@@")) return null
        return Triple(bang.toString(), code, rest)
    }

    /**
     * Normalizes routing entries: inline values pass through, built-in
     * constant codes expand to their ranges (geoip:private/geoip:cn always win
     * over a same-coded entry in the custom file), selectors whose code exists
     * in [file] re-emit canonically as ext refs, and anything else (unknown
     * codes, missing file, malformed refs, empty entries) is dropped.
     * Duplicates are removed.
     */
    fun resolve(list: List<String>, kind: Kind, file: File?): List<String> =
        list.flatMap { v ->
            when {
                // An empty entry is dropped here and never passed through as an inline value.
                v.isEmpty() -> emptyList()
                // Anything not starting with a geo prefix, after leading "!", is kept exactly as
                // written, including its whitespace.
                !isGeo(v) -> listOf(v)
                else -> builtin(v, kind) ?: extRef(v, kind, file) ?: emptyList()
            }
        }.distinct()

    /** Codes that must be fetched before [resolve] can succeed for this list. */
    fun wanted(list: List<String>, kind: Kind): Set<String> =
        list.filter { isGeo(it) && builtin(it, kind) == null }
            .mapNotNull { v -> split(v)?.let { if (kind == Kind.IP || it.first.isEmpty()) it.second else null } }
            .toSet()

    /** All selector codes referenced anywhere in arbitrary config [text] (strict kind filter). */
    fun codesIn(text: String, kind: Kind): Set<String> {
        val geo = selector.findAll(text)
            .filter { m -> m.groupValues[2].equals(if (kind == Kind.SITE) "geosite" else "geoip", ignoreCase = true) }
            .filter { m -> kind == Kind.IP || (m.groupValues[1].isEmpty() && m.groupValues[3].isEmpty()) }
            .mapNotNull { m ->
                val code = m.groupValues[4].substringBefore('@').uppercase()
                val negated = m.groupValues[1].isNotEmpty() || m.groupValues[3].isNotEmpty()
                // Non-negated geoip:private/geoip:cn resolve from built-in
                // constants, so they are not counted.
                if (code.isNotEmpty() && (kind != Kind.IP || negated || (code != "PRIVATE" && code != "CN")))
                    code else null
            }
        // An ext ref counts for the IP kind when its file name contains "ip",
        // otherwise for the SITE kind.
        val ext = extSelector.findAll(text)
            .filter { m -> m.groupValues[1].lowercase().contains("ip") == (kind == Kind.IP) }
            .map { m -> m.groupValues[2].substringBefore('@').uppercase() }
            .filter { it.isNotEmpty() }
        // Codes from both sources are merged into one set, so a code seen in both appears once.
        return (geo + ext).toSet()
    }

    /**
     * Whether [v] is a well-formed selector of the given kind: it must carry
     * the kind's "geosite:"/"geoip:" prefix (after any leading `!`), be
     * accepted by [split], and, for geosite, must not be negated.
     */
    fun isValidSelector(v: String, kind: Kind): Boolean {
        val selectorPrefix = if (kind == Kind.SITE) "geosite:" else "geoip:"
        val l = v.trim().trimStart('!').lowercase()
        // Checking the prefix here makes ext forms invalid, even though split accepts them.
        if (!l.startsWith(selectorPrefix)) return false
        return split(v)?.let { (kind == Kind.IP || it.first.isEmpty()) } ?: false
    }
}
