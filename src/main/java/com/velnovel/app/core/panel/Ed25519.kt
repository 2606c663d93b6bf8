package com.velnovel.app.core.panel

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 signature check with a raw 32-byte public key, through the JDK's own provider. */
object Ed25519 {
    /** DER prefix of an X.509 SubjectPublicKeyInfo for Ed25519 (OID 1.3.101.112); the raw key follows. */
    private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /** True only when [sig] is a valid signature of [msg] under [key]; any malformed input is false. */
    fun verify(key: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = runCatching {
        val pub = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_PREFIX + key))
        Signature.getInstance("Ed25519").run {
            initVerify(pub)
            update(msg)
            verify(sig)
        }
    }.getOrDefault(false)
}
