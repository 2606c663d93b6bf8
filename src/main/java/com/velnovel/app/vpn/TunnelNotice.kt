package com.velnovel.app.vpn

import org.json.JSONObject

/**
 * What the user is told while the network is held blocked with no working tunnel: the server
 * that stopped responding, why, and since when.
 */
data class TunnelNotice(
    val serverName: String?,
    val reason: String?,
    val at: Long,
) {
    fun toJson(): String = JSONObject()
        .put("serverName", serverName ?: "")
        .put("reason", reason ?: "")
        .put("at", at)
        .toString()

    companion object {
        fun fromJson(s: String?): TunnelNotice? = if (s.isNullOrEmpty()) null else runCatching {
            val o = JSONObject(s)
            TunnelNotice(
                o.optString("serverName").ifEmpty { null },
                o.optString("reason").ifEmpty { null },
                o.optLong("at"),
            )
        }.getOrNull()

        /** A state that holds the network blocked with no working tunnel calls for a notice. */
        fun fromState(s: VpnState, now: Long): TunnelNotice? =
            if (s.blocking && !s.isActive && s.error != HammerVpnService.ERROR_NO_PERMISSION)
                TunnelNotice(s.serverName, s.error, now)
            else null

        /** Names one state story, so its notice shows once: the same tunnel and error. */
        fun stateKey(s: VpnState): String = "${s.serverId ?: s.serverName}|${s.connectedAt}|${s.error}"

        /** The notice for a give-up decision: only a kept block leaves the user without a
         *  network to tell about; a stopped tunnel gave the normal network back. */
        fun forDecision(action: TunnelSafety.GiveUp, serverName: String?, reason: String?, now: Long): TunnelNotice? =
            if (action == TunnelSafety.GiveUp.KEEP_BLOCKING) TunnelNotice(serverName, reason, now) else null
    }
}
