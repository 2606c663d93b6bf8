package com.velnovel.app.core.net

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runtime anti-DPI escalation. When a connect failure looks like a block rather
 * than "server dead", [applies] is true, and [config] builds the Xray config
 * used for bypass mode, with TLS-hello fragmentation on.
 *
 * Detection: network-level failures qualify. A genuine certificate failure
 * (CertificateException in the cause chain, or an unverified peer) is excluded,
 * since retrying around it could silently expose traffic.
 */
object BlockBypass {

    /**
     * SSLHandshakeException extends SSLException, which is why it is handled before the broad
     * check below.
     */
    fun applies(e: Throwable): Boolean {
        // SubError is checked first so it returns false even if it also extends one of the network
        // exception types below.
        if (e is SubError) return false // "not reachable" is a real failure
        // An unverified peer means the certificate did not check out, so bypass must not retry it.
        if (e is SSLPeerUnverifiedException) return false
        // Only a genuine certificate-validation failure is excluded (cause-chain
        // CertificateException), NOT every SSL* — a blocked handshake surfaces as a
        // generic javax.net.ssl.SSLHandshakeException, which bypass mode should retry.
        if (e is SSLHandshakeException)
            // True only when no cause in the chain is a CertificateException; a handshake reset by
            // a middlebox has no such cause and gets retried with fragmentation.
            return generateSequence(e.cause) { it.cause }.none { it is CertificateException }
        // SSLException comes last, so SSL failures other than the two handled above count as
        // blocks.
        return e is UnknownHostException || e is ConnectException ||
                e is NoRouteToHostException || e is SocketTimeoutException ||
                e is SocketException || e is SSLException
    }

    /**
     * The single recipe: fragment the TLS hello so the censor cannot read it,
     * behind a local HTTP inbound on [port].
     */
    fun config(port: Int): String {
        // Force IPv4 both in DNS answers (queryStrategy) and in the freedom
        // outbound's own resolution (sockopt.domainStrategy).
        // `loglevel: none` keeps Xray's logger silent.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("dns", JSONObject()
            // DoH servers by IP; "localhost" stays as the fallback.
            .put("servers", JSONArray(listOf(
                "https://1.1.1.1/dns-query",   // Cloudflare
                "https://8.8.8.8/dns-query",   // Google
                "https://9.9.9.9/dns-query",   // Quad9
                "localhost",
            )))
            .put("queryStrategy", "UseIPv4"))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("tag", "in").put("listen", "127.0.0.1").put("port", port)
                .put("protocol", "http").put("settings", JSONObject())))
            .put("outbounds", JSONArray().put(JSONObject()
                .put("tag", "direct").put("protocol", "freedom")
                .put("settings", JSONObject().put("fragment", JSONObject()
                    .put("packets", "tlshello")
                    .put("length", "100-200")
                    .put("interval", "10-20")))
                .put("streamSettings", JSONObject().put("sockopt",
                    JSONObject().put("domainStrategy", "UseIPv4")))))
            .toString()
    }
}
