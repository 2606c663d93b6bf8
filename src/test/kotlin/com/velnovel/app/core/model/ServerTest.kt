/*
 * Tests how Server is built from share links and Xray JSON. The link tests cover the #fragment,
 * which carries the display name plus optional description, group and role keys, and how country
 * and flag are taken from the name. CountryInfo is tested on its own, as is Server.fromXrayJson.
 */
package com.velnovel.app.core.model

import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.json.JSONObject
import org.junit.jupiter.api.Test

class ServerTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"

    @Test
    fun fragmentGivesNameDescriptionGroupRoleAndCountry() {
        // The name is the text before '?'. Keys match regardless of case (ServerGroup), the group
        // is trimmed and upper-cased, the role lower-cased, and DE at the start gives country and
        // flag.
        val s = assertNotNull(Server.fromLink(
            "vless://$uuid@v.example.com:443?type=ws&security=tls#DE%20Berlin?serverDescription=Fast%20line&ServerGroup=%20eu%20&serverRole=Reserve"))
        assertEquals(listOf("DE Berlin", "DE", "🇩🇪", "Fast line", "EU", "reserve"),
            listOf(s.name, s.country, s.countryFlag, s.serverDescription, s.serverGroup, s.serverRole))
        assertEquals(Triple("v.example.com", 443, "VLESS"), Triple(s.address, s.port, s.protocolType))
        assertEquals("WS", s.networkType)

        // A base64 description is decoded; an unknown role and a three-letter group are dropped.
        val desc = Base64.getEncoder().withoutPadding().encodeToString("Быстрый канал".toByteArray())
        // The leading flag emoji gives JP and is stripped from the name.
        val b = assertNotNull(Server.fromLink("trojan://pw@t.example.com:443#🇯🇵 Tokyo?serverDescription=$desc&serverGroup=eur&serverRole=main"))
        assertEquals(listOf("Tokyo", "JP", "Быстрый канал", null, null), listOf(b.name, b.country, b.serverDescription, b.serverGroup, b.serverRole))

        // Without a known fragment key the whole fragment is the name; without one at all, host:port.
        assertEquals("a?b=c", Server.fromLink("trojan://pw@t.example.com:443#a?b=c")?.name)
        val bare = assertNotNull(Server.fromLink("anytls://pw@a.example.com:8443"))
        // With no fragment the name is host:port, and the country falls back to Unknown with a
        // globe.
        assertEquals(listOf("a.example.com:8443", "Unknown", "🌐"), listOf(bare.name, bare.country, bare.countryFlag))
        // An explicit name argument wins over the fragment.
        assertEquals("Office", Server.fromLink("trojan://pw@t.example.com:443#x", name = "Office")?.name)
        assertNull(Server.fromLink("hello world"))
    }

    @Test
    fun countryFromNameTakesFlagThenCodeAtEitherEnd() {
        assertEquals(CountryInfo.Info("London", "GB", "🇬🇧"), CountryInfo.extract("🇬🇧 London"))
        // A trailing code after '-' and a leading code before '_' are both recognized; a full
        // country name is not.
        assertEquals("NL", CountryInfo.extract("Amsterdam-nl").country)
        assertEquals("US", CountryInfo.extract("us_west").country)
        assertEquals("Unknown", CountryInfo.extract("Germany").country)
        // UK is mapped to the GB flag.
        assertEquals("🇬🇧", CountryInfo.flagEmoji("UK"))
    }

    @Test
    fun xrayJsonServerTakesRemarksAndFirstEndpoint() {
        // remarks is trimmed, the description comes from meta, and address and port from the first
        // server of the first outbound.
        val cfg = JSONObject("""{"remarks":" SE Stockholm ","meta":{"serverDescription":"Nordic"},"outbounds":[{"protocol":"trojan","settings":{"servers":[{"address":"se.example.com","port":8443}]}}]}""")
        val s = Server.fromXrayJson(cfg, "sub1")
        assertEquals(listOf("SE Stockholm", "SE", "se.example.com", 8443, "XrayJSON", "Nordic", "sub1"),
            listOf(s.name, s.country, s.address, s.port, s.protocolType, s.serverDescription, s.subscriptionId))
        // With no remarks and no outbounds the name falls back to Auto.
        assertEquals("Auto", Server.fromXrayJson(JSONObject("""{"outbounds":[]}"""), null).name)
    }
}
