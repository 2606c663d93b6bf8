package com.velnovel.app.vpn

import org.json.JSONObject

/**
 * What the user is told after the tunnel gave up on a server: the network is either still
 * held blocked by the kill switch ([blocking]) or back to normal with the tunnel stopped.
 */
data class TunnelNotice(
    val serverName: String?,
    val reason: String?,
    val blocking: Boolean,
    val at: Long,
) {
    fun toJson(): String = JSONObject()
        .put("serverName", serverName ?: "")
        .put("reason", reason ?: "")
        .put("blocking", blocking)
        .put("at", at)
        .toString()

    companion object {
        fun fromJson(s: String?): TunnelNotice? = if (s.isNullOrEmpty()) null else runCatching {
            val o = JSONObject(s)
            TunnelNotice(
                o.optString("serverName").ifEmpty { null },
                o.optString("reason").ifEmpty { null },
                o.optBoolean("blocking"),
                o.optLong("at"),
            )
        }.getOrNull()

        /** A state that holds the network blocked with no working tunnel calls for a notice. */
        fun fromState(s: VpnState, now: Long): TunnelNotice? =
            if (s.blocking && !s.isActive && s.error != HammerVpnService.ERROR_NO_PERMISSION)
                TunnelNotice(s.serverName, s.error, true, now)
            else null

        /** Names one state story, so its notice shows once: the same tunnel and error. */
        fun stateKey(s: VpnState): String = "${s.serverId ?: s.serverName}|${s.connectedAt}|${s.error}"

        /** The notice for a give-up decision; an already stopped tunnel changes nothing to tell. */
        fun forDecision(action: TunnelSafety.GiveUp, serverName: String?, reason: String?, now: Long): TunnelNotice? =
            when (action) {
                TunnelSafety.GiveUp.KEEP_BLOCKING -> TunnelNotice(serverName, reason, true, now)
                TunnelSafety.GiveUp.STOP_TUNNEL -> TunnelNotice(serverName, reason, false, now)
                TunnelSafety.GiveUp.ALREADY_STOPPED -> null
            }
    }
}
