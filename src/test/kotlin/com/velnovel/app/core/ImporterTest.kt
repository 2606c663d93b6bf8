/*
 * Drives Importer over a Repository in a temporary directory, with a SubscriptionService on the
 * same repository. It feeds in pasted text, deep links, conf files, Xray JSON and ssconf links,
 * then checks the Result and the stored servers. The ssconf test serves answers over HTTPS from a
 * local server whose self-signed certificate this process is made to trust for the test's span.
 */
package com.velnovel.app.core

import android.content.FileSharedPreferences
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.velnovel.app.core.net.SubscriptionFetcher
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.store.Repository
import com.velnovel.app.core.sub.SubscriptionService
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ImporterTest {
    private val dir: File = Files.createTempDirectory("import").toFile()
    private val repo = Repository(dir)
    private val subs = SubscriptionService(repo, SubscriptionFetcher({ 5 }, { null }), Settings(FileSharedPreferences(File(dir, "prefs.properties"))))
    // As HammerApp joins it.
    private val importer = Importer(repo, subs) { "Start" }

    @Test
    fun pastedLinksDeepLinksAndConfFilesEndAsStoredServers() = runBlocking {
        // The middle line is junk and is skipped; the name is percent-decoded to "DE Berlin".
        val pasted = "vless://11111111-2222-3333-4444-555555555555@v.example.com:443?type=ws&security=tls#DE%20Berlin\n" +
            "not a link\ntrojan://pw@t.example.com:8443#🇯🇵 Tokyo\n"
        // Two servers from three lines.
        assertEquals(Importer.Result.Servers(2), importer.import(pasted))
        // Importing the same text again adds none.
        assertEquals(Importer.Result.Servers(0), importer.import(pasted))
        val ss = "ss://aes-256-gcm:pw@s.example.com:8388#SS"
        // The deep link's url parameter is imported like a pasted link.
        assertEquals(Importer.Result.Servers(1), importer.import("hammer://import?url=" + URLEncoder.encode(ss, "UTF-8")))
        val key = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
        val conf = "# name: Home\n[Interface]\nPrivateKey = $key\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = $key\nEndpoint = w.example.com:51820\n"
        // The "# name:" line gives the server its name.
        assertEquals(Importer.Result.Servers(1), importer.import(conf))
        // Text with no link fails with a null reason, while whitespace and a byte order mark alone
        // give Nothing.
        assertEquals(Importer.Result.Failed(null), importer.import("hello there"))
        assertEquals(Importer.Result.Nothing, importer.import(" \uFEFF"))

        // A fresh Repository on the same directory, so only what was saved counts.
        val stored = Repository(dir).servers.value.map { listOf(it.name, it.address, it.port, it.protocolType, it.country) }
        // Country comes from the leading DE or from the flag, which is stripped to leave the name
        // Tokyo; otherwise it is Unknown.
        assertEquals(listOf(
            listOf("DE Berlin", "v.example.com", 443, "VLESS", "DE"),
            listOf("Tokyo", "t.example.com", 8443, "Trojan", "JP"),
            listOf("SS", "s.example.com", 8388, "Shadowsocks", "Unknown"),
            listOf("Home", "w.example.com", 51820, "AmneziaWG", "Unknown"),
        ), stored)
        // An Xray config pasted with a byte order mark and a line break before it is still read as one.
        val json = """{"remarks":"NL","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"nl.example.com","port":443,"users":[{"id":"11111111-2222-3333-4444-555555555555"}]}]}}]}"""
        assertEquals(Importer.Result.Servers(1), importer.import("\uFEFF\n$json"))
    }

    @Test
    fun ssconfResolvesJsonOrRawLineIntoAnOutlineServer() = runBlocking {
        val ssl = selfSignedTls()
        // Saved so that finally can restore it.
        val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HTTPS fetches that use HttpsURLConnection's default factory now trust the throwaway
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val body = when (ex.requestURI.path) {
                    "/json" -> """{"server":"o.example.com","server_port":8388,"password":"p w","method":"chacha20-ietf-poly1305","prefix":"HTTP/1.1 "}"""
                    "/raw" -> "ss://aes-128-gcm:pw@r.example.com:9000#Raw\nignored"
                    else -> null
                }?.toByteArray()
                // A length of -1 sends no body, used for the 404.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                ex.responseBody.use { if (body != null) it.write(body) }
            }
            start()
        }
        try {
            val base = "ssconf://127.0.0.1:${server.address.port}"
            // The fragment is decoded into the name, and ssconfSource keeps the whole link.
            assertEquals(Importer.Result.Servers(1), importer.import("$base/json#My%20Outline"))
            // Only the raw answer's first line is used. The server is named after the ssconf host,
            // not "#Raw".
            assertEquals(Importer.Result.Servers(1), importer.import("$base/raw"))
            // A 404 fails with the reason "ssconf".
            assertEquals(Importer.Result.Failed("ssconf"), importer.import("$base/missing"))
            // Both stored servers, in import order.
            val (json, raw) = repo.servers.value
            assertEquals(listOf("My Outline", "o.example.com", 8388, true, "HTTP/1.1 ", "$base/json#My%20Outline"),
                listOf(json.name, json.address, json.port, json.isOutline, json.outlinePrefix, json.ssconfSource))
            assertEquals(listOf("127.0.0.1", "r.example.com", 9000, null), listOf(raw.name, raw.address, raw.port, raw.outlinePrefix))
        } finally {
            server.stop(0)
            // Restores the process-wide factory even when an assertion fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        }
    }

    /** A throwaway certificate for 127.0.0.1 made with the JDK's keytool, trusted by this process. */
    private fun selfSignedTls(): SSLContext {
        val ks = File(dir, "tls.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start()
        // Draining the output lets keytool finish even if it writes a lot.
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        // The same store serves as key material for the server and as trust material for the
        // client side.
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
