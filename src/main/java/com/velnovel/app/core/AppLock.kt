/*
 * Guards the app with a PIN, storing it in Settings as a Base64 salt and a Base64 salted SHA-256
 * digest joined by a colon. attempt refuses input while waitMs is positive, checks the PIN through
 * matches, and on failures raises the failure count and sets lockUntil, which waitMs then reads.
 */
package com.velnovel.app.core

import com.velnovel.app.core.settings.Settings
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Защита приложения PIN-кодом. Хранение — соль и SHA-256; попытки ввода ограничены
 * с экспоненциальной паузой, чтобы код нельзя было перебрать.
 */
class AppLock(private val settings: Settings) {

    /**
     * setPin does not turn on lockEnabled, so the lock stays off until that flag is also set.
     */
    val enabled: Boolean get() = settings.lockEnabled && settings.lockPinHash != null

    fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        settings.lockPinHash = b64(salt) + ":" + hash(salt, pin)
    }

    /** Сколько мс ещё подождать после неудачных попыток (0 — можно вводить). */
    fun waitMs(): Long = (settings.lockUntil - System.currentTimeMillis()).coerceAtLeast(0)

    fun attempt(pin: String): Boolean {
        if (waitMs() > 0) return false
        if (matches(pin)) { settings.lockFailures = 0; return true }
        val f = settings.lockFailures + 1
        settings.lockFailures = f
        if (f % 5 == 0) {    // каждые 5 неудач — нарастающая пауза
            // For example, 5 failures give step 0 and a 30 s pause, 10 give 60 s, and from 30
            // failures on the step stays at 5, giving 960 s.
            val step = (f / 5 - 1).coerceAtMost(5)
            settings.lockUntil = System.currentTimeMillis() + 30_000L * (1L shl step)
        }
        return false
    }

    fun matches(pin: String): Boolean {
        val stored = settings.lockPinHash ?: return false
        // A stored value whose salt part fails to decode counts as a mismatch.
        val salt = runCatching { Base64.getDecoder().decode(stored.substringBefore(':')) }.getOrNull() ?: return false
        // Both digests are compared as Base64 text, with a comparison that does not stop at the
        // first differing byte.
        return MessageDigest.isEqual(hash(salt, pin).toByteArray(), stored.substringAfter(':').toByteArray())
    }

    fun disable() {
        settings.lockEnabled = false
        settings.lockPinHash = null
    }

    private fun hash(salt: ByteArray, pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt); md.update(pin.toByteArray())
        return b64(md.digest())
    }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
}
