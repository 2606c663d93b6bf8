package com.velnovel.app.core.model

/**
 * Country-code helpers for node remarks that carry a flag or country code.
 */
object CountryInfo {
    /** Country codes we recognise in remarks. */
    private val KNOWN = setOf(
        "US","GB","UK","DE","FR","JP","CN","RU","NL","SG","CA","AU","SE","CH","KR","TW",
        "HK","TR","BR","IN","MX","IT","ES","NO","DK","FI","PL","IE","AT","CZ","RO","UA",
        "KZ","AE","IL","ZA","AR","CL","CO","VN","TH","ID","PH","MY","PT","GR","HU","BG",
        "HR","SK","SI","LT","LV","EE","RS","BA","ME","MK","AL","GE","AM","AZ","BY","MD",
        "UZ","TJ","KG","TM","SA","QA","BH","KW","OM","JO","LB","IQ","IR","PK","BD","LK",
        "MM","KH","LA","NP","MN","EG","NG","KE","TZ","GH","MA","DZ","TN","LY","ET","UG",
        "ZW","CM","SN","CI","MZ","MG","PE","EC","BO","PY","UY","VE","CR","PA","GT","HN",
        "SV","NI","CU","DO","JM","TT","NZ","FJ","PG","CY","LU","IS","MT"
    )

    /** Render a 2-letter code as a regional-indicator flag emoji ("UK" is shown as GB). */
    fun flagEmoji(code: String): String {
        val c = if (code == "UK") "GB" else code
        if (c.length != 2) return "🌐"
        // Each letter maps onto the regional indicators starting at U+1F1E6, e.g. "DE" gives
        // U+1F1E9 U+1F1EA; only A-Z give valid indicators.
        return c.uppercase().map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }.joinToString("")
    }

    data class Info(val name: String, val country: String, val flag: String)

    /** Extract a 2-letter code from a name that contains a flag emoji, or null. */
    private fun codeFromFlag(text: String): String? {
        val cps = text.codePoints().toArray()
            .filter { it in 0x1F1E6..0x1F1FF }
        if (cps.size < 2) return null
        /**
         * Only the first two indicators are read, so a remark with several flags resolves to the
         * first one.
         */
        return "${('A' + (cps[0] - 0x1F1E6)).toChar()}${('A' + (cps[1] - 0x1F1E6)).toChar()}"
    }

    /**
     * Parse a remark (e.g. "DE 🇩🇪 01") into country name, code and flag.
     * Tries a flag emoji first, then a known code at the start followed by a space, '-', '_'
     * or '.', or at the end preceded by one. Falls back to an unknown marker when nothing
     * is recognisable.
     */
    fun extract(fragment: String): Info {
        // Blank remarks keep an empty name instead of echoing whitespace.
        if (fragment.isBlank()) return Info("", "Unknown", "🌐")

        codeFromFlag(fragment)?.let { code ->
            val flag = flagEmoji(code)
            // The flag is rebuilt from the code, so "UK" input still strips correctly; a remark
            // holding only the flag falls back to the code as its name.
            val name = fragment.replace(flag, "").trim().ifEmpty { code }
            return Info(name, code, flag)
        }

        val upper = fragment.uppercase()
        for (code in KNOWN) {
            // KNOWN is a set, so when several codes match, which one wins is not fixed.
            if (listOf(" ", "-", "_", ".").any { sep -> upper.startsWith("$code$sep") || upper.endsWith("$sep$code") }) {
                return Info(fragment, code, flagEmoji(code))
            }
        }

        return Info(fragment, "Unknown", "🌐")
    }
}
