/*
 * Feeds DeepLinks.parse raw text and links and checks which LinkAction comes back, or null for
 * text it does not accept.
 */
package com.velnovel.app.core

import com.velnovel.app.core.sub.StartKeys
import java.net.URLEncoder
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class DeepLinksTest {
    private val vless = "vless://11111111-2222-3333-4444-555555555555@v.example.com:443?type=ws#V"

    @Test
    fun subscriptionLinkCarriesNameBrandingKeysSignerAndMirrors() {
        // Encoded start keys for the one vless link and the subscription URL, passed as the
        // startkeys parameter.
        val keys = StartKeys.encode(listOf(vless), "https://sub.example.com/s")
        // A 32-byte key in URL-safe base64 without padding.
        val pk = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 7 })
        val link = "hammer://add?url=" + enc("https://sub.example.com/s") + "&name=My&logo=https%3A%2F%2Fl.example.com%2Fl.png" +
            "&color=%23ff0000&startkeys=$keys&pk=$pk&mirrors=" +
            listOf("https://m.example.com/s", "http://plain.example.com/s", "https://m.example.com/s", "https://sub.example.com/s").joinToString(",") { enc(it) }
        // The startkeys parameter comes back decoded as the list of links.
        assertEquals(LinkAction.AddSubscription(
            "https://sub.example.com/s", "My", Branding("https://l.example.com/l.png", null, "#ff0000", null),
            listOf(vless), pk, listOf("https://m.example.com/s"),
        ), DeepLinks.parse(link))
        // Branding keys ride on the tail URL too and are stripped from it; no branding gives null.
        assertEquals(LinkAction.AddSubscription("https://sub.example.com/s?token=1", null, Branding(null, null, null, "Acme")),
            DeepLinks.parse("velnovel://sub/https://sub.example.com/s?token=1&provider=Acme"))
        // Surrounding spaces are trimmed, and a bare https URL counts as a subscription.
        assertEquals(LinkAction.AddSubscription("https://sub.example.com/s", null), DeepLinks.parse(" https://sub.example.com/s "))
    }

    @Test
    fun everyOtherFormIsClassified() {
        // The scheme matches regardless of case.
        assertEquals(LinkAction.Connect, DeepLinks.parse("HAMMER://connect"))
        assertEquals(LinkAction.ShowServers, DeepLinks.parse("hammer://servers"))
        assertEquals(LinkAction.ImportServers(vless), DeepLinks.parse("hammer://import?url=" + enc(vless)))
        assertEquals(LinkAction.ResolveSsconf("ssconf://o.example.com/k#N"), DeepLinks.parse("ssconf://o.example.com/k#N"))
        assertEquals(LinkAction.ImportServers(vless), DeepLinks.parse(vless))
        val block = "my servers:\n$vless\n"
        // Text with a link on some line is imported whole, trimmed.
        assertEquals(LinkAction.ImportServers(block.trim()), DeepLinks.parse(block))
        val conf = "[Interface]\nPrivateKey = a\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = b\nEndpoint = w.example.com:51820"
        assertEquals(LinkAction.ImportServers(conf), DeepLinks.parse(conf))
        // Null, blank, plain text, an unknown hammer host and an import url that is not a link all
        // give null.
        for (junk in listOf(null, "  ", "hello", "hammer://unknown", "hammer://import?url=ftp%3A%2F%2Fx")) assertNull(DeepLinks.parse(junk), junk)
    }

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
