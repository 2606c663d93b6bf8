/*
 * Tests SubSignature.judge with a fresh Ed25519 pair. The signed message is the body, a newline,
 * then the subscription state. The tests cover a key already stored and a key offered in the
 * x-sub-key header.
 */
package com.velnovel.app.core.panel

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SubSignatureTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The encoded public key ends with the raw 32-byte Ed25519 key; that tail is sent URL-safe
     * base64 without padding.
     */
    private val key = Base64.getUrlEncoder().withoutPadding().encodeToString(pair.public.encoded.takeLast(32).toByteArray())
    private val body = "vless://a@b:1#x".toByteArray()
    private val signed = mapOf("x-panel-features" to "sig")

    /**
     * The signature value is "v1." followed by the URL-safe unpadded signature.
     */
    private fun sig(msg: ByteArray) = "v1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
        Signature.getInstance("Ed25519").run { initSign(pair.private); update(msg); sign() })

    /**
     * signedState lets a test sign one state while sending another. A null state sends no
     * x-sub-state header and signs an empty state.
     */
    private fun headers(state: String?, signedState: String = state ?: "") =
        listOfNotNull("x-sub-signature" to sig(body + "\n$signedState".toByteArray()), state?.let { "x-sub-state" to it }).toMap()

    @Test
    fun aStoredKeyAcceptsOnlyItsOwnSignatureOverBodyAndState() {
        assertEquals(SubSignature.Verdict.Accept(key), SubSignature.judge(key, signed, headers("active"), body))
        // The state is part of what is signed.
        assertEquals(SubSignature.Verdict.Reject, SubSignature.judge(key, signed, headers("expired", "active"), body))
        // The signature covers the original body, so a different body is rejected.
        assertEquals(SubSignature.Verdict.Reject, SubSignature.judge(key, signed, headers(null), "other".toByteArray()))
        // Features announced without "sig" do not lift the stored key: unsigned is refused, signed still passes.
        val unsigned = mapOf("x-panel-features" to "health")
        assertEquals(SubSignature.Verdict.Reject, SubSignature.judge(key, unsigned, emptyMap(), body))
        assertEquals(SubSignature.Verdict.Accept(key), SubSignature.judge(key, unsigned, headers("active"), body))
    }

    @Test
    fun anOfferedKeyIsKeptOnlyWhenTheSignatureMatches() {
        val offered = headers(null) + ("x-sub-key" to key)
        // With no stored key, a valid signature keeps the offered key.
        assertEquals(SubSignature.Verdict.Accept(key), SubSignature.judge(null, signed, offered, body))
        // On a mismatched body the result is Accept(null): accepted, but no key kept.
        assertEquals(SubSignature.Verdict.Accept(null), SubSignature.judge(null, signed, offered, "forged".toByteArray()))
    }
}
