/*
 * Checks when a tunnel notice is produced, both from TunnelSafety's give-up decision and from a
 * VpnState. Only KEEP_BLOCKING yields a notice, which round-trips through toJson and fromJson,
 * while malformed text gives null. From state, a notice needs blocking on, a status other than
 * CONNECTED and an error other than ERROR_NO_PERMISSION. stateKey ignores seq and epoch but
 * changes with the error.
 */
package com.velnovel.app.vpn

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class TunnelNoticeTest {
    @Test
    fun onlyAGiveUpThatKeepsTheNetworkBlockedLeavesANotice() {
        val keep = TunnelSafety.onLadderExhausted(killSwitch = false, status = VpnStatus.ERROR, blocking = true)
        assertEquals(TunnelSafety.GiveUp.KEEP_BLOCKING, keep)
        val n = TunnelNotice.forDecision(keep, "A", "timeout", 5)!!
        assertEquals(n, TunnelNotice.fromJson(n.toJson()))   // survives a restart through the settings
        assertNull(TunnelNotice.fromJson("not json"))

        // With blocking off and the status still CONNECTING, the decision is STOP_TUNNEL, which
        // leaves no notice.
        val stop = TunnelSafety.onLadderExhausted(killSwitch = false, status = VpnStatus.CONNECTING, blocking = false)
        assertEquals(TunnelSafety.GiveUp.STOP_TUNNEL, stop)
        assertNull(TunnelNotice.forDecision(stop, "A", "timeout", 5))
        // In ERROR without blocking the decision still gives no notice.
        val gone = TunnelSafety.onLadderExhausted(killSwitch = false, status = VpnStatus.ERROR, blocking = false)
        assertNull(TunnelNotice.forDecision(gone, "A", "timeout", 5))
    }

    @Test
    fun onlyABlockedNetworkWithoutATunnelRaisesANoticeFromState() {
        val blocked = VpnState(VpnStatus.ERROR, "id1", "A", error = "core died", blocking = true)
        assertEquals("A", TunnelNotice.fromState(blocked, 1)?.serverName)
        assertNull(TunnelNotice.fromState(blocked.copy(status = VpnStatus.CONNECTED), 1))
        assertNull(TunnelNotice.fromState(blocked.copy(blocking = false), 1))
        // A missing permission is excluded even when the network is blocked.
        assertNull(TunnelNotice.fromState(blocked.copy(error = HammerVpnService.ERROR_NO_PERMISSION), 1))
        // Republished copies of one story share a key; another error is another story.
        assertEquals(TunnelNotice.stateKey(blocked), TunnelNotice.stateKey(blocked.copy(seq = 9, epoch = 3)))
        assertNotEquals(TunnelNotice.stateKey(blocked), TunnelNotice.stateKey(blocked.copy(error = "other")))
    }
}
