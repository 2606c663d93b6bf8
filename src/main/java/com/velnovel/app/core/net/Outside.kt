package com.velnovel.app.core.net

import java.net.InetAddress

/**
 * The outside-addresses setting: `-Dhammer.outside=HOST:PORT` points every fixed outside
 * address the app contacts (trace, country, WARP registration, geo mirrors, speed download,
 * connectivity checks) at one local stand-in (stubs/outside.py). Unset, every address stays as
 * written.
 */
object Outside {

    /** Host and port from the property; null when it is unset or has no port. */
    private fun target(): Pair<String, Int>? {
        val v = System.getProperty("hammer.outside")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val port = v.substringAfterLast(':').toIntOrNull() ?: return null
        return v.substringBeforeLast(':') to port
    }

    fun host(h: String): String = target()?.first ?: h

    fun port(p: Int): Int = target()?.second ?: p

    /** [ip] as raw IPv4 bytes, or the stand-in host's. */
    fun v4(ip: ByteArray): ByteArray = target()?.let { InetAddress.getByName(it.first).address } ?: ip

    /** [url] with its host and port swapped for the stand-in's; scheme, path and query stay. */
    fun url(url: String): String {
        val (h, p) = target() ?: return url
        val scheme = url.substringBefore("://")
        val rest = url.substringAfter("://")
        val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        return "$scheme://$h:$p" + (if (cut < 0) "" else rest.substring(cut))
    }
}
