package com.velnovel.app.core.sub

import com.velnovel.app.core.parse.ConfigParser
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encodes and decodes blocks of node links. A block is either plain link lines, a
 * raw deflate blob of those lines behind Base64, or a `v1.` block: the same deflated
 * lines sealed with AES-GCM under a key derived from the subscription URL.
 *
 * A `v1.` block cannot be read without the subscription URL it was sealed for, so
 * without that URL it decodes to nothing.
 */
object StartKeys {

    /** Most links a decoded block yields. */
    const val MAX_KEYS = 4

    /** Upper bound for encoded and inflated block sizes. */
    private const val MAX_INFLATED_BYTES = 16_384

    /**
     * Reverses [encode]. The `v1.` key is derived from the subscription URL, so this
     * needs the same URL the block was sealed with — without it nothing decrypts.
     */
    fun decode(value: String, subscriptionUrl: String? = null): List<String> {
        val v = value.trim()
        // Without a URL a v1 block yields an empty list rather than falling through to the other
        // formats.
        if (v.startsWith(V1)) return subscriptionUrl?.let { decodeV1(v, it) }.orEmpty()
        // Already readable nodes.
        if (v.contains("://")) return accept(v)
        // Text with no scheme separator is treated as Base64, and a null result becomes an empty
        // list.
        return inflateLines(v).orEmpty()
    }

    /**
     * Produces a block:
     *   - plain     → [links] joined by '\n', deflate, base64url.
     *   - encrypted → same inner plaintext, sealed with AES-GCM under the key
     *                 SHA256("hammer-startkeys-v1\n" + url), prefixed `v1.`.
     */
    fun encode(links: List<String>, subscriptionUrl: String? = null): String {
        val text = links.joinToString("\n").toByteArray(Charsets.UTF_8)
        val compressed = deflate(text)
        if (subscriptionUrl == null) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(compressed)
        }
        // A fresh random 12-byte nonce per call means the same links never give the same v1 block
        // twice.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(subscriptionUrl), "AES"), GCMParameterSpec(128, nonce))
        }
        val sealed = cipher.doFinal(compressed)
        // Layout is nonce then ciphertext with tag, which decodeV1 splits at byte 12.
        return V1 + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce + sealed)
    }

    // ---- v1 -------------------------------------------------------------------

    private fun decodeV1(value: String, subscriptionUrl: String): List<String> {
        // Padding is stripped because the decoder is fed the same unpadded form encode writes.
        val b64 = value.removePrefix(V1).trimEnd('=')
        val sealed = runCatching { Base64.getUrlDecoder().decode(b64) }.getOrNull()
            ?: return emptyList()
        // 12-byte nonce plus 16-byte GCM tag; a block must carry more than that.
        if (sealed.size <= 12 + 16 || sealed.size > MAX_INFLATED_BYTES) return emptyList()
        // A wrong URL fails the GCM tag check and throws, which becomes an empty list here.
        val plain = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key(subscriptionUrl), "AES"),
                    GCMParameterSpec(128, sealed, 0, 12),
                )
            }
            // The first 12 bytes are the nonce, so only the rest is ciphertext plus tag.
            cipher.doFinal(sealed, 12, sealed.size - 12)
        }.getOrNull() ?: return emptyList()
        val text = inflate(plain)?.toString(Charsets.UTF_8) ?: return emptyList()
        // Decrypted content with no link in it yields nothing rather than garbage lines.
        if (!text.contains("://")) return emptyList()
        return accept(text)
    }

    /**
     * The key is 32 bytes of SHA-256, so AES-256; trimming makes surrounding whitespace in the URL
     * irrelevant.
     */
    private fun key(subscriptionUrl: String): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest("hammer-startkeys-v1\n${subscriptionUrl.trim()}".toByteArray(Charsets.UTF_8))

    // ---- raw deflate ----------------------------------------------------------

    private fun inflateLines(b64: String): List<String>? {
        // Accept both Base64 alphabets and optional padding.
        val raw = runCatching {
            // Mapping '+' to '-' and '/' to '_' lets standard and URL-safe Base64 decode alike.
            Base64.getUrlDecoder().decode(
                b64.trim().replace('+', '-').replace('/', '_').trimEnd('='),
            )
        }.getOrNull()
        if (raw == null || raw.isEmpty() || raw.size > MAX_INFLATED_BYTES) return null
        // Deflated output counts only if it holds a link; otherwise the bytes are retried as plain
        // text.
        inflate(raw)?.toString(Charsets.UTF_8)?.takeIf { it.contains("://") }?.let { return accept(it) }
        // Not deflated: the Base64 may wrap plain link lines.
        val text = raw.toString(Charsets.UTF_8)
        val plain = text.startsWith("vless://") ||
            (text.lines().all { it.isBlank() || it.contains("://") } && text.contains("://"))
        return if (plain) accept(text) else null
    }

    /** Raw deflate with the 16 KiB ceiling every block here is written under. */
    private fun inflate(data: ByteArray): ByteArray? {
        val inflater = Inflater(true)
        return try {
            inflater.setInput(data)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // Zero output while needing input means truncated data; returning null avoids
                // looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                out.write(buf, 0, n)
                // Stops as soon as output exceeds 16384 bytes, guarding against highly
                // compressible bombs.
                if (out.size() > MAX_INFLATED_BYTES) return null
            }
            // Empty output is reported as null so callers treat it as undecodable.
            out.toByteArray().takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        } finally {
            inflater.end()
        }
    }

    private fun deflate(data: ByteArray): ByteArray {
        // The true flag gives raw deflate without zlib header, matching Inflater(true).
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        deflater.setInput(data)
        deflater.finish()
        // Output beyond 16384 bytes is cut off, leaving a stream that will not inflate.
        val buf = ByteArray(MAX_INFLATED_BYTES)
        val n = deflater.deflate(buf)
        deflater.end()
        return buf.copyOf(n)
    }

    // ---- accept ---------------------------------------------------------------

    /**
     * Keeps only lines this app can actually import, without duplicates and at most
     * [MAX_KEYS] of them.
     */
    private fun accept(text: String): List<String> =
        text.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && ConfigParser.detectProtocol(it) != null }
            .distinct()
            .take(MAX_KEYS)

    /**
     * Renames one link to "<prefix> · <remark>", keeping the existing remark when
     * there is one.
     */
    fun labelled(link: String, prefix: String): String {
        val core = link.substringBefore('#')
        val remark = link.substringAfter('#', "")
            .takeIf { it.isNotBlank() }?.let {
                // Literal '+' is escaped first so it survives decoding instead of becoming a
                // space.
                runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrDefault("")
            }.orEmpty()
        val label = if (remark.isBlank()) prefix else "$prefix · $remark"
        // URLEncoder turns spaces into '+', which is rewritten to %20 for fragments.
        return core + "#" + URLEncoder.encode(label, "UTF-8").replace("+", "%20")
    }

    private const val V1 = "v1."
}
