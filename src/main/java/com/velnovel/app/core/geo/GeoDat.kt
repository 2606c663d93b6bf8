package com.velnovel.app.core.geo

/**
 * Minimal protobuf wire-format codec over a `geosite.dat` (`GeoSiteList`) file,
 * without a protobuf library.
 *
 * The file is a list of top-level field-1 items; each item's body starts with
 * its code as field 1. [extract] copies just the requested entries' bytes so
 * they can be framed into a smaller file with [wrap].
 */
object GeoDat {
    /** An entry copied out of a geosite.dat: its uppercase code, raw body bytes and field-2 item count. */
    class Entry(val code: String, val raw: ByteArray, val count: Int)

    /**
     * Walks the top-level field-1 items of [b], calling [body] in file order with
     * each item's code, its body bounds `[start, end)` and the offset where the
     * code field ends (`start` when there is no code). Returns false on a
     * malformed stream, true once the whole list was walked.
     */
    fun scan(b: ByteArray, body: (code: String, start: Int, end: Int, codeEnd: Int) -> Unit): Boolean {
        val c = Cursor(b, 0, b.size)
        while (c.i < b.size) {
            if (b[c.i] != 0x0A.toByte()) return false // top-level: only field 1
            c.i++
            val len = c.length() ?: return false
            // A zero-length item is rejected so that reading b[start] below stays inside this item
            // and the array.
            if (len <= 0) return false
            val start = c.i
            val end = c.i + len
            var code = ""
            var codeEnd = start
            // When the code length is unreadable, code stays empty and codeEnd stays at start, so
            // the entry matches no requested code.
            if (b[start] == 0x0A.toByte()) { // code = field 1 leads each entry
                val inner = Cursor(b, start + 1, end)
                val cl = inner.length()
                if (cl != null) {
                    code = String(b, inner.i, cl, Charsets.UTF_8)
                    codeEnd = inner.i + cl
                }
            }
            body(code, start, end, codeEnd)
            c.i = end
        }
        return true
    }

    /** Number of field-2 (length-delimited) items directly in one entry body `[start, end)`; stops at a malformed tail. */
    fun countItems(b: ByteArray, start: Int, end: Int): Int {
        val c = Cursor(b, start, end)
        var n = 0
        while (c.i < end) {
            val tag = c.varint() ?: break
            when ((tag and 0x7).toInt()) {
                0 -> c.varint() ?: break
                // Wire type 1 is a fixed 8-byte value and type 5 a fixed 4-byte value; a short
                // tail ends the count.
                1 -> if (end - c.i < 8) break else c.i += 8
                2 -> {
                    val l = c.length() ?: break
                    // The tag is a Long, so the field number (tag shr 3) is compared with 2L.
                    if ((tag shr 3) == 2L) n++ // GeoSite.domain = field 2
                    c.i += l
                }
                5 -> if (end - c.i < 4) break else c.i += 4
                else -> break
            }
        }
        return n
    }

    /**
     * Copies the entries of [b] whose code matches one of [codes]
     * case-insensitively. An entry whose code is already uppercase is copied
     * verbatim; otherwise its code field is rewritten in uppercase and the rest
     * of the body is kept. Per code the first match wins, except that an
     * uppercase match replaces an earlier mixed-case one. Returns only entry
     * bodies; the caller frames them via [wrap].
     */
    fun extract(b: ByteArray, codes: Set<String>): List<Entry> {
        // Requested codes are uppercased once, so matching ignores case on both sides.
        val want = codes.mapTo(HashSet()) { it.uppercase() }
        val out = LinkedHashMap<String, Pair<Entry, Boolean>>() // normalized code -> (entry, isExactCase)
        scan(b) { code, s, e, codeEnd ->
            val u = code.uppercase()
            if (u !in want) return@scan
            val exact = code == u
            val prev = out[u]
            // An earlier exact-case entry is never replaced, and a mixed-case entry never replaces
            // any earlier match.
            if (prev != null && (prev.second || !exact)) return@scan
            val raw = if (exact) {
                b.copyOfRange(s, e)
            } else {
                // Re-encode the code field in uppercase, keep the remainder of the body.
                val cb = u.encodeToByteArray()
                // For code "cn" the new body starts 0x0A 0x02 'C' 'N'. The length is taken from
                // the uppercased bytes, because uppercasing can change the UTF-8 length.
                byteArrayOf(0x0A) + varint(cb.size.toLong()) + cb + b.copyOfRange(codeEnd, e)
            }
            // Items are counted on the original body; only the leading code field differs from
            // raw.
            out[u] = (Entry(u, raw, countItems(b, s, e)) to exact)
        }
        return out.values.map { it.first }
    }

    /** Encodes a non-negative LEB128 varint. */
    private fun varint(value: Long): ByteArray {
        val bytes = ArrayList<Byte>()
        var v = value
        // For example, 300 encodes as 0xAC 0x02. A negative value would emit a single truncated
        // byte.
        while (v >= 0x80) {
            bytes.add(((v and 0x7F) or 0x80).toByte())
            v = v shr 7
        }
        bytes.add(v.toByte())
        return bytes.toByteArray()
    }

    /** Frames one entry body as a top-level field-1 item: `0x0A · varint(raw.size) · raw`. */
    fun wrap(raw: ByteArray): ByteArray = byteArrayOf(0x0A) + varint(raw.size.toLong()) + raw

    /**
     * True when [b] is a well-formed list with at least one entry that has a
     * non-empty code. A corrupt, truncated or empty file fails.
     */
    fun looksValid(b: ByteArray): Boolean {
        var entries = 0
        // && short-circuits, so a malformed stream fails even after some entries were counted.
        return scan(b) { code, _, _, _ -> if (code.isNotEmpty()) entries++ } && entries > 0
    }

    private class Cursor(val b: ByteArray, var i: Int, val end: Int) {
        /** Reads one LEB128 varint at [i], or null at the end or on truncation. */
        fun varint(): Long? {
            var result = 0L
            var shift = 0
            // The shift cap stops at 10 bytes, so an overlong varint yields null instead of
            // looping.
            while (i < end && shift < 64) {
                val byte = b[i++].toInt() and 0xFF
                result = result or ((byte and 0x7F).toLong() shl shift)
                if (byte and 0x80 == 0) return result
                shift += 7
            }
            return null
        }

        /** Reads a length varint, or null when it is missing or exceeds the remaining bytes. */
        fun length(): Int? {
            val len = varint() ?: return null
            // A negative len comes from a varint with the top bit set. Capping len at the
            // remaining bytes also makes the toInt conversion lossless.
            if (len < 0 || len > end - i) return null
            return len.toInt()
        }
    }
}
