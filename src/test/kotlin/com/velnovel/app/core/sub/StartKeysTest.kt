/*
 * Checks that StartKeys.decode accepts plain link lists, base64 blocks and deflated blocks, and
 * that sealed blocks decode only with their subscription URL. Also checks that labelled prefixes a
 * link's remark.
 */
package com.velnovel.app.core.sub

import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class StartKeysTest {
    /**
     * Five distinct trojan links, T1 to T5.
     */
    private val links = (1..5).map { "trojan://pw$it@t$it.example.com:443#T$it" }

    @Test
    fun plainLinesKeepOnlyImportableDistinctLinksUpToFour() {
        // The input holds junk, links[0] twice, an https URL and then links 1 to 4. The output
        // keeps import order, drops the duplicate and the non-links, and stops at four.
        val text = "junk\n${links[0]}\n${links[0]}\nhttps://x.example.com\n" + links.drop(1).joinToString("\n")
        assertEquals(links.take(4), StartKeys.decode(text))
        // Base64 of plain lines (not deflated) is read too.
        assertEquals(links.take(2), StartKeys.decode(Base64.getEncoder().encodeToString(links.take(2).joinToString("\n").toByteArray())))
    }

    @Test
    fun deflatedBlockDecodesInBothAlphabetsAndSealedBlockOnlyWithItsUrl() {
        val block = StartKeys.encode(links.take(3))
        // Converts the URL-safe alphabet to the standard one and pads to a multiple of four. A
        // 10-character block gets (4 - 2) % 4 = 2 "=" signs, and a 12-character one gets none.
        val std = block.replace('-', '+').replace('_', '/') + "=".repeat((4 - block.length % 4) % 4)
        assertEquals(links.take(3), StartKeys.decode(block))
        assertEquals(links.take(3), StartKeys.decode(std))
        val sealed = StartKeys.encode(links.take(2), "https://sub.example.com/s")
        // A block encoded with a URL is marked by the "v1." prefix.
        assertTrue(sealed.startsWith("v1."))
        // The URL is given with a leading space and still matches, so surrounding whitespace does
        // not count.
        assertEquals(links.take(2), StartKeys.decode(sealed, " https://sub.example.com/s"))
        // With the wrong URL, with no URL, or with input that is not base64, decode returns an
        // empty list rather than throwing.
        assertEquals(emptyList(), StartKeys.decode(sealed, "https://other.example.com/s"))
        assertEquals(emptyList(), StartKeys.decode(sealed))
        assertEquals(emptyList(), StartKeys.decode("%%%not-base64"))
    }

    @Test
    fun labelledPrefixesTheRemark() {
        // The old remark is percent-decoded: %20 becomes a space and + stays a literal plus. It is
        // then re-encoded after "Start", a middle dot and spaces, so + appears as %2B.
        assertEquals("trojan://pw@t.example.com:443#Start%20%C2%B7%20a%2Bb%20c",
            StartKeys.labelled("trojan://pw@t.example.com:443#a+b%20c", "Start"))
        // A link with no remark gets the label alone as its remark.
        assertEquals("trojan://pw@t.example.com:443#Start", StartKeys.labelled("trojan://pw@t.example.com:443", "Start"))
    }
}
