package com.velnovel.app.core.log

/**
 * Единая точка изъятия приватных секретов из текста, который уходит НАРУЖУ
 * приложения: ссылки конфигов, query/fragment URL, UUID, Bearer/Basic-токены,
 * именованные ключи и голые длинные base64-токены.
 */
object LogRedactor {

    /** Схемы ссылок конфигов и подписок. */
    private val schemes =
        "vless|vmess|trojan|ss|ssr|hysteria2|hysteria|hy2|tuic|wireguard|awg|amneziawg|anytls|" +
            "naive|naive\\+https|naive\\+quic|socks|socks5|shadowtls|sing-box|" +
            "happ|hammer|velnovel|hammer-tv|v2rayn|clash|sub"

    private val link = Regex("""(?i)\b($schemes)://[^\s"'<>]+""")
    // Query/fragment http(s)-URL (`?…`, `#…`).
    private val urlQuery = Regex("""(?i)(https?://[^\s"'?#]+)[?#][^\s"']+""")
    private val uuid = Regex("""\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\b""")
    /**
     * The credential must be at least 8 characters, so short words after "basic" are left alone.
     */
    private val bearer = Regex("""(?i)\b(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}""")
    /** `password=…`,`pwd: …`, `token = …` и т.п. (значение до разделителя). */
    private val named = Regex(
        """(?i)\b(password|passwd|pwd|pass|secret|secretkey|token|psk|private[_-]?key|privatekey|""" +
            """public[_-]?key|publickey|pbk|sid|pqv|obfs-password|uuid|hwid|key)\b""" +
            """([\"']?\s*[=:]\s*)([\"']?)[^\s,;\"'&)}\]]+"""
    )
    /** Голый base64-подобный токен длиной ≥40. */
    private val opaque = Regex("""(?<![A-Za-z0-9_\-+/=])[A-Za-z0-9_\-+/=]{40,}(?![A-Za-z0-9_\-+/=])""")

    /** Вырезает ссылки/токены/ключи/секреты из произвольного текста. */
    fun secrets(text: String): String {
        // Links and URL queries are replaced first, so the values inside them are never matched
        // separately by the later patterns. The catch-all for opaque tokens runs last, only on
        // what remains.
        var s = text
        s = link.replace(s) { "${it.groupValues[1].lowercase()}://…" }
        s = urlQuery.replace(s) { "${it.groupValues[1]}?…" }
        s = uuid.replace(s, "«uuid»")
        s = bearer.replace(s) { "${it.groupValues[1]} «secret»" }
        // The key name, the separator and the opening quote are kept; only the value becomes
        // «secret». For example, "token = abc123" becomes "token = «secret»".
        s = named.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3]}«secret»" }
        s = opaque.replace(s, "«token»")
        return s
    }

    /** [HLog.sanitize]: секреты + маскировка IP и путей URL. */
    fun redact(text: String): String = HLog.sanitize(text)
}
