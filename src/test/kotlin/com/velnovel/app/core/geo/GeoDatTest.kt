package com.velnovel.app.core.geo

import com.velnovel.app.core.geo.GeoAssetsTest.Companion.dat
import com.velnovel.app.core.geo.GeoAssetsTest.Companion.entry
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class GeoDatTest {
    @Test
    fun extractMatchesCodesCaseInsensitivelyAndPrefersTheUpperCaseEntry() {
        val exact = entry("CN", "a.cn", "b.cn")
        val b = dat(entry("cn", "x.cn"), exact, entry("Google", "google.com"), entry("RU", "ya.ru"))
        val got = GeoDat.extract(b, setOf("Cn", "google"))
        assertEquals(listOf("CN", "GOOGLE"), got.map { it.code })
        // The exact-case CN replaces the earlier lower-case one and is copied verbatim.
        assertContentEquals(exact, got[0].raw)
        assertEquals(2, got[0].count)
        // A mixed-case code is rewritten upper case, the rest of the body kept.
        assertContentEquals(entry("GOOGLE", "google.com"), got[1].raw)
        // The extracted entries frame back into a valid file.
        assertEquals(listOf("CN"), GeoDat.extract(dat(*got.map { it.raw }.toTypedArray()), setOf("cn")).map { it.code })
    }

    @Test
    fun brokenFilesAreNotValid() {
        val good = dat(entry("CN", "a.cn"))
        assertTrue(GeoDat.looksValid(good))
        assertFalse(GeoDat.looksValid(good.copyOf(good.size - 1)))     // truncated
        assertFalse(GeoDat.looksValid(ByteArray(0)))                    // no entries
        assertFalse(GeoDat.looksValid(byteArrayOf(0x12, 0x00)))         // not field 1 at the top
        assertFalse(GeoDat.looksValid(dat(byteArrayOf(0x12, 0x00))))    // an entry without a code
        assertEquals(emptyList(), GeoDat.extract(good.copyOf(good.size - 1), setOf("cn")).map { it.code })
    }
}
