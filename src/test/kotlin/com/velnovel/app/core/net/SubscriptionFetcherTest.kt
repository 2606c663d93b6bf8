/*
 * Tests SubscriptionFetcher.parse on headers alone, with an empty body.
 */
package com.velnovel.app.core.net

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class SubscriptionFetcherTest {
    private val fetcher = SubscriptionFetcher({ 5 }, { null })

    @Test
    fun userinfoAndIntervalHeadersBecomeUsageExpiryAndSchedule() {
        // Keys match regardless of case, 1.5e3 reads as 1500, and the junk segment is ignored.
        val r = fetcher.parse("", mapOf(
            "subscription-userinfo" to "UPLOAD=1.5e3; download=2048; junk; expire=1700000000000",
            "profile-update-interval" to "1.5",
        ), null)
        assertEquals(1500L, r.uploadBytes)
        assertEquals(2048L, r.downloadBytes)
        // A millisecond stamp is read as seconds.
        assertEquals(1700000000L, r.expireAt)
        // An interval of 1.5 hours gives 2.
        assertEquals(2, r.updateIntervalHours)
        // expire=0 is a lifetime subscription; x-days-left then sets no expiry of its own.
        val life = fetcher.parse("", mapOf("subscription-userinfo" to "expire=0", "x-days-left" to "3"), null)
        assertEquals(0L, life.expireAt)
        assertEquals(3, life.daysLeft)
        // A small expire value yields no expiry at all.
        assertNull(fetcher.parse("", mapOf("subscription-userinfo" to "expire=123"), null).expireAt)
    }
}
