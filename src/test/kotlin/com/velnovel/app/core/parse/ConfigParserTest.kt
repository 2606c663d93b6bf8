/*
 * Tests ConfigParser and Codec. The tests cover link validation for each scheme and refusal of
 * removed transports. Other tests cover loose base64, Shadowsocks SIP002 and legacy forms,
 * Hysteria2 port hopping, WireGuard conf files, Xray JSON lists and query and percent decoding.
 * Each parser returns null, or validateUrl false, on bad input, so failures are checked with
 * assertNull or a false case.
 */
package com.velnovel.app.core.parse

import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ConfigParserTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"
    private val key = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="

    @Test
    fun eachSchemeAcceptsItsLinkAndRefusesOneMissingARequiredField() {
        // Each refused case lacks one thing: a UUID id, a reality pbk, a password, an allowed
        // method, a port, a port within range, an ascending mport range, a WireGuard publickey or
        // address, or credentials. socks is not a scheme the parser accepts, and an upper-case
        // scheme is still accepted.
        val cases = listOf(
            "vless://$uuid@v.example.com:443?type=ws&security=tls&path=%2Fws#V" to true,
            "vless://not-a-uuid@v.example.com:443#V" to false,
            "vless://$uuid@v.example.com:443?security=reality&sni=v.example.com" to false,
            "trojan://pw@t.example.com:443?type=grpc&serviceName=g#T" to true,
            "trojan://@t.example.com:443#T" to false,
            "ss://aes-256-gcm:pass@s.example.com:8388#S" to true,
            "ss://rc4-md5:pass@s.example.com:8388#S" to false,
            "ss://aes-256-gcm:pass@s.example.com#S" to false,
            "hy2://secret@h.example.com:443?sni=h.example.com#H" to true,
            "hysteria2://secret@h.example.com:70000" to false,
            "hy2://secret@h.example.com:443?mport=300-200" to false,
            "wg://$key@w.example.com:51820?publickey=$key&address=10.0.0.2/32#W" to true,
            "wg://$key@w.example.com:51820?address=10.0.0.2/32#W" to false,
            "wg://$key@w.example.com:51820?publickey=$key#W" to false,
            "tuic://$uuid:pw@q.example.com:443?congestion_control=bbr&alpn=h3#Q" to true,
            "tuic://@q.example.com:443#Q" to false,
            "anytls://pw@a.example.com:443?sni=a.example.com#A" to true,
            "anytls://@a.example.com:443#A" to false,
            "naive+https://user:pw@n.example.com:443#N" to true,
            "naive+quic://user:pw@n.example.com:0#N" to false,
            "VLESS://$uuid@v.example.com:443#V" to true,
            "socks://u:p@x.example.com:1080" to false,
        )
        // The link is passed as the failure message, so a failing case names itself.
        for ((link, ok) in cases) assertEquals(ok, ConfigParser.validateUrl(link), link)
        assertNull(ConfigParser.parseVmess("vmess://" + b64("""{"id":"$uuid","port":443}""")), "vmess without add")
    }

    @Test
    fun removedTransportsAreRefusedOnEveryScheme() {
        // Transport names are matched regardless of case, so QUIC is refused too.
        for (t in listOf("quic", "http", "h2", "h3", "QUIC")) {
            assertNull(ConfigParser.parseVless("vless://$uuid@v.example.com:443?type=$t"), t)
            assertNull(ConfigParser.parseTrojan("trojan://pw@t.example.com:443?type=$t"), t)
            assertNull(ConfigParser.parseVmess("vmess://" + b64(vmessJson(t))), t)
        }
        assertEquals("ws", ConfigParser.parseVmess("vmess://" + b64(vmessJson("ws")))?.stream?.network)
    }

    @Test
    fun base64AcceptsBothAlphabetsWithOrWithoutPaddingAndWhitespace() {
        val std = b64(vmessJson("ws"))
        // Ensures the sample really has '+', '/' and padding, so every variant below differs from
        // the others.
        assertTrue('+' in std && '/' in std && std.endsWith("="))
        val url = std.replace('+', '-').replace('/', '_')
        // Tries standard, URL-safe, URL-safe unpadded and wrapped every 20 characters.
        for (v in listOf(std, url, url.trimEnd('='), std.chunked(20).joinToString("\n"))) {
            val c = assertNotNull(ConfigParser.parseVmess("vmess://$v"), v)
            assertEquals("🇯🇵 Tokyo", c.remark)
            assertEquals("jp.example.com" to 443, c.address to c.port)
        }
        // Five characters leave a remainder of 1 after groups of four, which no base64 text
        // produces.
        assertNull(Codec.decodeBase64Loose("abcde"))
        assertNull(Codec.decodeBase64Loose("не base64"))
        // SIP002 with base64 user info (URL-safe, unpadded) and the legacy all-base64 form.
        val user = Base64.getUrlEncoder().withoutPadding().encodeToString("chacha20-ietf-poly1305:p@ss:x".toByteArray())
        val sip = assertNotNull(ConfigParser.parseShadowsocks("ss://$user@s.example.com:8388/?plugin=shadow-tls%3Bhost%3Dcloud.example.com%3Bpassword%3Dst#S"))
        assertEquals(listOf("chacha20-ietf-poly1305", "p@ss:x", "s.example.com"), listOf(sip.method, sip.password, sip.address))
        // The host and password come from the percent-encoded plugin string; the third value is 3
        // although the string gives none.
        assertEquals(ShadowTlsOptions("cloud.example.com", "st", 3), sip.shadowTls)
        val legacy = assertNotNull(ConfigParser.parseShadowsocks("ss://" + b64("aes-128-gcm:pw@s.example.com:8388") + "#L"))
        assertEquals("aes-128-gcm" to 8388, legacy.method to legacy.port)
        val legacyPlugin = assertNotNull(ConfigParser.parseShadowsocks("ss://" + b64("aes-128-gcm:pw@s.example.com:8388") + "?plugin=shadow-tls%3Bhost%3Dcloud.example.com%3Bpassword%3Dst#L"))
        assertEquals(ShadowTlsOptions("cloud.example.com", "st", 3), legacyPlugin.shadowTls)
    }

    @Test
    fun hysteriaPortHoppingAndDefaultPort() {
        // Brackets are stripped from the IPv6 host, %40 becomes '@', and "10s" gives 10. The base
        // port is the range start, and obfsPacketSize is 512-1200 though the link gives none.
        val hop = assertNotNull(ConfigParser.parseHysteria2("hy2://a%40b@[2001:db8::1]:443?mport=20000-30000&hop-interval=10s&hopMode=any&pinSHA256=AB&obfs=gecko&obfs-password=o"))
        assertEquals(listOf("2001:db8::1", "20000-30000", "a@b", "AB", "512-1200"), listOf(hop.host, hop.portSpec, hop.auth, hop.pinSHA256, hop.obfsPacketSize))
        assertEquals(Triple(20000, 10, true), Triple(hop.basePort, hop.hopInterval, hop.isPortHopping && hop.hopModeAny))
        // Without a port the base port is 443, and there is no hopping.
        val plain = assertNotNull(ConfigParser.parseHysteria2("hysteria2://h.example.com"))
        assertEquals(Triple("h.example.com", 443, false), Triple(plain.host, plain.basePort, plain.isPortHopping))
    }

    @Test
    fun wireGuardConfFileReadsBothSections() {
        // CRLF line endings. The name comes from the "# name =" comment line.
        val conf = "# name = Home WG\r\n[Interface]\r\nPrivateKey = $key\r\nAddress = 10.8.0.2/32, fd00::2/128\r\nJc = 4\r\n" +
            "[Peer]\r\nPublicKey = $key\r\nEndpoint = w.example.com:51820\r\nPersistentKeepalive = 15\r\n"
        assertTrue(ConfigParser.isSingleWgConf(conf))
        assertEquals("Home WG", ConfigParser.wgConfName(conf))
        val c = assertNotNull(ConfigParser.parseAmneziaWgAny(conf))
        assertEquals(listOf("10.8.0.2/32", "fd00::2/128"), c.addresses)
        // With no AllowedIPs in [Peer], both full ranges are used.
        assertEquals(listOf("0.0.0.0/0", "::/0"), c.allowedIPs)
        assertEquals(Triple("w.example.com", 51820, 15), Triple(c.endpointHost, c.endpointPort, c.keepalive))
        // Keys are lower-cased in the UAPI text.
        assertTrue(c.uapiConfig()!!.contains("jc=4\n"))
        // Without an Endpoint the conf is refused.
        assertNull(ConfigParser.parseAmneziaWgAny(conf.replace("Endpoint", "Nowhere")))
    }

    @Test
    fun xrayJsonKeepsOnlyConfigsWithOutbounds() {
        // Only the first element has outbounds; its freedom outbound has no endpoint, so
        // firstEndpoint moves on to the vless one.
        val text = """[{"remarks":"NL","outbounds":[{"protocol":"freedom"},{"protocol":"vless","settings":{"vnext":[{"address":"nl.example.com","port":443}]}}]},{"remarks":"x"},7]"""
        val cfgs = ConfigParser.parseXrayJsonConfigs(text)
        assertEquals(1, cfgs.size)
        assertEquals("nl.example.com" to 443, ConfigParser.firstEndpoint(cfgs[0]))
        // Broken JSON gives an empty list rather than an exception.
        assertTrue(ConfigParser.parseXrayJsonConfigs("{broken").isEmpty())
    }

    @Test
    fun queryAndPercentDecoding() {
        // Keys keep their case, '+' stays literal, a bare key maps to "", the empty segment is
        // skipped and the first x wins.
        assertEquals(mapOf("Type" to "ws", "path" to "/a b+c", "flag" to "", "x" to "1"), Codec.parseQuery("Type=ws&path=%2Fa%20b+c&flag&&x=1&x=2"))
        // Invalid or trailing escapes are kept as written.
        assertEquals("100%zz%", Codec.percentDecode("100%zz%"))
        assertEquals("Москва", Codec.percentDecode("%D0%9C%D0%BE%D1%81%D0%BA%D0%B2%D0%B0"))
        assertEquals("""{"a":1}""", Codec.decodeJsonObjectParam("%7B%22a%22%3A1%7D"))
        // Only a JSON object is accepted; an array gives null.
        assertNull(Codec.decodeJsonObjectParam("[1]"))
        // extra is encoded twice: %257B decodes to %7B, then to '{'.
        val v = assertNotNull(ConfigParser.parseVless("vless://$uuid@v.example.com:443/?type=xhttp&extra=%257B%2522x%2522%253A1%257D&pbk=K&sid=S&fp=chrome&allowInsecure=1"))
        assertEquals(listOf("""{"x":1}""", "K", "S", "chrome"), listOf(v.stream.xhttpExtra, v.stream.publicKey, v.stream.shortId, v.stream.fingerprint))
        assertTrue(v.stream.allowInsecure)
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun vmessJson(net: String) =
        """{"v":"2","ps":"🇯🇵 Tokyo","add":"jp.example.com","port":"443","id":"$uuid","aid":"0","net":"$net","path":"/v?ed=2048","tls":"tls"}"""
}
