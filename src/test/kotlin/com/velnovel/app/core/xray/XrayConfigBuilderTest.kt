/*
 * Checks the JSON that XrayConfigBuilder produces for each link type: outbounds, stream settings,
 * mux, fragmentation and noise. It also covers routing rules per routing and WARP mode, the
 * servers CorePolicy refuses, multi-server ping configs, and provider-supplied full configs. Each
 * test parses a link with Server.fromLink, builds an outbound or a whole config from BuildOptions,
 * and inspects the resulting JSONObject. checkNotNull turns any null result into a test failure.
 */
package com.velnovel.app.core.xray

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.WarpMode
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test

class XrayConfigBuilderTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"
    /**
     * The failure message is the link that did not parse.
     */
    private fun server(link: String) = checkNotNull(Server.fromLink(link)) { link }
    private fun out(o: BuildOptions, link: String) = checkNotNull(XrayConfigBuilder(o).outboundFor(server(link)))
    /**
     * Makes a JSONArray's elements usable as a list of JSONObject.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun vlessCarriesFlowOnlyOverTcpAndTurnsMuxOffForIt() {
        // Mux is requested for both links, so any difference in the result comes from the link.
        val o = BuildOptions(mux = true)
        val vision = out(o, "vless://$uuid@example.com:443?type=tcp&security=reality&pbk=PK&sid=ab&sni=www.example.com&flow=xtls-rprx-vision#r")
        val node = vision.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("example.com", node.getString("address"))
        assertEquals(443, node.getInt("port"))
        assertEquals("xtls-rprx-vision", node.getJSONArray("users").getJSONObject(0).getString("flow"))
        // Mux is off for the vision flow even though the options ask for it.
        assertFalse(vision.getJSONObject("mux").getBoolean("enabled"))
        val reality = vision.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals("PK", reality.getString("publicKey"))
        assertEquals("www.example.com", reality.getString("serverName"))

        // The same flow parameter on a WebSocket link is dropped, and mux stays on.
        val ws = out(o, "vless://$uuid@example.com:443?type=ws&security=tls&path=%2Fw&host=h.example&flow=xtls-rprx-vision#w")
        assertFalse(ws.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            .getJSONArray("users").getJSONObject(0).has("flow"))
        assertTrue(ws.getJSONObject("mux").getBoolean("enabled"))
        val ss = ws.getJSONObject("streamSettings")
        assertEquals("/w", ss.getJSONObject("wsSettings").getString("path"))
        // No sni: the Host header names the TLS server.
        assertEquals("h.example", ss.getJSONObject("tlsSettings").getString("serverName"))
    }

    @Test
    fun vmessTrojanAndShadowsocksOutbounds() {
        val o = BuildOptions()
        // The share JSON maps add and port to the address, id to the user, scy to security and net
        // to the transport.
        val vmessJson = JSONObject().put("v", "2").put("ps", "m").put("add", "203.0.113.5").put("port", "8443")
            .put("id", uuid).put("aid", "0").put("scy", "auto").put("net", "grpc").put("path", "svc").put("tls", "tls")
        val vmess = out(o, "vmess://" + Base64.getEncoder().encodeToString(vmessJson.toString().toByteArray()))
        assertEquals("vmess", vmess.getString("protocol"))
        val user = vmess.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals(uuid, user.getString("id"))
        assertEquals("auto", user.getString("security"))
        assertEquals("grpc", vmess.getJSONObject("streamSettings").getString("network"))

        val trojan = out(o, "trojan://secret@example.com:443?security=tls&sni=t.example#t")
        val ts = trojan.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("secret", ts.getString("password"))
        assertEquals("t.example", trojan.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))

        // The userinfo is base64 of "method:password".
        val userinfo = Base64.getEncoder().encodeToString("chacha20-ietf-poly1305:pw".toByteArray())
        val ss = out(o.copy(fragment = true), "ss://$userinfo@198.51.100.7:8388#s")
        val node = ss.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("chacha20-ietf-poly1305", node.getString("method"))
        assertEquals(8388, node.getInt("port"))
        // Fragmentation dials through the fragment outbound.
        assertEquals(XrayConfigBuilder.FRAGMENT_TAG,
            ss.getJSONObject("streamSettings").getJSONObject("sockopt").getString("dialerProxy"))
    }

    @Test
    fun hysteria2GetsObfsPortHoppingAndBrutalRates() {
        // mport gives the hop range, obfs salamander adds a mask, and up=50 sets the upload rate.
        val hy = out(BuildOptions(), "hysteria2://pass@example.com:443?mport=20000-30000&obfs=salamander&obfs-password=op&up=50&hop-interval=3#h")
        assertEquals("hysteria", hy.getString("protocol"))
        // The outbound port is the start of the mport range, not 443 from the host part.
        assertEquals(20000, hy.getJSONObject("settings").getInt("port"))
        val ss = hy.getJSONObject("streamSettings")
        assertEquals("pass", ss.getJSONObject("hysteriaSettings").getString("auth"))
        assertEquals("example.com", ss.getJSONObject("tlsSettings").getString("serverName"))
        val fm = ss.getJSONObject("finalmask")
        val masks = fm.getJSONArray("udp").objects()
        // The salamander mask comes before the port-hopping mask.
        assertEquals(listOf("salamander", "udphop"), masks.map { it.getString("type") })
        val hop = masks[1].getJSONObject("settings")
        assertEquals("20000-30000", hop.getString("remotePorts"))
        // The link's hop-interval=3 comes out as "30".
        assertEquals("30", hop.getString("interval"))
        assertEquals("50 mbps", fm.getJSONObject("quicParams").getString("brutalUp"))
        // No down parameter means no brutalDown entry.
        assertFalse(fm.getJSONObject("quicParams").has("brutalDown"))
    }

    @Test
    fun singBoxProtocolsRideASocksHopToTheEmbeddedConfig() {
        // The TUIC link becomes a ping config on port 20001.
        val cfg = JSONObject(checkNotNull(XrayConfigBuilder(BuildOptions())
            .buildPing(server("tuic://$uuid:pw@example.com:443?sni=s.example&congestion_control=bbr#t"), 20001)))
        // Xray's first outbound is a SOCKS hop, and the TUIC outbound itself lives in the sing-box
        // config embedded under SINGBOX_KEY.
        val hop = cfg.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("socks", hop.getString("protocol"))
        val sb = cfg.getJSONObject(XrayCore.SINGBOX_KEY)
        // The SOCKS hop points at the same port the embedded sing-box inbound listens on.
        assertEquals(hop.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port"),
            sb.getJSONArray("inbounds").getJSONObject(0).getInt("listen_port"))
        val tuic = sb.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("tuic", tuic.getString("type"))
        assertEquals("s.example", tuic.getJSONObject("tls").getString("server_name"))
    }

    @Test
    fun routingFollowsTheModeWithAppTrafficFirstAndTheCatchAllLast() {
        val link = "vless://$uuid@example.com:443?type=tcp&security=tls#v"
        fun rules(o: BuildOptions) = JSONObject(checkNotNull(XrayConfigBuilder(o).buildRuntime(server(link))))
            .getJSONObject("routing").getJSONArray("rules").objects()

        // Default mode, with the direct connectivity-check rule turned off.
        val lan = rules(BuildOptions(directConnectivityChecks = false))
        assertEquals("app-in", lan.first().getJSONArray("inboundTag").getString(0))
        assertTrue(lan.any { it.optString("outboundTag") == "direct" && "127.0.0.0/8" in it.optJSONArray("ip").toString() })
        // The last rule is the catch-all for TCP and UDP and sends traffic through proxy.
        assertEquals("tcp,udp", lan.last().getString("network"))
        assertEquals("proxy", lan.last().getString("outboundTag"))

        // PROXY_ALL produces no direct rules at all.
        assertTrue(rules(BuildOptions(routingMode = RoutingMode.PROXY_ALL, directConnectivityChecks = false))
            .none { it.optString("outboundTag") == "direct" })

        val custom = rules(BuildOptions(routingMode = RoutingMode.CUSTOM, directConnectivityChecks = false,
            directDomains = listOf("d.example"), blockDomains = listOf("b.example"), blockIPs = listOf("192.0.2.0/24")))
        // Finds the first rule whose array under key contains v and returns that rule's outbound.
        fun tagOf(key: String, v: String) = custom.first { it.optJSONArray(key)?.toString()?.contains(v) == true }.getString("outboundTag")
        assertEquals("direct", tagOf("domain", "d.example"))
        assertEquals("block", tagOf("domain", "b.example"))
        assertEquals("block", tagOf("ip", "192.0.2.0/24"))

        // Connectivity probes of a live tunnel leave through their own outbound.
        assertTrue(rules(BuildOptions()).any { it.optString("outboundTag") == ConnectivityProbes.OUTBOUND_TAG })
    }

    @Test
    fun warpModesDecideWhereTrafficGoes() {
        val link = "vless://$uuid@example.com:443?type=tcp&security=tls#v"
        val warp = WarpAccount("sk", "pk", "engage.example:2408", "172.16.0.2", null, listOf(1, 2, 3))
        // Every build here turns off direct connectivity checks.
        fun build(o: BuildOptions) = JSONObject(checkNotNull(XrayConfigBuilder(o.copy(directConnectivityChecks = false)).buildRuntime(server(link))))
        fun catchAll(c: JSONObject) = c.getJSONObject("routing").getJSONArray("rules").objects().last().getString("outboundTag")

        // VIA_PROXY dials the WireGuard warp outbound through proxy and makes warp the catch-all.
        val via = build(BuildOptions(warpMode = WarpMode.VIA_PROXY, warp = warp))
        val wg = via.getJSONArray("outbounds").objects().first { it.getString("tag") == "warp" }
        assertEquals("proxy", wg.getJSONObject("streamSettings").getJSONObject("sockopt").getString("dialerProxy"))
        assertEquals(listOf(1, 2, 3), wg.getJSONObject("settings").getJSONArray("reserved").toList())
        assertEquals("warp", catchAll(via))

        // OVER_PROXY reverses the chain: the first outbound dials through warp, and proxy stays
        // the catch-all.
        val over = build(BuildOptions(warpMode = WarpMode.OVER_PROXY, warp = warp))
        assertEquals("warp", over.getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("streamSettings").getJSONObject("sockopt").getString("dialerProxy"))
        assertEquals("proxy", catchAll(over))

        // WARP-only without an account blocks rather than leaking direct.
        assertNull(XrayConfigBuilder(BuildOptions()).buildWarpOnly())
        assertEquals("block", catchAll(build(BuildOptions(warpMode = WarpMode.ONLY))))
        // The account survives a round trip through its JSON form.
        assertEquals(warp, WarpAccount.fromJson(warp.toJson().toString()))
    }

    @Test
    fun refusedAndBrokenServersGetNoConfig() {
        val open = server("vless://$uuid@203.0.113.9:443?type=tcp&security=none#open")
        // A plaintext VLESS server at a public address is refused.
        assertEquals(CorePolicy.PLAINTEXT_VLESS, CorePolicy.rejectionReason(open))
        // The same plaintext link to a 192.168 address is allowed.
        assertNull(CorePolicy.rejectionReason(server("vless://$uuid@192.168.1.2:443?type=tcp&security=none#lan")))
        assertEquals(CorePolicy.PLAINTEXT_TROJAN, CorePolicy.rejectionReason(server("trojan://pw@example.com:443?security=none#t")))

        val ok = server("vless://$uuid@example.com:443?type=tcp&security=tls#ok")
        val b = XrayConfigBuilder(BuildOptions())
        // Servers and ports are paired by position. The refused one is skipped, and ok keeps port
        // 20002 and index 1.
        val (cfg, placed) = checkNotNull(b.buildMultiPing(listOf(open, ok), listOf(20001, 20002)))
        assertEquals(listOf(ok to 20002), placed)
        val rule = JSONObject(cfg).getJSONObject("routing").getJSONArray("rules").getJSONObject(0)
        // The rule pins inbound in_1 to outbound out_1, numbered by the server's position in the
        // input list.
        assertEquals("in_1", rule.getJSONArray("inboundTag").getString(0))
        assertEquals("out_1", rule.getString("outboundTag"))
        // When every server is refused, there is no config at all.
        assertNull(b.buildMultiPing(listOf(open), listOf(20001)))
        // A link that fails to parse gives no outbound.
        assertNull(b.outboundFor(ok.copy(link = "vless://broken")))
    }

    @Test
    fun providerJsonGetsOurInboundPinnedToItsProxy() {
        // A provider's full config with its own SOCKS inbound, two outbounds and two rules pinned
        // to inbounds.
        val raw = JSONObject()
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "socks-in").put("protocol", "socks").put("port", 1080)))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
                .put(JSONObject().put("protocol", "vless").put("tag", "main")
                    .put("streamSettings", JSONObject().put("tlsSettings", JSONObject().put("allowInsecure", true)))))
            .put("routing", JSONObject().put("rules", JSONArray()
                .put(JSONObject().put("inboundTag", JSONArray().put("socks-in")).put("outboundTag", "main"))
                .put(JSONObject().put("inboundTag", JSONArray().put("gone")).put("outboundTag", "direct"))))
        // Server with protocolType XrayJSON, whose link is the raw config text.
        val s = Server(name = "j", country = "", countryFlag = "", link = raw.toString(), address = "example.com", port = 443, protocolType = "XrayJSON")
        val cfg = JSONObject(checkNotNull(XrayConfigBuilder(BuildOptions()).buildPing(s, 20003)))
        // The provider's inbounds are replaced by the single ping-in inbound.
        assertEquals(listOf("ping-in"), cfg.getJSONArray("inbounds").objects().map { it.getString("tag") })
        val rules = cfg.getJSONObject("routing").getJSONArray("rules").objects()
        // The rule that was pinned to socks-in now starts from ping-in and still goes to main.
        assertEquals("main", rules.first().getString("outboundTag"))
        assertEquals("ping-in", rules.first().getJSONArray("inboundTag").getString(0))
        // The rule pinned to a replaced inbound is kept without its pin, the one to an unknown inbound goes.
        assertEquals(2, rules.size)
        // The second rule is a catch-all for TCP and UDP.
        assertEquals("tcp,udp", rules[1].getString("network"))
        // allowInsecure is removed from the TLS settings of the main outbound.
        assertFalse(cfg.getJSONArray("outbounds").getJSONObject(1).getJSONObject("streamSettings")
            .getJSONObject("tlsSettings").has("allowInsecure"))
    }

    @Test
    fun noiseItemsAreCheckedBeforeTheyReachTheFragmentOutbound() {
        // Array items are decimal bytes with spaces allowed around the commas: 1, 2 and 255 become
        // hex 0102ff.
        assertEquals("0102ff", XrayConfigBuilder.noiseItem("array", "1, 2,255", "", "")?.getString("packet"))
        // 256 does not fit in a byte, so the item is refused.
        assertNull(XrayConfigBuilder.noiseItem("array", "1,256", "", ""))
        // The three hex digits "abc" are refused.
        assertNull(XrayConfigBuilder.noiseItem("hex", "abc", "", ""))
        assertNull(XrayConfigBuilder.noiseItem("rand", "", "0", ""))
        // A rand item with length range 10-20 is accepted, and "x" as the fourth argument adds no
        // delay field.
        val rand = assertNotNull(XrayConfigBuilder.noiseItem("rand", "", "10-20", "x"))
        assertFalse(rand.has("delay"))
        // The noise option takes the item as JSON text.
        val o = BuildOptions(fragment = true, noise = rand.toString())
        val frag = JSONObject(checkNotNull(XrayConfigBuilder(o).buildPing(server("vless://$uuid@example.com:443?security=tls#v"), 20004)))
            .getJSONArray("outbounds").objects().first { it.getString("tag") == XrayConfigBuilder.FRAGMENT_TAG }
        // The fragment outbound's first noise carries the 10-20 range from the checked item.
        assertEquals("10-20", frag.getJSONObject("settings").getJSONArray("noises").getJSONObject(0).getString("packet"))
    }
}
