/*
 * Names each supported protocol with a fixed string constant.
 */
package com.velnovel.app.core.parse

/** Protocol name constants. */
object Proto {
    const val VLESS = "VLESS"
    /**
     * Casing varies per entry, so exact string comparisons must match it.
     */
    const val VMESS = "VMess"
    const val SHADOWSOCKS = "Shadowsocks"
    const val TROJAN = "Trojan"
    const val HYSTERIA2 = "Hysteria2"
    const val AMNEZIAWG = "AmneziaWG"
    const val XRAY_JSON = "XrayJSON"
    const val TUIC = "TUIC"
    const val ANYTLS = "AnyTLS"
    const val NAIVE = "Naive"
}
