/*
 * Tests WarpService registration against OutsideStandIn. The account is cached in
 * settings.warpAccountJSON: ensureAccount reuses it, while register always asks for a new one.
 */
package com.velnovel.app.core.net

import android.content.Context
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.xray.WarpAccount
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class WarpServiceTest {
    private val settings = Settings(Context())
    private val warp = WarpService(settings)

    @Test
    fun registrationGivesAnAccountThatIsCachedAndReused() = runBlocking {
        // Clears the cache so the first call really registers.
        settings.warpAccountJSON = null
        val a = assertNotNull(OutsideStandIn.use { warp.ensureAccount() })
        // The peer and endpoint come from the registration reply; reserved is the client id's bytes.
        assertEquals("127.0.0.1:2408", a.endpoint)
        assertTrue(a.addressV4.startsWith("172.16."))
        assertNotNull(a.addressV6)
        // Both keys decode from base64 to 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(a.peerPublicKey).size)
        assertEquals(32, Base64.getDecoder().decode(a.secretKey).size)
        assertEquals(3, a.reserved.size)
        // The stored JSON round-trips to an equal account.
        assertEquals(a, WarpAccount.fromJson(settings.warpAccountJSON))
        // Cached: no second registration, even with the registration host gone.
        val closed = "127.0.0.1:${OutsideStandIn.closedPort()}"
        assertEquals(a, OutsideStandIn.use(closed) { warp.ensureAccount() })
        // A fresh registration is another account.
        assertNotEquals(a.secretKey, assertNotNull(OutsideStandIn.use { warp.register() }).secretKey)
    }

    @Test
    fun aFailedRegistrationCachesNothing() = runBlocking {
        settings.warpAccountJSON = null
        assertNull(OutsideStandIn.use("127.0.0.1:${OutsideStandIn.closedPort()}") { warp.ensureAccount() })
        // A failed call must leave the cache empty.
        assertNull(settings.warpAccountJSON)
    }
}
