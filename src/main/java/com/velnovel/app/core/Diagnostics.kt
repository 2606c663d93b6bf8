package com.velnovel.app.core

import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.net.Outside
import com.velnovel.app.core.ping.PingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A layered connectivity diagnosis: each layer is probed in turn, from the
 * device's own network up to traffic through the chosen server, and the first
 * failing layer decides the verdict. Filtering is never reported as
 * "blocked" — we report the symptom and the remedy this app can act on.
 */
object Diagnostics {

    /**
     * title and message are string resource ids, and action chooses the one-tap remedy offered
     * with the verdict.
     */
    enum class Verdict(val title: Int, val message: Int, val action: Action) {
        NO_NETWORK(R.string.diag2_no_network, R.string.diag2_no_network_msg, Action.NONE),
        RESTRICTED(R.string.diag2_restricted, R.string.diag2_restricted_msg, Action.NONE),
        SERVER_UNREACHABLE(R.string.diag2_server_unreachable, R.string.diag2_server_unreachable_msg, Action.SWITCH),
        HANDSHAKE(R.string.diag2_handshake, R.string.diag2_handshake_msg, Action.TUNE),
        NO_EGRESS(R.string.diag2_no_egress, R.string.diag2_no_egress_msg, Action.SWITCH),
        DEVICE(R.string.diag2_device, R.string.diag2_device_msg, Action.RESTART),
        HEALTHY(R.string.diag2_healthy, R.string.diag2_healthy_msg, Action.NONE),
    }

    /** The remedy the app can offer a one-tap button for, where one applies. */
    enum class Action { NONE, SWITCH, TUNE, RESTART }

    /**
     * Runs the layered probe. [tunnelUp] = the VPN is currently active; only
     * then is the live core checked once everything else passed.
     */
    suspend fun run(server: Server, ping: PingManager, tunnelUp: Boolean): Verdict =
        withContext(Dispatchers.IO) {
            // 1) Basic egress — plain TCP to well-known public hosts.
            val egress = PingManager.tcpConnect(Outside.host("1.1.1.1"), Outside.port(443), 3_000)
                ?: PingManager.tcpConnect(Outside.host("8.8.8.8"), Outside.port(443), 3_000)
            // Both public hosts failed, each allowed 3 s, so the device has no general outbound
            // TCP path.
            if (egress == null) {
                // Foreign hosts unreachable: if domestic hosts still answer, the
                // network is restricted rather than down.
                val domestic = PingManager.tcpConnect(Outside.host("ya.ru"), Outside.port(443), 3_000)
                    ?: PingManager.tcpConnect(Outside.host("vk.com"), Outside.port(443), 3_000)
                // Unreachable domestic hosts as well mean no network at all, not a restriction.
                return@withContext if (domestic != null) Verdict.RESTRICTED else Verdict.NO_NETWORK
            }
            // 2) Reach the server itself:
            //    TCP connect for TCP-based profiles, ICMP echo for the UDP family.
            val serverReach = if (server.usesUdpTransport) PingManager.icmp(server.address)
            else PingManager.tcpConnect(server.address, server.port, 4_000)
            // Past this point the device has egress and the server's host answers.
            if (serverReach == null) return@withContext Verdict.SERVER_UNREACHABLE
            // 3) Egress THROUGH the chosen server.
            val viaTunnel = ping.serverCheck(server, Outside.url("https://1.1.1.1/cdn-cgi/trace"), 10)
                ?: ping.serverCheck(server, Outside.url("http://www.gstatic.com/generate_204"), 8)
            // The plain-HTTP probe runs only if the HTTPS trace fails. Timeouts are 10 and then 8,
            // as passed to serverCheck.
            if (viaTunnel == null) {
                // TLS/Reality/Trojan and UDP-transport profiles point to a handshake
                // problem; anything else to the server's own egress.
                return@withContext if (server.protocolType == "Trojan" ||
                    server.link.contains("security=tls") ||
                    server.link.contains("security=reality") ||
                    server.usesUdpTransport
                ) Verdict.HANDSHAKE else Verdict.NO_EGRESS
            }
            // 4) The server works, but the running tunnel doesn't: a device-side problem.
            if (tunnelUp && ping.liveCorePing() == null) return@withContext Verdict.DEVICE
            // Reached when every server-side probe passed and either the tunnel is down or its
            // core answered a ping.
            Verdict.HEALTHY
        }
}
