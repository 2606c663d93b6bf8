package com.velnovel.app.core.panel

import java.util.Base64

/**
 * Проверка подписи фида подписки.
 *
 * СХЕМА: Ed25519, сырой 32-байтный публичный ключ. Подпись приходит в заголовке
 * `x-sub-signature` в виде `v1.<base64url>`, состояние — в `x-sub-state`.
 * Подписанное сообщение ровно:
 *
 *   msg = raw_body + UTF8("\n") + UTF8(state)
 *
 * Пустой/отсутствующий `state` подписывается тем же правилом (конкатенация по байтам).
 */
object SubSignature {

    /** Вердикт над фидом ([judge]). */
    sealed class Verdict {
        /** Принять фид; [key] — ключ, который следует хранить (или null). */
        data class Accept(val key: String?) : Verdict()
        /** Подпись не прошла проверку сохранённым ключом. */
        data object Reject : Verdict()
    }

    /**
     * Судит фид. Есть сохранённый ключ — подпись обязана сойтись, иначе [Verdict.Reject]
     * (кроме случая, когда сам ключ не читается); фичи, объявленные без "sig", этого не снимают.
     * Ключа нет — берётся предложенный в `x-sub-key` и запоминается, только если подпись сошлась.
     */
    fun judge(stored: String?, directives: Map<String, String>, headers: Map<String, String>,
              body: ByteArray?): Verdict {
        val signed = "sig" in PanelFeatures.of(directives)
        val state = headers["x-sub-state"]
        val sig = headers["x-sub-signature"]

        return if (stored != null) {
            val key = decodeKey(stored) ?: return Verdict.Accept(null)
            if (body != null && verify(key, body, state, sig)) Verdict.Accept(stored)
            else Verdict.Reject
        } else {
            if (!signed) return Verdict.Accept(null)
            val offered = headers["x-sub-key"]?.trim()
            val key = decodeKey(offered) ?: return Verdict.Accept(null)
            Verdict.Accept(if (body != null && verify(key, body, state, sig)) offered else null)
        }
    }

    /** Сырой 32-байтный Ed25519-ключ из base64url-строки; null, если не читается. */
    fun decodeKey(v: String?): ByteArray? {
        return b64url(v?.trim() ?: return null)?.takeIf { it.size == 32 }
    }

    /** Проверяет подпись из заголовка [header] ключом [key]; false — фид мусор/подделка. */
    fun verify(key: ByteArray, body: ByteArray, state: String?, header: String?): Boolean {
        val sig = header?.trim()?.takeIf { it.startsWith("v1.") }
            ?.removePrefix("v1.")?.let { b64url(it) } ?: return false
        return Ed25519.verify(key,
            body + "\n".toByteArray(Charsets.UTF_8) + (state ?: "").toByteArray(Charsets.UTF_8), sig)
    }

    /** base64url БЕЗ padding (принимает и обычный алфавит); null, если не декодируется. */
    private fun b64url(s: String): ByteArray? = runCatching {
        Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').trimEnd('='))
    }.getOrNull()
}
