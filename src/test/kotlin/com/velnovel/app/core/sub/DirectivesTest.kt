/*
 * Tests how subscription directives are collected from headers and body lines, how a provider's
 * new domain is applied to a subscription URL, and how happ routing links become a RoutingProfile
 * and then routing rules.
 */
package com.velnovel.app.core.sub

import com.velnovel.app.core.geo.GeoRules
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.json.JSONArray
import org.junit.jupiter.api.Test

class DirectivesTest {
    /**
     * Uses the standard alphabet with padding.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test
    fun headersOverrideBodyTagsAndValuesAreDecoded() {
        // Header keys are matched case-insensitively and stored lowercased: "Profile-Title" is
        // read back as "profile-title". Body directives use the "#key: value" form.
        val d = Directives.collect(
            mapOf("Profile-Title" to "base64:" + b64("Сеть"), "announce" to "  ", "Support-URL" to "https://h/s", "x-other" to "1"),
            "#announce: first\n#announce: second\n#profile-title: body\n# just a comment\n#bad key: x\nhapp://routing/off\nvless://a@b:1",
        )
        // The header value carries a "base64:" prefix, and only the decoded text is kept.
        assertEquals("Сеть", d["profile-title"])
        // A blank header does not displace the first body line.
        assertEquals("first", d["announce"])
        assertEquals("https://h/s", d["support-url"])
        assertEquals("happ://routing/off", d["routing"])
        // A header that is not a known directive is dropped.
        assertNull(d["x-other"])
        // A body key containing a space is not accepted.
        assertNull(d["bad key"])
        // A long bare base64 title is decoded; a short plain one is left as it is.
        assertEquals("Провайдер и его длинное имя", Directives.decodeValue("profile-title", b64("Провайдер и его длинное имя")))
        assertEquals("Premium", Directives.decodeValue("profile-title", "Premium"))
    }

    @Test
    fun aNewDomainMovesOnlyTheHostAndKeepsTheTokensEscapes() {
        // Only the host changes. The port, the %2F, %2B and %26 escapes, the query and the
        // fragment come through byte for byte.
        assertEquals("https://new.example:8443/s%2Fx?t=a%2Bb&u=c%26d#f",
            SubscriptionUrls.migrated("https://old.example:8443/s%2Fx?t=a%2Bb&u=c%26d#f", null, "new.example"))
    }

    @Test
    fun aRoutingLinkBecomesRulesForItsLists() {
        val json = """{"GlobalProxy":"false","DirectSites":["geosite:cn","example.org"],"ProxySites":["geosite:google"],
            "BlockIp":["10.1.0.0/16"],"DomainStrategy":"ipifnonmatch","Geositeurl":"https://h/geosite.dat"}"""
        // The payload after add/ is base64 of the profile JSON, and the result is cast to the Add
        // case.
        val add = RoutingProfile.parseLink("happ://routing/add/" + b64(json)) as RoutingProfile.Link.Add
        assertEquals(RoutingProfile.Link.Off, RoutingProfile.parseLink("happ://routing/off"))
        // A payload that decodes to text which is not JSON gives null rather than Add.
        assertNull(RoutingProfile.parseLink("happ://routing/add/" + b64("not json")))
        val p = RoutingProfile.fromJson(add.json)!!
        // The lowercase "ipifnonmatch" is normalised to the core's spelling.
        assertEquals("IPIfNonMatch", p.xrayDomainStrategy)
        assertEquals("https://h/geosite.dat", p.geositeUrl)
        // Geo entries lose their geosite: prefix and are uppercased, so cn and google become CN
        // and GOOGLE.
        assertEquals(setOf("CN", "GOOGLE"), p.geoCodes(GeoRules.Kind.SITE))
        // sites() keeps only the plain domains, without the geo entries.
        assertEquals(listOf("example.org"), RoutingProfile.sites(p.directSites))
        // The site file lacks GOOGLE, so the proxy list resolves to nothing and gets no rule.
        val rules = p.rules("proxy", GeoRules.File("geosite.dat", setOf("CN")), null)
        // The order is the app-in proxy rule, the BlockIp rule, the DirectSites rule and finally a
        // catch-all. ProxySites yields no rule because GOOGLE is missing from the file.
        assertEquals(listOf("proxy", "block", "direct", "direct"), rules.map { it.getString("outboundTag") })
        assertEquals(JSONArray(listOf("app-in")).toString(), rules[0].getJSONArray("inboundTag").toString())
        // geosite:cn becomes an ext: reference to the named site file, ext:geosite.dat:CN.
        assertEquals(listOf("ext:geosite.dat:CN", "example.org"), rules[2].getJSONArray("domain").toList())
        // The last rule matches all TCP and UDP traffic. With GlobalProxy false it sends that
        // traffic direct.
        assertEquals("tcp,udp", rules.last().getString("network"))
    }
}
