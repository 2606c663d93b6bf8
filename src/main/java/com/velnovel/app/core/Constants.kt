package com.velnovel.app.core

import com.velnovel.app.core.net.Outside

/**
 * Все magic-numbers в одном месте.
 */
object Constants {

    // ─── VPN-tunnel address / DNS / MTU ──────────────────────────

    object Network {
        /** Адрес нашего интерфейса в TUN-сети. */
        const val TUN_ADDRESS_V4 = "198.18.0.1"
        const val TUN_PREFIX_V4 = 15

        const val TUN_ADDRESS_V6 = "fdfe:dcba:9876::1"
        /**
         * A /126 leaves four addresses, ::0 to ::3, enough for this interface and a peer.
         */
        const val TUN_PREFIX_V6 = 126

        /** Default MTU for the tun2socks-bridge (1280 = IPv6 minimum). */
        const val MTU_DEFAULT = 1280
        /**
         * The floor equals the IPv6 minimum link MTU; anything lower would stop the IPv6 side of
         * the tunnel from working.
         */
        const val MTU_MIN = 1280
        /**
         * 1500 is the usual Ethernet payload size, so a larger tunnel MTU would mean fragmenting
         * on the physical link.
         */
        const val MTU_MAX = 1500

        /** Public DNS servers used inside the VPN. */
        val DNS_SERVERS = listOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4")

        /**
         * Routes EXCLUDED from the VPN tunnel so LAN traffic stays
         * directly reachable.
         */
        val ROUTE_EXCEPTIONS = listOf(
            "10.0.0.0/8",          // RFC1918 — 10.x LANs
            "172.16.0.0/12",       // RFC1918 — 172.16-31.x LANs
            "192.168.0.0/16",      // RFC1918 — 192.168.x LANs
            "127.0.0.0/8",         // loopback
            "169.254.0.0/16",      // link-local
            "224.0.0.0/4",         // multicast
            "240.0.0.0/4",         // reserved
            "255.255.255.255/32",  // broadcast
            "0.0.0.0/8",           // current network
        )

        /** IPv6 equivalents. fc00::/7 is the ULA block (fd00::/8 +
         *  fc00::/8); fe80::/10 link-local; ff00::/8 multicast. */
        val ROUTE_EXCEPTIONS_V6 = listOf(
            "fe80::/10",
            "fc00::/7",
            "ff00::/8",
        )
    }

    // ─── Xray / sing-box runtime ports ───────────────────────────

    object Xray {
        /** Локальный SOCKS inbound Xray. */
        const val APP_SOCKS_PORT = 10820

        /** Локальный порт sing-box. */
        const val SINGBOX_PORT = 10830

        /** Default log-level для всего стека. */
        const val DEFAULT_LOG_LEVEL = "warning"
    }

    // ─── Ping / latency-check ────────────────────────────────────

    object Ping {
        /** TCP-handshake ping — мгновенный сигнал «хост жив / мёртв». */
        const val TCP_TIMEOUT_SEC = 4

        /** Полный Xray-handshake + GET. */
        const val XRAY_TIMEOUT_SEC = 8

        /** URL for the Xray «outbound+HTTP» probe. */
        const val TEST_URL = "https://1.1.1.1/cdn-cgi/trace"

        /** Цель TCP-handshake пробы: 1.1.1.1:80. */
        val PROBE_HOST_V4: ByteArray get() = Outside.v4(byteArrayOf(1, 1, 1, 1))
        /**
         * Port 80 needs only a TCP handshake, with no TLS, so this probe shows reachability
         * without protocol overhead.
         */
        const val PROBE_PORT = 80

        /** Размер пачки и параллельность пинга по нодам. */
        const val BATCH_CHUNK_SIZE = 20
        /**
         * Handshakes are cheap, so more run at once than full measurements do.
         */
        const val BATCH_PARALLEL_HANDSHAKES = 10
        /**
         * Each measurement is a full Xray handshake plus an HTTPS GET (up to XRAY_TIMEOUT_SEC), so
         * few run at once to keep the timings from crowding each other.
         */
        const val BATCH_PARALLEL_MEASURES = 3

        /** Age (1 minute) within which a previous ping result counts as fresh. */
        const val FRESH_AGE_MS = 60_000L
    }

    // ─── TLS-fragment presets ────────────────────────────────────

    object Fragment {
        /**
         * Both values are "min-max" strings; TLS fragments take a random size between 100 and 200.
         */
        const val DEFAULT_LENGTH = "100-200"
        /**
         * This is the delay between fragments, taken at random between 10 and 20.
         */
        const val DEFAULT_INTERVAL = "10-20"
    }

    // ─── Smart-select auto-decision ──────────────────────────────

    object AutoConnect {
        /**
         * Срок (30 минут), в течение которого результат последнего
         * ping_multi-прогона считается пригодным для быстрого выбора.
         */
        const val FAST_PATH_TTL_MS = 30 * 60 * 1000L
    }

    // ─── Routing defaults ────────────────────────────────────────

    object Routing {
        /** Private, loopback, multicast and reserved ranges. */
        val PRIVATE_IP_RANGES = listOf(
            // RFC6890 "This-network"
            "0.0.0.0/8",
            // RFC1918 private nets
            "10.0.0.0/8",
            "100.64.0.0/10",      // RFC 6598 CGN — carrier-grade NAT
            "127.0.0.0/8",
            "169.254.0.0/16",
            "172.16.0.0/12",
            // Специально-зарезервированные IANA блоки,
            // немаршрутизуемые в публичном интернете.
            "192.0.0.0/24",       // RFC 6890 IETF protocol assignments
            "192.0.2.0/24",       // RFC 5737 TEST-NET-1 (documentation)
            "192.88.99.0/24",     // 6to4 relay anycast (deprecated)
            "192.168.0.0/16",
            "198.18.0.0/15",      // RFC 2544 benchmarking
            "198.51.100.0/24",    // RFC 5737 TEST-NET-2
            "203.0.113.0/24",     // RFC 5737 TEST-NET-3
            "224.0.0.0/3",
            // IPv6 equivalents of the above
            "::/127",
            "fc00::/7",
            "fe80::/10",
            "ff00::/8",
        )

        /** Chinese IP allocations. */
        val CHINA_IP_RANGES = listOf(
            "1.0.1.0/24", "1.0.2.0/23", "1.0.8.0/21", "1.0.32.0/19",
            "1.1.0.0/24", "1.1.2.0/23", "1.2.0.0/16", "1.4.1.0/24",
            "1.4.2.0/23", "14.0.0.0/11", "27.0.0.0/10", "36.0.0.0/10",
            "39.0.0.0/11", "42.0.0.0/8", "49.0.0.0/11", "58.0.0.0/10",
            "59.32.0.0/11", "60.0.0.0/10", "61.0.0.0/10", "101.0.0.0/10",
            "103.0.0.0/10", "106.0.0.0/10", "110.0.0.0/10", "111.0.0.0/10",
            "112.0.0.0/10", "113.0.0.0/10", "114.0.0.0/10", "115.0.0.0/10",
            "116.0.0.0/10", "117.0.0.0/10", "119.0.0.0/10", "120.0.0.0/10",
            "121.0.0.0/10", "122.0.0.0/10", "123.0.0.0/10", "124.0.0.0/10",
            "125.0.0.0/10", "180.0.0.0/10", "182.0.0.0/10", "183.0.0.0/10",
            "202.0.0.0/10", "203.0.0.0/10", "210.0.0.0/10", "211.0.0.0/10",
            "218.0.0.0/10", "219.0.0.0/10", "220.0.0.0/10", "221.0.0.0/10",
            "222.0.0.0/10", "223.0.0.0/10",
        )

        /** Predefined CDN/service presets for smart routing. Each
         *  value is a named set of domains. */
        data class CdnPreset(
            val name: String,
            val domains: List<String>,
        )
        /**
         * Each domain is a plain suffix; the list order is the order in which the presets appear.
         */
        val CDN_PRESETS = listOf(
            CdnPreset("Yandex CDN", listOf(
                "yastatic.net", "yandex.net", "yandex.ru", "yandex.com",
                "yandexcloud.net", "cdn.yandex.net", "avatars.mds.yandex.net",
            )),
            CdnPreset("VK / Mail.ru", listOf(
                "vk.com", "vkuseraudio.net", "vkuservideo.net",
                "userapi.com", "mail.ru", "imgsmail.ru",
                "mycdn.me", "mradx.net",
            )),
            CdnPreset("Google CDN", listOf(
                "googleapis.com", "gstatic.com", "googleusercontent.com",
                "ggpht.com", "google.com",
            )),
            CdnPreset("Cloudflare CDN", listOf(
                "cloudflare.com", "cdnjs.cloudflare.com", "cloudflareinsights.com",
            )),
            CdnPreset("Amazon CDN", listOf(
                "cloudfront.net", "amazonaws.com", "amazon.com",
            )),
        )
    }

    // ─── Persisted config files ──────────────────────────────────

    object Files {
        /**
         * All of these are file names only; the directory they live in is chosen by the caller.
         */
        const val CONFIG = "config.json"
        /**
         * Kept apart from CONFIG so the two tunnel types never overwrite each other's settings.
         */
        const val AWG_CONFIG = "amneziawg.json"
        /**
         * This holds the results of the last ping_multi run, which AutoConnect.FAST_PATH_TTL_MS
         * treats as usable for 30 minutes.
         */
        const val PING_MULTI = "ping_multi.json"
        const val SERVERS = "servers.json"
        const val SUBSCRIPTIONS = "subscriptions.json"
        const val TUNNEL_LOG = "tunnel.log"
        const val XRAY_LOG = "xray_access.log"
    }
}
