/*
 * Enumerates five fixed connection states, from disconnected through connected, plus an error
 * state.
 */
package com.velnovel.app.vpn

enum class VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
