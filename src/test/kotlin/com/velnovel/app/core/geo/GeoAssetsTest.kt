/*
 * Builds small geosite and geoip files from length-delimited protobuf fields and writes them into
 * OutsideStandIn.geoDir, from which GeoAssets downloads them. One test downloads both kinds, then
 * prepares filtered copies for requested codes and checks the file contents and the status report.
 * The other test sets a custom URL that gives 404 and checks that the error text reaches the
 * status. The companion helpers are shared with GeoDatTest.
 */
package com.velnovel.app.core.geo

import android.content.Context
import com.velnovel.app.core.net.OutsideStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class GeoAssetsTest {
    companion object {
        /** One length-delimited protobuf field. */
        fun field(n: Int, v: ByteArray): ByteArray = ByteArrayOutputStream().apply {
            // The tag byte is the field number shifted left 3 with wire type 2: field 1 gives 0x0A
            // and field 2 gives 0x12. It fits a single byte only for field numbers up to 15.
            write(n shl 3 or 2)
            var l = v.size
            // Writes the length as a varint, seven bits per byte with the high bit marking more to
            // come. A length of 300 is written as 0xAC then 0x02.
            while (l >= 0x80) { write(l and 0x7F or 0x80); l = l shr 7 }
            write(l)
            write(v)
        }.toByteArray()

        /** An entry body: its code, then one field-2 item per value. */
        fun entry(code: String, vararg values: String): ByteArray =
            values.fold(field(1, code.toByteArray())) { b, v -> b + field(2, field(2, v.toByteArray())) }

        /**
         * Concatenates the entries, each framed by GeoDat.wrap.
         */
        fun dat(vararg entries: ByteArray): ByteArray = entries.fold(ByteArray(0)) { b, e -> b + GeoDat.wrap(e) }
    }

    @Test
    fun updateDownloadsBothFilesAndPrepareKeepsOnlyTheWantedCodes() {
        File(OutsideStandIn.geoDir, "geosite.dat").writeBytes(dat(
            entry("CN", "qq.com", "baidu.com"), entry("GOOGLE", "google.com", "youtube.com", "gstatic.com"),
            entry("ads", "ads.example")))
        File(OutsideStandIn.geoDir, "geoip.dat").writeBytes(dat(entry("RU", "a", "b"), entry("US", "c")))
        val geo = GeoAssets(Context(), { null })
        val errors = mutableListOf<String?>()
        // The latch counts one callback per kind. Each callback gets an error string, or null on
        // success.
        val done = CountDownLatch(2)
        // Codes come upper case, as GeoRules hands them over.
        val files = OutsideStandIn.use {
            for (k in GeoRules.Kind.entries)
                geo.download(k, geo.sourceUrl(k, null), forceRefresh = true) { errors += it; done.countDown() }
            assertTrue(done.await(30, TimeUnit.SECONDS))
            // MISSING has no entry and is dropped. ADS matches the file's lower-case "ads".
            geo.prepare(site = setOf("GOOGLE", "ADS", "MISSING"), ip = setOf("RU"), profile = null)
        }
        assertEquals(listOf<String?>(null, null), errors)
        val (siteName, siteCodes) = assertNotNull(files[GeoRules.Kind.SITE])
        assertEquals(setOf("GOOGLE", "ADS"), siteCodes)
        assertTrue(GeoAssets.FILE_RE.matches(siteName))
        // The filtered file holds only the kept entries, the mixed-case code rewritten upper case.
        val kept = File(geo.tunnelDir(), siteName).readBytes()
        // Extracting with lower-case codes finds only ADS and GOOGLE, so CN was left out of the
        // filtered file.
        assertEquals(listOf("ADS", "GOOGLE"), GeoDat.extract(kept, setOf("cn", "google", "ads")).map { it.code })
        assertEquals(setOf("RU"), files[GeoRules.Kind.IP]?.second)
        // The same wish gives the same file.
        assertEquals(files, OutsideStandIn.use { geo.prepare(setOf("GOOGLE", "ADS"), setOf("RU"), null) })

        val st = geo.status(GeoRules.Kind.SITE)
        // codes holds only the prepared codes with their value counts: GOOGLE had three values and
        // ads one.
        assertEquals(mapOf("ADS" to 1, "GOOGLE" to 3), st.codes)
        assertTrue(st.sizeBytes > 0)
        assertNotNull(st.updated)
        assertFalse(st.custom)
    }

    @Test
    fun aFailedDownloadIsReportedInTheStatus() {
        val geo = GeoAssets(Context(), { null })
        var error: String? = null
        val done = CountDownLatch(1)
        val url = "http://127.0.0.1:${OutsideStandIn.port}/nothing-here.dat"
        geo.setCustomUrl(GeoRules.Kind.IP, url)
        try {
            geo.download(GeoRules.Kind.IP, geo.sourceUrl(GeoRules.Kind.IP, null), forceRefresh = true) { error = it; done.countDown() }
            assertTrue(done.await(30, TimeUnit.SECONDS))
            // The failure text is expected to carry the HTTP status.
            assertTrue(error!!.contains("HTTP 404"))
            val st = geo.status(GeoRules.Kind.IP)
            assertTrue(st.custom)
            assertEquals(url, st.url)
            assertEquals(error, st.error)
        } finally {
            geo.setCustomUrl(GeoRules.Kind.IP, "")
        }
    }
}
