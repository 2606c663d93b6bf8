package com.velnovel.app.core.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Provider branding images (a subscription's logoUrl / backgroundUrl): fetched once, through the
 * tunnel when one is up, kept in the cache folder and decoded for display.
 */
class BrandingImages(private val context: Context, private val tunnelProxy: () -> Proxy?) {
    private val memory = ConcurrentHashMap<String, Bitmap>()

    /**
     * The image at [url]; null when there is no http(s) URL, the fetch fails or the bytes are no
     * image. Blocks on the network the first time: call it off the main thread.
     */
    fun load(url: String?): Bitmap? {
        val u = url?.trim()?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
            ?: return null
        memory[u]?.let { return it }
        val name = MessageDigest.getInstance("SHA-256").digest(u.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        val file = File(File(context.cacheDir, "branding").also { it.mkdirs() }, name)
        val bytes = (if (file.exists()) file.readBytes() else runCatching { download(u) }.getOrNull()) ?: return null
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Only a decodable answer is kept, so a failed or non-image fetch is tried again next time.
        if (!file.exists()) runCatching { file.writeBytes(bytes) }
        memory[u] = image
        return image
    }

    private fun download(url: String): ByteArray {
        val conn = URL(url).openConnection(tunnelProxy() ?: Proxy.NO_PROXY) as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", SubscriptionFetcher.DEFAULT_UA)
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            return SubscriptionFetcher.readCappedBytes(conn.inputStream, MAX_BYTES)
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        const val MAX_BYTES = 2 * 1024 * 1024
    }
}
