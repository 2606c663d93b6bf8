/*
 * Tests site-based routing from several sides. One test builds a full Xray config from a real
 * Settings object and checks the routing rules that come out. Other tests call SiteRules.apply
 * directly on small hand-made rule templates, and check how user input is normalized or
 * interpreted. The last test covers how RoutingConflict decides when to ask about per-app and
 * per-site modes and which pair of modes it settles on. The end-to-end test changes the shared
 * Settings and puts both modes back in a finally block.
 */
package com.velnovel.app.core

import android.content.Context
import com.velnovel.app.core.SiteRules.SiteInput
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.xray.BuildOptions
import com.velnovel.app.core.xray.XrayConfigBuilder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test

class SiteRulesTest {
    /**
     * Turns every element into a JSONObject by index; getJSONObject throws if an element is not an
     * object, which fails the test.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun rule(tag: String, key: String, vararg v: String) =
        JSONObject().put("type", "field").put("outboundTag", tag).put(key, JSONArray(v.toList()))

    @Test
    fun aSiteRuleAndARoutingModeChangeTheBuiltConfig() {
        val s = Settings(Context())
        val server = checkNotNull(Server.fromLink("vless://11111111-2222-3333-4444-555555555555@example.com:443?type=tcp&security=tls#v"))
        // Builds the config afresh from the current Settings on every call, so each call reflects
        // the mode and list changes made just before it.
        fun rules() = JSONObject(checkNotNull(XrayConfigBuilder(BuildOptions.from(s, null)).buildRuntime(server)))
            .getJSONObject("routing").getJSONArray("rules").objects()
        // Returns the outboundTag of every rule whose array under key contains v. Because the
        // result is a list, asserting listOf("proxy") proves exactly one such rule exists.
        fun tagOf(rs: List<JSONObject>, key: String, v: String) =
            rs.filter { it.optJSONArray(key)?.toList()?.contains(v) == true }.map { it.getString("outboundTag") }
        // The finally block puts the two modes back even when an assertion fails, so later tests
        // reading these Settings do not inherit ONLY_LISTED or BYPASS_LAN_CN.
        try {
            s.routingMode = RoutingMode.BYPASS_LAN
            s.siteRuleMode = SiteRuleMode.ONLY_LISTED
            s.siteVPNPresets = listOf("telegram", "no-such-preset")
            // The URL is expected to shrink to domain:example.org, losing the scheme, the www
            // label, the upper case and the path, while the CIDR goes into an ip rule unchanged.
            s.siteVPNDomains = listOf("https://www.Example.org/path", "10.9.0.0/16", "not a domain")
            val only = rules()
            assertEquals(listOf("proxy"), tagOf(only, "domain", "domain:telegram.org"))
            assertEquals(listOf("proxy"), tagOf(only, "domain", "domain:example.org"))
            assertEquals(listOf("proxy"), tagOf(only, "ip", "10.9.0.0/16"))
            assertEquals(listOf("proxy"), tagOf(only, "ip", "149.154.160.0/20"))
            // In ONLY_LISTED mode the final catch-all sends everything not listed direct.
            assertEquals("direct", only.last().getString("outboundTag"))

            s.siteRuleMode = SiteRuleMode.EXCEPT_LISTED
            s.siteDirectPresets = emptyList()
            s.siteDirectDomains = listOf("bank.example")
            s.routingMode = RoutingMode.BYPASS_LAN_CN
            val except = rules()
            assertEquals(listOf("direct"), tagOf(except, "domain", "domain:bank.example"))
            // In EXCEPT_LISTED mode only the direct list is used, so example.org from the VPN list
            // no longer appears.
            assertTrue(tagOf(except, "domain", "domain:example.org").isEmpty())
            assertEquals("proxy", except.last().getString("outboundTag"))
            assertTrue(except.any { it.optString("outboundTag") == "direct" && it.optJSONArray("ip")?.toList()
                ?.containsAll(Constants.Routing.CHINA_IP_RANGES) == true })
        } finally {
            s.siteRuleMode = SiteRuleMode.ALL
            s.routingMode = RoutingMode.BYPASS_LAN
        }
    }

    @Test
    fun onlyListedKeepsConditionalBypassesDnsInTheTunnelAndSendsTheRestDirect() {
        // The template has a LAN bypass to direct, then a tcp,udp catch-all to the proxy.
        val template = JSONArray().put(rule("direct", "ip", "192.168.0.0/16"))
            .put(JSONObject().put("type", "field").put("outboundTag", "proxy").put("network", "tcp,udp"))
        val proxy = JSONObject().put("outboundTag", "proxy")
        val out = SiteRules.apply(template, SiteRuleMode.ONLY_LISTED, listOf("domain:a.example"), emptyList(), proxy, "direct")
            .objects()
        // Expected layout: index 0 is an app-in inbound rule, 1 is the template's LAN rule, 2
        // sends ports 53 and 853 to the proxy, then come the listed domains, and the last rule is
        // a direct catch-all.
        assertEquals("app-in", out[0].getJSONArray("inboundTag").getString(0))
        assertEquals("192.168.0.0/16", out[1].getJSONArray("ip").getString(0))
        assertEquals("53,853", out[2].getString("port"))
        assertEquals("proxy", out[2].getString("outboundTag"))
        assertEquals(listOf("proxy"), out.filter { it.optJSONArray("domain")?.toList()?.contains("domain:a.example") == true }
            .map { it.getString("outboundTag") })
        // The template's catch-all to the proxy is gone; the last rule sends the rest direct.
        assertTrue(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct").similar(out.last()))
        // Only one rule may carry network, which shows the template's proxy catch-all was replaced
        // rather than kept beside the new one.
        assertEquals(1, out.count { it.has("network") })

        // DNS outside the tunnel: the intercept rule and dns-in to the proxy instead of the DNS rules.
        val intercept = rule("direct", "port", "53")
        val degraded = SiteRules.apply(template, SiteRuleMode.ONLY_LISTED, listOf("domain:a.example"), emptyList(), proxy,
            "direct", dnsViaVpn = false, degradedIntercept = intercept).objects()
        // The intercept object is placed at index 2 unchanged, where the DNS-port rule otherwise
        // sits.
        assertTrue(degraded[2].similar(intercept))
        assertEquals("dns-in", degraded[3].getJSONArray("inboundTag").getString(0))
        assertTrue(degraded.none { it.optString("port") == "53,853" })
    }

    @Test
    fun exceptListedPutsTheListBelowTheLeadingBypassRulesOnly() {
        val template = JSONArray().put(rule("block", "domain", "ads.example"))
            .put(rule("proxy", "domain", "p.example"))
            .put(rule("direct", "domain", "late.example"))
        // EXCEPT_LISTED with one domain and one CIDR, both of which should go to the direct tag.
        val out = SiteRules.apply(template, SiteRuleMode.EXCEPT_LISTED, listOf("domain:x.example"), listOf("10.0.0.0/8"),
            JSONObject().put("outboundTag", "proxy"), "direct").objects()
        // Reads the first domain, else the first IP, else the first inboundTag of each rule. A
        // rule with none of these makes getJSONArray throw and fails the test.
        val firsts = out.map { (it.optJSONArray("domain") ?: it.optJSONArray("ip") ?: it.getJSONArray("inboundTag")).getString(0) }
        // The listed entries land after the block rule but before the first proxy-bound rule. The
        // later direct rule stays where it was.
        assertEquals(listOf("app-in", "ads.example", "domain:x.example", "10.0.0.0/8", "p.example", "late.example"), firsts)
        assertEquals("direct", out[2].getString("outboundTag"))
        // Mode ALL, or nothing listed, leaves the rules untouched.
        assertTrue(SiteRules.apply(template, SiteRuleMode.ALL, listOf("domain:x.example"), emptyList(),
            JSONObject().put("outboundTag", "proxy"), "direct") === template)
        assertTrue(SiteRules.apply(template, SiteRuleMode.ONLY_LISTED, emptyList(), emptyList(),
            JSONObject().put("outboundTag", "proxy"), "direct") === template)
    }

    @Test
    fun userInputIsNormalizedOrRefused() {
        // Scheme, user info, www label, port, path and query are dropped, and the host is
        // lower-cased.
        assertEquals("example.com", SiteRules.normalize("ssh://user@www.Example.com:8443/x?y"))
        assertEquals("a.example", SiteRules.normalize("*.a.example."))
        assertEquals("10.0.0.0/8", SiteRules.normalize("10.0.0.0/8"))
        assertEquals("2001:db8::/32", SiteRules.normalize("2001:db8::/32"))
        // A single-label name and a name with an empty label are both refused with null.
        assertNull(SiteRules.normalize("localhost"))
        assertNull(SiteRules.normalize("a..b"))
        // An octet above 255 and an IPv4 prefix above 32 both fail the check.
        assertFalse(SiteRules.isIpOrCidr("300.1.1.1"))
        assertFalse(SiteRules.isIpOrCidr("10.0.0.0/33"))

        // A word naming a preset resolves to it: "XTwitter" gives preset "x".
        assertEquals(SiteInput.Preset(SiteRules.preset("x")!!), SiteRules.interpret("XTwitter"))
        // A dotless word gets .com appended and is marked guessed.
        assertEquals(SiteInput.Domain("youtub.com", guessed = true), SiteRules.interpret("youtub"))
        assertEquals(SiteInput.Ip("1.2.3.4"), SiteRules.interpret("1.2.3.4"))
        // Surrounding spaces are trimmed first, and Invalid carries the trimmed text.
        assertEquals(SiteInput.Invalid("-bad"), SiteRules.interpret(" -bad "))
        // A listed domain suggests the rest of its service, less what is already covered.
        assertEquals(listOf("youtu.be", "ggpht.com", "youtube-nocookie.com", "youtubei.googleapis.com"),
            SiteRules.relatedSuggestions("youtube.com", listOf("googlevideo.com", "i.ytimg.com", "ytimg.com")))
    }

    @Test
    fun theRoutingConflictIsAskedOnceAndResolvedTowardsTheUsersLastClick() {
        // Only ONLY_SELECTED apps with ONLY_LISTED sites needs a question, and only while not yet
        // acknowledged.
        assertTrue(RoutingConflict.needsAsk(PerAppMode.ONLY_SELECTED, SiteRuleMode.ONLY_LISTED, acknowledged = false))
        assertFalse(RoutingConflict.needsAsk(PerAppMode.ONLY_SELECTED, SiteRuleMode.ONLY_LISTED, acknowledged = true))
        assertFalse(RoutingConflict.needsAsk(PerAppMode.EXCEPT_SELECTED, SiteRuleMode.ONLY_LISTED, acknowledged = false))

        // Calls resolve with EXCEPT_SELECTED/EXCEPT_LISTED and ONLY_SELECTED/ONLY_LISTED. The
        // expected pairs show the rule. When the kept side is the one just changed, the other side
        // becomes ALL (KEEP_APPS after APPS gives ONLY_SELECTED with ALL). When the kept side is
        // the other one, the just-changed side falls back to its EXCEPT value (KEEP_SITES after
        // APPS gives EXCEPT_SELECTED with ONLY_LISTED).
        fun r(c: RoutingConflict.Choice, changed: RoutingConflict.Changed) = RoutingConflict.resolve(c, changed,
            PerAppMode.EXCEPT_SELECTED, SiteRuleMode.EXCEPT_LISTED,
            PerAppMode.ONLY_SELECTED, SiteRuleMode.ONLY_LISTED)
        val apps = RoutingConflict.Changed.APPS
        val sites = RoutingConflict.Changed.SITES
        assertEquals(PerAppMode.ONLY_SELECTED to SiteRuleMode.ONLY_LISTED, r(RoutingConflict.Choice.COMBINE, apps))
        assertEquals(PerAppMode.ONLY_SELECTED to SiteRuleMode.ALL, r(RoutingConflict.Choice.KEEP_APPS, apps))
        assertEquals(PerAppMode.ONLY_SELECTED to SiteRuleMode.EXCEPT_LISTED, r(RoutingConflict.Choice.KEEP_APPS, sites))
        assertEquals(PerAppMode.ALL to SiteRuleMode.ONLY_LISTED, r(RoutingConflict.Choice.KEEP_SITES, sites))
        assertEquals(PerAppMode.EXCEPT_SELECTED to SiteRuleMode.ONLY_LISTED, r(RoutingConflict.Choice.KEEP_SITES, apps))
    }
}
