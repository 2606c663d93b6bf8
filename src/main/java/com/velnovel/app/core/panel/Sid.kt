package com.velnovel.app.core.panel

import java.security.MessageDigest

/**
 * Стабильный id сервера: первые 16 hex-символов sha256 ссылки без фрагмента (`#...`).
 */
object Sid {
    fun of(link: String): String {
        val h = MessageDigest.getInstance("SHA-256")
        val d = h.digest(link.substringBefore('#').toByteArray())
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }
}
